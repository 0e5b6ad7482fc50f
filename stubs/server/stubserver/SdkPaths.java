package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the SDK's billing server (order query, DES with the config's SecretKey both ways)
 * and its game-info log path of the statistics server. An order is unpaid unless a test's own
 * call puts it in paidOrders.
 */
public class SdkPaths
  {
    public static final String ORDER_QUERY = "/billing/webOffical/main.do";
    public static final String GAME_INFO_LOG = "/statistics/sdk/log/gameInfoLog.do";

    /** Order ids the billing server counts as paid (set by tests only). */
    public static final Set<String> paidOrders = new CopyOnWriteArraySet<String>();

    /** Every order query taken (decrypted JSON). */
    public static final List<String> orderQueries = new CopyOnWriteArrayList<String>();

    /** Every game-info log taken, in order. */
    public static final List<String> gameInfoLogs = new CopyOnWriteArrayList<String>();

    static void register(HttpServer server)
      {
        server.createContext(ORDER_QUERY, SdkPaths::orderQuery);
        server.createContext(GAME_INFO_LOG, SdkPaths::gameInfoLog);
      }

    /** POST jsonStr=DES(query)&dk=..; answers DES({"common":{status,reset},"options":{payCode}}). */
    static void orderQuery(HttpExchange exchange) throws IOException
      {
        JSONObject answer = new JSONObject();
        try
          {
            JSONObject query = StubServer.desField(exchange, "jsonStr");
            orderQueries.add(query.toString());
            boolean paid = paidOrders.contains(query.getJSONObject("options").getString("orderId"));
            answer.put("common", new JSONObject().put("status", 0).put("reset", 21000));
            answer.put("options", new JSONObject().put("payCode", paid ? 1 : 0));
            StubServer.reply(exchange, 200, StubServer.des(answer.toString()));
          }
        catch (Exception e)
          {
            StubServer.reply(exchange, 400, e.toString());
          }
      }

    /** POST records one log; GET lists those taken. */
    static void gameInfoLog(HttpExchange exchange) throws IOException
      {
        if ("GET".equals(exchange.getRequestMethod()))
          {
            StubServer.reply(exchange, 200, new JSONArray(gameInfoLogs).toString());
            return;
          }
        gameInfoLogs.add(StubServer.body(exchange));
        StubServer.reply(exchange, 200, "{\"status\":\"0\"}");
      }
  }
