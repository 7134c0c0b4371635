/*
 * Implements IS3Wrapper by moving one object between an S3 bucket and a local file for each call,
 * blocking until the transfer ends. The bucket and keys come from setKeys or from the
 * three-argument constructor and must be set before a transfer. Each transfer runs on its own
 * worker thread, which builds a new client from the stored keys and connection settings, checks
 * that the bucket exists, runs the upload or download handler and then shuts the client down. The
 * caller waits for that thread and returns its boolean result, which is false after any failure.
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

public class S3Wrapper
implements IS3Wrapper
{
    private final String  _TAG;
    private String        bucketName, accessKey, secretKey;
    /**
     * Assigned anew by initializeS3 for every transfer and shut down at the end of it; the
     * handlers use it through their wrapper argument.
     */
    private AmazonS3      s3;

    //============================================================================================//

    private interface IHandler
    {
        /**
         * Performs one transfer with the client already built in wrapper.s3 and returns whether it
         * finished without a client error.
         */
        boolean handler(S3Wrapper wrapper, String strKey, File file);
    }

    /**
     * bucketName comes from the enclosing instance, and wrapper supplies the client. runner always
     * passes this same instance as wrapper.
     */
    private IHandler uploader = new IHandler()
                              {
                                  @Override
                                  public boolean handler(S3Wrapper wrapper, String strKey, File file)
                                  {
                                      // Stays false if putObject throws AmazonClientException,
                                      // which includes service errors; other runtime exceptions
                                      // reach the catch in ThreadRunner.run.
                                      boolean blnResult = false;
                                      try
                                      {
                                          wrapper.s3.putObject(new PutObjectRequest(bucketName, strKey, file));
                                          blnResult = true;
                                      } catch (AmazonClientException e)
                                      {
                                          e.printStackTrace();
                                      }
                                      return blnResult;
                                  }
                              };

    //============================================================================================//

    private IHandler downloader = new IHandler()
                                {
                                    @Override
                                    public boolean handler(S3Wrapper wrapper, String strKey, File file)
                                    {
                                        boolean blnResult = false;
                                        try
                                        {
                                            // Streams the object's content into file; the metadata
                                            // that getObject returns is discarded.
                                            wrapper.s3.getObject(new GetObjectRequest(bucketName, strKey), file);
                                            blnResult = true;
                                        } catch (AmazonClientException e)
                                        {
                                            e.printStackTrace();
                                        }
                                        return blnResult;
                                    }
                                };

    /**
     * These settings are copied into a new client configuration at the start of each transfer, so
     * changes apply from the next call. Both timeouts are milliseconds, so the defaults are ten
     * seconds each.
     */
    private int      connectionTimeout = 10000;
    private int      socketTimeout     = 10000;
    private int      maxErrorRetry     = 3;
    private int      maxConnection     = 5;
    private Protocol protocol          = Protocol.HTTPS;
    private Regions  region            = Regions.US_WEST_2;

    //============================================================================================//

    public S3Wrapper()
    {
        super();
        _TAG = "S3Wrapper";
    }

    //============================================================================================//

    public S3Wrapper(String aBucket, String anAccess, String aSecret)
    {
        // Runs the no-argument constructor first, so _TAG is set before the keys are stored.
        this();
        setKeys(aBucket, anAccess, aSecret);
    }

    //============================================================================================//

    @Override
    public void setKeys(String aBucket, String aAccess, String aSecret)
    {
        bucketName = aBucket;
        accessKey = aAccess;
        secretKey = aSecret;
    }

    //============================================================================================//

    @Override
    public boolean downloadFile(String strKey, File file)
    {
        return runner(downloader, strKey, file);
    }

    //============================================================================================//

    @Override
    public boolean uploadFile(String strKey, File file)
    {
        return runner(uploader, strKey, file);
    }

    //============================================================================================//

    // Runs the handler on a separate thread and blocks until it has finished.
    private boolean runner(IHandler handler, String strKey, File file)
    {
        // Bundles one transfer's inputs with its result; being local to runner, it is created
        // again for every call.
        class ThreadRunner implements Runnable
        {
            S3Wrapper  mS3Wrapper;
            IHandler   mHandler;
            File       mFile;
            String     mStrKey;
            /**
             * Defaults to false and becomes true only when both the setup and the handler succeed.
             */
            boolean    mblnResult;

            public ThreadRunner(S3Wrapper s3Wrapper, IHandler handler, File file, String strKey)
            {
                super();
                mS3Wrapper = s3Wrapper;
                mHandler = handler;
                mFile = file;
                mStrKey = strKey;
            }

            @Override
            public void run()
            {
                try {
                    // The handler runs only if initializeS3 returns true, because &&
                    // short-circuits. An exception thrown by either call is caught below and
                    // leaves mblnResult false.
                    mblnResult = mS3Wrapper.initializeS3() && mHandler.handler(mS3Wrapper, mStrKey, mFile);
                }   catch (Exception e) {
                    e.printStackTrace();
                } finally
                {
                    // Releases the client built for this transfer, with its connection pool.
                    if (mS3Wrapper.s3 != null)
                    {
                        mS3Wrapper.s3.shutdown();
                    }
                }

            }
            
            public boolean getResult()
            {
                return mblnResult;
            }

        }

        // Passing this makes the worker build and use this instance's s3 field.
        ThreadRunner threadRunner = new ThreadRunner(this, handler, file, strKey);
        Thread thread = new Thread(threadRunner);
        thread.start();
        try
        {
            // Blocks until run has returned; join also guarantees that the worker's write to
            // mblnResult is visible here.
            thread.join();
        } catch (InterruptedException e)
        {
            // If this thread is interrupted, the worker may still be running and false may be
            // returned. The interrupt flag is restored.
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        return threadRunner.getResult();
    }

    //============================================================================================//

    private InputStream createAWSProperties()
    {
        // Writes two properties lines, secretKey and accessKey, for PropertiesCredentials to
        // parse. A null key is written as the text null by string concatenation. The initial
        // capacity of 512 bytes grows if the keys need more.
        final ByteArrayOutputStream wCredentialProperties = new ByteArrayOutputStream(512);
        // The catch exists because OutputStream declares write(byte[]) to throw IOException, not
        // because an in-memory buffer fails.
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
            // The properties stream is parsed here, when PropertiesCredentials is constructed.
            credential = new PropertiesCredentials(createAWSProperties());
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        // Built fresh on every call from the current settings fields.
        ClientConfiguration config = new ClientConfiguration();
        config.setConnectionTimeout(connectionTimeout);
        config.setSocketTimeout(socketTimeout);
        config.setMaxErrorRetry(maxErrorRetry);
        config.setMaxConnections(maxConnection);
        config.setProtocol(protocol);

        // Replaces any earlier client in s3; ThreadRunner.run shuts this one down after the
        // transfer.
        s3 = new AmazonS3Client(credential, config);
        s3.setRegion(Region.getRegion(region));
        // Turns on S3 Transfer Acceleration, so requests use the bucket's accelerate endpoint.
        s3.setS3ClientOptions(S3ClientOptions.builder().setAccelerateModeEnabled(true).build());

        // This check sends a request to S3; false from it stops the handler from running.
        return s3.doesBucketExist(bucketName);
    }

    //============================================================================================//

    public void setConnectionTimeout(int _connectionTimeout)
    {
        // Kept without a range check and used only when the next transfer builds its client.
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
        // Resolved through Region.getRegion when the next client is created.
        region = _region;
    }

}
