/*
 * Test helper that starts JDK com.sun.net.httpserver servers on localhost at an OS-chosen port
 * and, for HTTPS, makes the JVM trust them. The first https() call runs keytool once to make a
 * PKCS12 key store, and every HTTPS server serves with that store. trust() then installs a
 * SAN-based host-name check and points the javax.net.ssl trust-store properties at the same file.
 * untrust() restores the earlier verifier and clears those properties. Callers must call https()
 * before trust() and pair trust() with untrust() in finally.
 */
package brasaria.tools.android.http;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A test's own local servers on free ports: plain HTTP, and HTTPS with a fresh self-signed
 * certificate for localhost that the JVM's default trust store is pointed at (trust()).
 */
public class LocalServers
  {
    /**
     * One password serves keytool for both store and key, and every later load of the store.
     */
    static final char[] PASS = "testpass".toCharArray();
    /**
     * Made on the first https() call, then reused by later servers and by trust().
     */
    static File keyStore;

    public static HttpServer http(String path, HttpHandler handler) throws Exception
      {
        // Port 0 lets the OS pick a free port, which callers read back through getAddress(). A
        // backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext(path, handler);
        server.start();
        return server;
      }

    public static HttpsServer https(String path, HttpHandler handler) throws Exception
      {
        if (keyStore == null)
          {
            keyStore = new File(Files.createTempDirectory("tls").toFile(), "localhost.p12");
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
                    "-keystore", keyStore.getPath(), "-storepass", new String(PASS), "-keypass", new String(PASS))
                    .redirectErrorStream(true).start();
            // The output is drained before waitFor so a full pipe cannot stall keytool.
            p.getInputStream().readAllBytes();
            p.waitFor();
          }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore))
          {
            ks.load(in, PASS);
          }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source take the defaults; the server only needs
        // its own key.
        ctx.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.createContext(path, handler);
        server.start();
        return server;
      }

    /**
     * The verifier that was in place before trust(), which untrust() puts back.
     */
    static HostnameVerifier jvmVerifier;

    /**
     * Points the default trust store at the test certificate, and gives HttpsURLConnection the
     * host-name check Android's has (the JVM's default one refuses every name), until untrust().
     */
    public static void trust()
      {
        jvmVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> {
            try {
                // Accepts the host if it equals the value of any SAN entry of the leaf
                // certificate, each entry being a [type, value] list. A certificate with no SANs
                // gives null here, which throws and is caught, so the answer is false.
                for (List<?> san : ((X509Certificate) session.getPeerCertificates()[0]).getSubjectAlternativeNames())
                    if (host.equals(san.get(1)))
                        return true;
            } catch (Exception e) {
            }
            return false;
        });
        // The self-signed certificate in the test key store becomes its own trust anchor.
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASS));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
      }

    public static void untrust()
      {
        HttpsURLConnection.setDefaultHostnameVerifier(jvmVerifier);
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
      }
  }
