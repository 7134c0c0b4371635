/*
 * Checks that S3Wrapper and S3Helper move files to and from S3 and report the outcome as a
 * boolean. All tests share one static S3StandIn, started once in startStandIn, together with JVM
 * proxy properties that send the SDK's connections to that local server. Each test writes its
 * files into a fresh TemporaryFolder. Stored objects are read or placed straight through the
 * server's BlobStore, so an upload is checked without going through downloadFile, and the reverse.
 * Some tests count the connection managers registered with IdleConnectionReaper before and after a
 * transfer, to check that no client connection pool is left behind.
 */
package com.sybenex.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazonaws.Protocol;
import com.amazonaws.http.IdleConnectionReaper;
import org.jclouds.blobstore.BlobStore;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class S3WrapperTest
{
    /**
     * The bucket and both keys must match what startStandIn hands to S3StandIn; the failure test
     * changes one of them to get a refusal.
     */
    private static final String BUCKET = "test-bucket";
    private static final String ACCESS = "access-key";
    private static final String SECRET = "secret-key";
    /**
     * The one payload every test writes, and then compares byte for byte with what was stored or
     * downloaded.
     */
    private static final byte[] DATA   = "some bytes to move\n".getBytes(StandardCharsets.UTF_8);

    /**
     * Static so that a single server and proxy serve every test in the class.
     */
    private static S3StandIn    standIn;

    /**
     * Gives each test a new directory, which is deleted afterwards.
     */
    @Rule
    public TemporaryFolder      folder = new TemporaryFolder();

    //============================================================================================//

    @BeforeClass
    public static void startStandIn() throws Exception
    {
        // Port 0 lets the system choose a free port, and getProxyPort reads back the real one.
        // Both the HTTP and HTTPS proxy properties point at it so that either protocol reaches the
        // local server. Certificate checks are turned off because that server's certificate is
        // self-signed.
        standIn = new S3StandIn(0, BUCKET, ACCESS, SECRET);
        String port = String.valueOf(standIn.getProxyPort());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("com.amazonaws.sdk.disableCertChecking", "true");
    }

    //============================================================================================//

    private File writeFile(String aName) throws Exception
    {
        // newFile fails on a name that already exists in this test's folder, so each call within a
        // test needs a distinct name.
        File file = folder.newFile(aName);
        Files.write(file.toPath(), DATA);
        return file;
    }

    //============================================================================================//

    private byte[] storedBytes(String aKey) throws Exception
    {
        BlobStore blobStore = standIn.getBlobStore();
        // Reads the object straight from the in-memory store and does not use the wrapper.
        try (InputStream in = blobStore.getBlob(BUCKET, aKey).getPayload().openStream())
        {
            return in.readAllBytes();
        }
    }

    //============================================================================================//

    @Test
    public void uploadStoresTheFileUnderItsKey() throws Exception
    {
        IS3Wrapper s3 = new S3Wrapper(BUCKET, ACCESS, SECRET);
        // Taken before the transfer; the same count afterwards means the wrapper released any
        // connection manager its client registered.
        int pools = IdleConnectionReaper.getRegisteredConnectionManagers().size();

        assertTrue(s3.uploadFile("up/file.txt", writeFile("up.txt")));
        assertArrayEquals(DATA, storedBytes("up/file.txt"));
        assertEquals(pools, IdleConnectionReaper.getRegisteredConnectionManagers().size());
    }

    //============================================================================================//

    @Test
    public void downloadWritesTheObjectAndRefusesAMissingKey() throws Exception
    {
        BlobStore blobStore = standIn.getBlobStore();
        // The object is put into the store directly, so the download is tested without relying on
        // uploadFile.
        blobStore.putBlob(BUCKET, blobStore.blobBuilder("down.txt").payload(DATA).build());
        // Uses the no-argument constructor followed by setKeys, the path the other tests do not
        // take.
        IS3Wrapper s3 = new S3Wrapper();
        s3.setKeys(BUCKET, ACCESS, SECRET);
        File file = new File(folder.getRoot(), "down.txt");

        assertTrue(s3.downloadFile("down.txt", file));
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
        // A key that does not exist gives false and is not an exception.
        assertFalse(s3.downloadFile("no-such-key", new File(folder.getRoot(), "missing.txt")));
    }

    //============================================================================================//

    @Test
    public void transferReturnsFalseForAMissingBucketOrRefusedKeys() throws Exception
    {
        File file = writeFile("refused.txt");

        // An unknown bucket and a wrong secret both make uploadFile return false.
        assertFalse(new S3Wrapper("no-such-bucket", ACCESS, SECRET).uploadFile("refused.txt", file));
        assertFalse(new S3Wrapper(BUCKET, ACCESS, "wrong-secret").uploadFile("refused.txt", file));
    }

    //============================================================================================//

    @Test
    public void protocolAppliesFromTheNextTransfer() throws Exception
    {
        File file = writeFile("http.txt");
        S3Wrapper s3 = new S3Wrapper(BUCKET, ACCESS, SECRET);
        String httpsPort = System.getProperty("https.proxyPort");
        // The socket is closed as soon as its port is known, so nothing listens on that port and
        // HTTPS connections through the proxy fail.
        try (ServerSocket unused = new ServerSocket(0))
        {
            System.setProperty("https.proxyPort", String.valueOf(unused.getLocalPort()));
        }
        try
        {
            // The default protocol goes through the broken HTTPS proxy and fails. After
            // setProtocol(HTTP), the same instance goes through http.proxyPort, which still points
            // at the working proxy.
            assertFalse(s3.uploadFile("http.txt", file));
            s3.setProtocol(Protocol.HTTP);
            assertTrue(s3.uploadFile("http.txt", file));
            assertArrayEquals(DATA, storedBytes("http.txt"));
        } finally
        {
            // Restored in finally, so that later tests still have a working HTTPS proxy even when
            // an assertion fails.
            System.setProperty("https.proxyPort", httpsPort);
        }
    }

    //============================================================================================//

    @Test
    public void helperMovesAFileBothWays() throws Exception
    {
        // S3Helper gets the same round trip and the same pool-count check as S3Wrapper.
        S3Helper helper = new S3Helper();
        helper.setKeys(BUCKET, ACCESS, SECRET);
        File copy = new File(folder.getRoot(), "helper-copy.txt");
        int pools = IdleConnectionReaper.getRegisteredConnectionManagers().size();

        assertTrue(helper.uploadFile("helper.txt", writeFile("helper.txt")));
        assertTrue(helper.downloadFile("helper.txt", copy));
        assertArrayEquals(DATA, Files.readAllBytes(copy.toPath()));
        assertEquals(pools, IdleConnectionReaper.getRegisteredConnectionManagers().size());
    }
}
