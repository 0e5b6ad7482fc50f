/*
 * Exercises the HTTP layer against servers that LocalServers starts on free ports:
 * Brasaria_Go_Http's string and byte requests, and Brasaria_ClientProxy's file download. One test
 * also goes through the started app's own statistics URL. ConscryptMode OFF selects JDK TLS, so
 * the HTTPS test's self-signed certificate can be trusted through the JVM trust-store properties.
 * The tests check the methods and headers the server saw, redirect following, and progress
 * messages posted to a Handler. They also check host-name checking, and that failures return null
 * while the same client stays usable.
 */
package brasaria.tools.android.http;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import brasaria.android.pay.Brasaria_Statics;
import stubserver.StartApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Brasaria_Go_Http and its clients against local servers (JDK TLS, so the test can trust its own certificate). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HttpTest
  {
    static void send(HttpExchange exchange, int status, byte[] body) throws IOException
      {
        // The JDK server reads -1 as no body and 0 as chunked, so an empty body must map to -1.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
      }

    /** In the app as started: a POST and a GET through Go_Http get the stand-in server's answers. */
    @Test
    public void postAndGetInTheApp() throws Exception
      {
        Activity activity = StartApp.launch();
        // The statistics endpoint answers a POST with status 0, and a later GET lists what was
        // logged, including the posted name.
        String url = Brasaria_Statics.get_cfg_value("initStatisticsUrl") + "/gameInfoLog.do";
        assertEquals("{\"status\":\"0\"}", new Brasaria_Go_Http(activity).Get_HttpString(url, "{\"n\":\"http-test\"}", false, false, Brasaria_Statics.getHeader(), 0));
        assertTrue(new Brasaria_Go_Http(activity).Get_HttpString(url, null, false, false, null, 0).contains("http-test"));
      }

    /** Bytes, form headers, an empty reply, and a relative redirect. */
    @Test
    public void textBytesEmptyAndRedirect() throws Exception
      {
        final List<String> seen = new ArrayList<String>();
        // Records method, path and Content-Type for every request. /old redirects to /new, /empty
        // answers with nothing, and every other path answers with three bytes including 0xff.
        HttpServer server = LocalServers.http("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            seen.add(exchange.getRequestMethod() + " " + path + " " + exchange.getRequestHeaders().getFirst("Content-Type"));
            if (path.equals("/old")) {
                exchange.getResponseHeaders().add("Location", "/new");
                send(exchange, 302, new byte[0]);
            } else if (path.equals("/empty")) {
                send(exchange, 200, new byte[0]);
            } else {
                send(exchange, 200, new byte[] { 1, 2, (byte) 0xff });
            }
        });
        String base = "http://localhost:" + server.getAddress().getPort();
        Brasaria_Go_Http http = new Brasaria_Go_Http(RuntimeEnvironment.getApplication());
        // A body makes the request a POST, and the fourth argument true adds the form
        // Content-Type, as the seen list confirms. Null bodies give GETs with no Content-Type.
        assertArrayEquals(new byte[] { 1, 2, (byte) 0xff }, http.Get_HttpBytes(base + "/bytes", "a=1", false, true, null, 0));
        // An empty 200 body yields "", whereas the error paths give null.
        assertEquals("", new Brasaria_Go_Http(RuntimeEnvironment.getApplication()).Get_HttpString(base + "/empty", null, false, false, null, 0));
        // The relative Location /new is followed, and both hops appear in seen.
        assertArrayEquals(new byte[] { 1, 2, (byte) 0xff }, new Brasaria_Go_Http(RuntimeEnvironment.getApplication()).Get_HttpBytes(base + "/old", null, false, false, null, 0));
        assertEquals(Arrays.asList("POST /bytes application/x-www-form-urlencoded", "GET /empty null", "GET /old null", "GET /new null"), seen);
        server.stop(0);
      }

    /** A download writes the file with progress messages; a second download, and a full answer to a ranged one, replace it. */
    @Test
    public void downloadWithProgress() throws Exception
      {
        final byte[] data = new byte[10000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) i;
        HttpServer server = LocalServers.http("/", exchange -> {
            // The server advertises ranges but always answers 200 with the whole file, so round
            // 2's ranged request gets a full answer.
            exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
            send(exchange, 200, data);
        });
        final List<Integer> progress = new ArrayList<Integer>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            // Each message is stored as what*100000 + arg1, so what 7 with arg1 10000 gives
            // 710000. Since 100000 exceeds the 10000-byte file, the two parts never mix.
            public void handleMessage(Message msg) { progress.add(msg.what * 100000 + msg.arg1); }
        };
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "down.bin");
        // Three rounds write to the same file: two plain downloads, then one asking for a range
        // from the current length. The file ends at 10000 bytes, not a multiple of it, so each
        // download replaced the file.
        for (int round = 0; round < 3; round++) {
            Brasaria_ClientProxy client = new Brasaria_ClientProxy();
            client.update("http://localhost:" + server.getAddress().getPort() + "/file");
            client.SetGet();
            if (round == 2)
                client.setHeader("Range", "bytes=" + file.length() + "-");
            // 7 is the what of every progress message, and call() returns true once the file is
            // written.
            assertTrue(client.call(file, handler, 7));
        }
        // Progress messages wait on the main looper and are counted only after idling.
        ShadowLooper.idleMainLooper();
        assertEquals(data.length, file.length());
        // The last message reports the whole 10000 bytes with what 7, which gives 710000.
        assertEquals(7 * 100000 + data.length, (int) progress.get(progress.size() - 1));
        assertTrue(progress.size() > 2);
        server.stop(0);
      }

    /** Over https: the trusted server answers; a name its certificate does not hold gets nothing. */
    @Test
    public void httpsText() throws Exception
      {
        HttpsServer server = LocalServers.https("/", exchange -> send(exchange, 200, "secure answer".getBytes("UTF-8")));
        String url = "https://localhost:" + server.getAddress().getPort() + "/x";
        // Comes after https(), which generated the key store that trust() points the trust store
        // at.
        LocalServers.trust();
        try {
            assertEquals("secure answer", new Brasaria_Go_Http(RuntimeEnvironment.getApplication()).Get_HttpString(url, "q", false, false, null, 0));
            // The certificate names localhost only.
            assertNull(new Brasaria_Go_Http(RuntimeEnvironment.getApplication()).Get_HttpString(url.replace("localhost", "127.0.0.1"), null, false, false, null, 0));
        } finally {
            LocalServers.untrust();
            server.stop(0);
        }
      }

    /** Error paths give null: no URL, an unknown host, a server that does not answer in time; the same client's next requests still answer. */
    @Test
    public void errorsGiveNull() throws Exception
      {
        HttpServer server = LocalServers.http("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/slow"))
                try { Thread.sleep(1500); } catch (InterruptedException e) { }
            send(exchange, 200, "late".getBytes());
        });
        String base = "http://localhost:" + server.getAddress().getPort();
        Brasaria_Go_Http http = new Brasaria_Go_Http(RuntimeEnvironment.getApplication());
        // An empty URL fails, then a good request on the same instance answers, so a failure
        // leaves the client usable.
        assertNull(http.Get_HttpString("", null, false, false, null, 0));
        assertEquals("late", http.Get_HttpString(base + "/fast", null, false, false, null, 0));
        assertNull(http.Get_HttpBytes(null, null, false, false, null, 0));
        assertArrayEquals("late".getBytes(), http.Get_HttpBytes(base + "/fast", null, false, false, null, 0));
        assertNull(new Brasaria_Go_Http(RuntimeEnvironment.getApplication()).Get_HttpString("http://no-such-host.invalid/x", null, false, false, null, 0));
        Brasaria_Go_Http slow = new Brasaria_Go_Http(RuntimeEnvironment.getApplication());
        // Short enough that the /slow answer, which sleeps 1500 ms, arrives too late, so null
        // comes back.
        slow.SetTimeOut(300);
        assertNull(slow.Get_HttpString(base + "/slow", null, false, false, null, 0));
        server.stop(0);
      }
  }
