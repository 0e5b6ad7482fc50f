package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the purchase-limit server (limit validation of each purchase, check limit) and the
 * managed-items server. There is no limit unless a test sets one: then at most `count` purchases
 * pass within `seconds`, and the next answers the test's status (403 or 429) with the fields the
 * app reads. Managed items are the skus a test records as owned.
 */
public class LimitPaths
  {
    static int status;
    static int count;
    static int seconds;
    static final Deque<Long> passed = new ArrayDeque<>();
    static final List<String> owned = new ArrayList<>();

    static void register(HttpServer server)
      {
        server.createContext("/iap/limitvalidation", LimitPaths::validate);
        server.createContext("/iap/checklimit", LimitPaths::check);
        server.createContext("/iap/managed", LimitPaths::managed);
      }

    /** A test's own limit: `count` purchases per `seconds`, answered with `status` when over. */
    public static synchronized void setLimit(int status, int count, int seconds)
      {
        LimitPaths.status = status;
        LimitPaths.count = count;
        LimitPaths.seconds = seconds;
        passed.clear();
      }

    public static synchronized void own(String sku)
      {
        owned.add(sku);
      }

    public static synchronized void clear()
      {
        status = 0;
        passed.clear();
        owned.clear();
      }

    /** The limit's answer now, or null while under it. */
    static JSONObject over()
      {
        long now = System.currentTimeMillis();
        while (!passed.isEmpty() && passed.peekFirst() <= now - seconds * 1000L)
            passed.removeFirst();
        if (status == 0 || passed.size() < count)
            return null;
        long next = (passed.isEmpty() ? now : passed.peekFirst()) + seconds * 1000L;
        Map<String, String> limit = new HashMap<>();
        limit.put("code", String.valueOf(status));
        limit.put("message", "Purchase limit reached: " + count + " in " + seconds + " s");
        limit.put("next_transaction_time", String.valueOf(next / 1000));
        limit.put("seconds_before_next_transaction", String.valueOf((next - now + 999) / 1000));
        return new JSONObject(limit);
      }

    // Body: command|contentId|price|currency|lang|unlockCode. A purchase that passes counts.
    static synchronized void validate(HttpExchange exchange) throws IOException
      {
        String[] fields = StubServer.body(exchange).split("\\|");
        if (fields.length < 6)
          {
            StubServer.reply(exchange, 400, "bad request");
            return;
          }
        JSONObject limit = over();
        if (limit != null)
          {
            StubServer.reply(exchange, status, limit.toString());
            return;
          }
        passed.addLast(System.currentTimeMillis());
        StubServer.reply(exchange, 200, "OK");
      }

    static synchronized void check(HttpExchange exchange) throws IOException
      {
        JSONObject limit = over();
        if (limit != null)
            StubServer.reply(exchange, status, limit.toString());
        else
            StubServer.reply(exchange, 200, "{}");
      }

    static synchronized void managed(HttpExchange exchange) throws IOException
      {
        StubServer.reply(exchange, 200, new JSONArray(owned).toString());
      }
  }
