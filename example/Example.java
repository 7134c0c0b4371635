import com.sybenex.network.IS3Wrapper;
import com.sybenex.network.S3Wrapper;

import java.io.File;

// Uploads a file under its name, then downloads that key again into the same name with .copy added.
public class Example
{
    public static void main(String[] anArgs)
    {
        // Arguments are bucket, access key, secret key and file path; fewer than four throws.
        IS3Wrapper s3 = new S3Wrapper(anArgs[0], anArgs[1], anArgs[2]);
        File file = new File(anArgs[3]);
        System.out.println("upload: " + s3.uploadFile(file.getName(), file));
        System.out.println("download: " + s3.downloadFile(file.getName(), new File(file.getPath() + ".copy")));
    }
}
