/*
 * Copies one object between an S3 bucket and a local file for each call, blocking the caller until
 * the transfer ends. setKeys must be called first, because each transfer reads the bucket name and
 * keys stored there. downloadFile and uploadFile each pick a handler and pass it to runner. runner
 * starts a worker thread that builds a fresh client from the stored keys and settings, checks that
 * the bucket exists, runs the handler and then shuts the client down. The caller gets the worker's
 * boolean result, which is false when any of these steps fails.
 */
package com.sybenex.network;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.PropertiesCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Has the same transfer methods and settings as S3Wrapper but does not declare IS3Wrapper, so it
 * cannot be used where that interface is expected.
 */
public class S3Helper
{
    private final String  _TAG;
    /**
     * Null until setKeys runs; these three are read during every transfer, by createAWSProperties,
     * initializeS3 and the handlers.
     */
    private String        bucketName;
    private String        accessKey;
    private String        secretKey;
    /**
     * Replaced by initializeS3 at the start of each transfer and shut down when that transfer's
     * worker finishes; the handlers reach it through their helper argument.
     */
    private AmazonS3      s3;

    //============================================================================================//

    private interface IHandler
    {
        /**
         * Performs one transfer with the client already built in helper.s3 and reports whether it
         * completed without a client error.
         */
        boolean handler(S3Helper helper, String strKey, File file);
    }

    /**
     * bucketName here is the enclosing instance's field, while the client comes from helper; runner
     * always passes this same instance as helper.
     */
    private IHandler uploader        = new IHandler()
                                      {
                                          @Override
                                          public boolean handler(S3Helper helper, String strKey, File file)
                                          {
                                              // Starts false, so a caught AmazonClientException
                                              // (which AmazonServiceException extends) yields
                                              // false; any other runtime exception passes on to
                                              // the catch in ThreadRunner.run.
                                              boolean blnResult = false;
                                              try
                                              {
                                                  helper.s3.putObject(new PutObjectRequest(bucketName, strKey, file));
                                                  blnResult = true;
                                              } catch (AmazonClientException e)
                                              {
                                                  e.printStackTrace();
                                              }
                                              return blnResult;
                                          }
                                      };

    //============================================================================================//

    private IHandler downloader      = new IHandler()
                                     {
                                         @Override
                                         public boolean handler(S3Helper helper, String strKey, File file)
                                         {
                                             boolean blnResult = false;
                                             try
                                             {
                                                 // This getObject overload writes the object's
                                                 // content into file and returns its metadata, which
                                                 // is not used here.
                                                 helper.s3.getObject(new GetObjectRequest(bucketName, strKey), file);
                                                 blnResult = true;
                                             } catch (AmazonClientException e)
                                             {
                                                 e.printStackTrace();
                                             }
                                             return blnResult;
                                         }
                                     };

    /**
     * Read by initializeS3 on every transfer, so a setter takes effect from the next downloadFile
     * or uploadFile call. ClientConfiguration takes both timeouts in milliseconds, so 10000 is ten
     * seconds.
     */
    private int           connectionTimeout = 10000;
    private int           socketTimeout     = 10000;
    private int           maxErrorRetry     = 3;
    private int           maxConnection     = 5;
    private Protocol      protocol          = Protocol.HTTPS;
    private Regions       region            = Regions.US_WEST_2;

    //============================================================================================//

    public S3Helper()
    {
        _TAG = "S3Helper";
    }

    //============================================================================================//

    public void setKeys(String aBucket, String aAccess, String aSecret)
    {
        bucketName = aBucket;
        accessKey = aAccess;
        secretKey = aSecret;
    }

    //============================================================================================//

    public boolean downloadFile(String strKey, File file)
    {
        return runner(downloader, strKey, file);
    }

    //============================================================================================//

    public boolean uploadFile(String strKey, File file)
    {
        return runner(uploader, strKey, file);
    }

    //============================================================================================//

