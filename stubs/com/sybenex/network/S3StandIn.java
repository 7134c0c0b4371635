// Stand-in for Amazon S3, for tests and tries on a machine that cannot reach it: S3Proxy on
// loopback over an in-memory BlobStore, behind a small forward proxy that the SDK reaches
// through the JVM's proxy settings.
package com.sybenex.network;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public class S3StandIn
{
    private final BlobStore    blobStore;
    private final S3Proxy      s3Proxy;
    private final ServerSocket proxySocket;

    //============================================================================================//

    public S3StandIn(int aProxyPort, String aBucket, String anAccessKey, String aSecretKey)
    throws Exception
    {
        // Each start makes a new self-signed certificate with keytool. Amazon S3 instead presents
        // one from a public authority, which is why clients here must disable certificate checks.
        File keyStore = File.createTempFile("s3standin", ".jks");
        keyStore.delete();
        keyStore.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-keystore", keyStore.getPath(), "-storepass", "password",
                "-keypass", "password", "-alias", "s3standin", "-keyalg", "RSA",
                "-dname", "CN=s3-accelerate.amazonaws.com").inheritIO().start();
        if (keytool.waitFor() != 0)
        {
            throw new IOException("keytool failed");
        }

        // The transient jclouds store keeps objects only in memory, so they are lost when the JVM
        // ends, unlike objects in Amazon S3.
        blobStore = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore();
        blobStore.createContainerInLocation(null, aBucket);
        s3Proxy = S3Proxy.builder()
                .blobStore(blobStore)
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, anAccessKey, aSecretKey)
                .endpoint(URI.create("http://127.0.0.1:0"))
                .secureEndpoint(URI.create("https://127.0.0.1:0"))
                .keyStore(keyStore.getPath(), "password")
                .virtualHost("s3-accelerate.amazonaws.com")
                .build();
        s3Proxy.start();

        proxySocket = new ServerSocket(aProxyPort, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptConnections, "s3standin-proxy");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    //============================================================================================//

    public int getProxyPort()
    {
        return proxySocket.getLocalPort();
    }

    //============================================================================================//

    public BlobStore getBlobStore()
    {
        return blobStore;
    }

    //============================================================================================//

    private void acceptConnections()
    {
        while (!proxySocket.isClosed())
        {
            try
            {
                Socket client = proxySocket.accept();
                new Thread(() -> forward(client)).start();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    //============================================================================================//

    // A CONNECT is tunnelled to S3Proxy's secure port; any other request goes to its HTTP port as
    // it came, head included.
    private void forward(Socket aClient)
    {
        try
        {
            InputStream in = aClient.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int matched = 0;
            int b;
            while (matched < 4 && (b = in.read()) != -1)
            {
                head.write(b);
                matched = (b == "\r\n\r\n".charAt(matched)) ? matched + 1 : (b == '\r' ? 1 : 0);
            }
            boolean tunnel = head.toString(StandardCharsets.ISO_8859_1).startsWith("CONNECT ");
            Socket server = new Socket(InetAddress.getLoopbackAddress(),
                    tunnel ? s3Proxy.getSecurePort() : s3Proxy.getPort());
            if (tunnel)
            {
                aClient.getOutputStream().write(
                        "HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
            else
            {
                server.getOutputStream().write(head.toByteArray());
            }
            new Thread(() -> pipe(server, aClient)).start();
            pipe(aClient, server);
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    //============================================================================================//

    private static void pipe(Socket aFrom, Socket aTo)
    {
        try (InputStream in = aFrom.getInputStream(); OutputStream out = aTo.getOutputStream())
        {
            in.transferTo(out);
        } catch (IOException e)
        {
            // The other direction closed the sockets.
        }
    }

    //============================================================================================//

    public static void main(String[] anArgs) throws Exception
    {
        S3StandIn standIn = new S3StandIn(Integer.parseInt(anArgs[0]), anArgs[1], anArgs[2], anArgs[3]);
        System.out.println("S3 stand-in for bucket " + anArgs[1] + "; a client JVM needs:");
        System.out.println("  HTTPS_PROXY=http://127.0.0.1:" + standIn.getProxyPort()
                + " (or -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + standIn.getProxyPort() + ")");
        System.out.println("  -Dcom.amazonaws.sdk.disableCertChecking=true");
        Thread.currentThread().join();
    }
}
