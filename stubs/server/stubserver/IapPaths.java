package stubserver;

import com.solsatra.android2d.iap.utils.SUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;

/**
 * Stand-in for the IAP shop server: serves the operator feed (XML) with its ETag, answers 304 to
 * a request that sends the current ETag, gzips for a client that asks for it, and signs the body
 * (X-InApp-Hash: RSA over the MD5 of body + the request's nonce) when a test gives it a key.
 */
public class IapPaths
  {
    /** The operator feed served; the bundled iap_wx.xml is the same profile from "bundled". */
    static final String SERVED_FEED = IapAssets.operatorFeed("S1", "0.99");
    /** The key the feed is signed with, if any (a test's own). */
    public static PrivateKey signingKey = null;
    /** While true the shop server drops every connection (as if it could not be reached). */
    public static boolean down = false;
    /** The If-None-Match value of each feed request, "" when absent. */
    public static final List<String> ifNoneMatch = new ArrayList<>();

    static void register(HttpServer server)
      {
        server.createContext("/iap/feed", IapPaths::feed);
      }

    public static synchronized void reset()
      {
        signingKey = null;
        down = false;
        ifNoneMatch.clear();
      }

    /** The X-InApp-Hash the app checks: base64 of RSA (the private key) over the MD5 of text. */
    static String inAppHash(PrivateKey key, String text) throws Exception
      {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, key);
        return Base64.getEncoder().encodeToString(rsa.doFinal(SUtils.getMD5String(text).getBytes(StandardCharsets.UTF_8)));
      }

    static synchronized void feed(HttpExchange exchange) throws IOException
      {
        if (down)
          {
            exchange.close();
            return;
          }
        try
          {
            String sent = exchange.getRequestHeaders().getFirst("If-None-Match");
            ifNoneMatch.add(sent == null ? "" : sent);
            String etag = "\"" + SUtils.getMD5String(SERVED_FEED) + "\"";
            exchange.getResponseHeaders().set("ETag", etag);
            if (etag.equals(sent))
              {
                exchange.sendResponseHeaders(304, -1);
                exchange.close();
                return;
              }
            if (signingKey != null)
                exchange.getResponseHeaders().set("X-InApp-Hash", inAppHash(signingKey, SERVED_FEED + exchange.getRequestHeaders().getFirst("X-App-Nonce")));
            byte[] body = SERVED_FEED.getBytes(StandardCharsets.UTF_8);
            String encoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
            if (encoding != null && encoding.contains("gzip"))
              {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                GZIPOutputStream gzip = new GZIPOutputStream(zipped);
                gzip.write(body);
                gzip.close();
                body = zipped.toByteArray();
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
              }
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
          }
        catch (Exception e)
          {
            StubServer.reply(exchange, 500, String.valueOf(e));
          }
      }
  }