    // Runs the handler on a separate thread and blocks until it has finished.
    private boolean runner(IHandler handler, String strKey, File file)
    {
        // Carries one transfer's inputs and its result; declared inside runner so each call gets
        // its own instance.
        class ThreadRunner implements Runnable
        {
            S3Helper   mS3Helper;
            IHandler   mHandler;
            File       mFile;
            String     mStrKey;
            /**
             * Keeps the default false unless initializeS3 and the handler both return true.
             */
            boolean    mblnResult;

            public ThreadRunner(S3Helper s3Helper, IHandler handler, File file, String strKey)
            {
                super();
                mS3Helper = s3Helper;
                mHandler = handler;
                mFile = file;
                mStrKey = strKey;
            }

            @Override
            public void run()
            {
                try
                {
                    // && short-circuits, so if the bucket check returns false the handler never
                    // runs. An exception from either step lands in the catch below and leaves the
                    // result false.
                    mblnResult = mS3Helper.initializeS3() && mHandler.handler(mS3Helper, mStrKey, mFile);
                }   catch(Exception e)
                    {
                        e.printStackTrace();
                    } finally
                    {
                        // Releases the client built for this transfer, with its connection pool.
                        if (mS3Helper.s3 != null)
                        {
                            mS3Helper.s3.shutdown();
                        }
                    }
            }
            
            public boolean getResult()
            {
                return mblnResult;
            }

        }

        // The worker gets this instance, so it builds and uses this instance's s3 field.
        ThreadRunner threadRunner = new ThreadRunner(this, handler, file, strKey);
        Thread thread = new Thread(threadRunner);
        thread.start();
        try
        {
            // join returns only after run has ended, and it makes the worker's write to mblnResult
            // visible to this thread.
            thread.join();
        } catch (InterruptedException e)
        {
            // If this thread is interrupted while waiting, the worker may still be running, and
            // the result read next can be the default false. The interrupt flag is restored.
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        return threadRunner.getResult();
    }

    //============================================================================================//

    private InputStream createAWSProperties()
    {
        // Builds a properties text in memory, one key per line, which PropertiesCredentials reads
        // by the names accessKey and secretKey. String concatenation turns a null key into the
        // text null. 512 is only the starting capacity; the buffer grows for longer keys.
        final ByteArrayOutputStream wCredentialProperties = new ByteArrayOutputStream(512);
        // write(byte[]) is declared by OutputStream to throw IOException, so the catch is required
        // even though the target is an in-memory buffer.
        try
        {
            wCredentialProperties.write(("secretKey=" + secretKey + "\r\n").getBytes());
            wCredentialProperties.write(("accessKey=" + accessKey + "\r\n").getBytes());
        } catch (final IOException e)
        {
            e.printStackTrace();
        }
        return new ByteArrayInputStream(wCredentialProperties.toByteArray());
    }

    //============================================================================================//

    private boolean initializeS3()
    {
        AWSCredentials credential = null;
        try
        {
            // The properties are parsed here, when PropertiesCredentials is constructed.
            credential = new PropertiesCredentials(createAWSProperties());
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        // A new configuration is filled from the settings fields on every call, so the most recent
        // setter values apply.
        ClientConfiguration config = new ClientConfiguration();
        config.setConnectionTimeout(connectionTimeout);
        config.setSocketTimeout(socketTimeout);
        config.setMaxErrorRetry(maxErrorRetry);
        config.setMaxConnections(maxConnection);
        config.setProtocol(protocol);

        // Overwrites s3 with a new client, which the finally block in ThreadRunner.run shuts down
        // once the transfer ends.
        s3 = new AmazonS3Client(credential, config);
        s3.setRegion(Region.getRegion(region));
        // Enables S3 Transfer Acceleration, so requests are sent to the bucket's accelerate
        // endpoint rather than the regional one.
        s3.setS3ClientOptions(S3ClientOptions.builder().setAccelerateModeEnabled(true).build());

        // doesBucketExist sends a request to S3, and its answer decides whether the handler runs.
        return s3.doesBucketExist(bucketName);
    }

    //============================================================================================//

    public void setConnectionTimeout(int _connectionTimeout)
    {
        // Stored without a range check; it is used only when the next transfer builds its client.
        connectionTimeout = _connectionTimeout;
    }

    //============================================================================================//

    public void setSocketTimeout(int _socketTimeout)
    {
        socketTimeout = _socketTimeout;
    }

    //============================================================================================//

    public void setMaxErrorRetry(int _maxErrorRetry)
    {
        maxErrorRetry = _maxErrorRetry;
    }

    //============================================================================================//

    public void setMaxConnection(int _maxConnection)
    {
        maxConnection = _maxConnection;
    }
    //============================================================================================//

    public void setProtocol(Protocol _protocol)
    {
        protocol = _protocol;
    }

    //============================================================================================//

    public void setRegion(Regions _region)
    {
        // Looked up through Region.getRegion when the next client is built.
        region = _region;
    }

}
