package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's servers on the Google Play side: the list of banned service hashes (HK
 * list), and the delivery confirmation of a Play purchase, which is confirmed only for an order
 * Play (the PlayStore stand-in) has issued with that purchase token.
 */
public class GooglePaths
  {
    /** The banned-service hashes served; empty unless a test adds some. */
    public static final List<String> hkList = new ArrayList<>();
    /** Orders whose delivery was confirmed. */
    public static final List<String> confirmed = new ArrayList<>();

    static void register(HttpServer server)
      {
        server.createContext("/iap/hk", GooglePaths::hk);
        server.createContext("/iap/google/verify", GooglePaths::verify);
      }

    static synchronized void hk(HttpExchange exchange) throws IOException
      {
        StubServer.reply(exchange, 200, String.join("\n", hkList));
      }

    // The query is the pipe command: contentPurchase|contentId|price|money|unlockCode|orderId|token&confirm...
    static synchronized void verify(HttpExchange exchange) throws IOException
      {
        String query = String.valueOf(exchange.getRequestURI().getRawQuery());
        String[] fields = URLDecoder.decode(query.split("&")[0], StandardCharsets.UTF_8).split("\\|", -1);
        if (fields.length < 7 || PlayStore.play == null || !PlayStore.play.isPaidOrder(fields[5], fields[6]))
          {
            StubServer.reply(exchange, 403, "{\"error\":\"not paid\"}");
            return;
          }
        if (!confirmed.contains(fields[5]))
            confirmed.add(fields[5]);
        StubServer.reply(exchange, 200, "{\"transaction_id\":\"T" + fields[5] + "\"}");
      }
  }
