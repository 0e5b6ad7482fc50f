package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's servers on the Google Play side: the list of banned service hashes (HK
 * list), the delivery confirmation of a Play purchase and the CRM transactions. A purchase is
 * confirmed only for an order Play (the PlayStore stand-in) has issued with that purchase token.
 * CRM answers are signed only with a key a test sets; unsigned answers are refused by the app.
 */
public class GooglePaths
  {
    /** The banned-service hashes served; empty unless a test adds some. */
    public static final List<String> hkList = new ArrayList<>();
    /** Orders whose delivery was confirmed. */
    public static final List<String> confirmed = new ArrayList<>();
    /** The CRM server's private key, set by a test with its own key pair (null: answers unsigned). */
    public static PrivateKey crmKey;

    static void register(HttpServer server)
      {
        server.createContext("/iap/hk", GooglePaths::hk);
        server.createContext("/iap/google/verify", GooglePaths::verify);
        server.createContext("/iap/crm", GooglePaths::crm);
      }

    static synchronized void hk(HttpExchange exchange) throws IOException
      {
        StubServer.reply(exchange, 200, String.join("\n", hkList));
      }

    /** Confirms the delivery of a paid order Play issued with that purchase token; false if there is none. */
    static boolean confirm(String orderId, String token)
      {
        if (PlayStore.play == null || !PlayStore.play.isPaidOrder(orderId, token))
            return false;
        if (!confirmed.contains(orderId))
            confirmed.add(orderId);
        return true;
      }

    // The query is the pipe command: contentPurchase|contentId|price|money|unlockCode|orderId|token&confirm...
    static synchronized void verify(HttpExchange exchange) throws IOException
      {
        String query = String.valueOf(exchange.getRequestURI().getRawQuery());
        String[] fields = URLDecoder.decode(query.split("&")[0], StandardCharsets.UTF_8).split("\\|", -1);
        if (fields.length < 7 || !confirm(fields[5], fields[6]))
          {
            StubServer.reply(exchange, 403, "{\"error\":\"not paid\"}");
            return;
          }
        StubServer.reply(exchange, 200, "{\"transaction_id\":\"T" + fields[5] + "\"}");
      }

    // Form body: action=...&shop=googleplay&cid=sku&rdata=orderId&gp_token=token...
    static synchronized void crm(HttpExchange exchange) throws IOException
      {
        Map<String, String> form = StubServer.form(StubServer.body(exchange));
        String action = String.valueOf(form.get("action"));
        int status = 200;
        String body = "{\"status\":\"ok\"}";
        if (action.equals("transaction"))
          {
            if (confirm(form.get("rdata"), form.get("gp_token")))
                body = "{\"transaction_id\":\"T" + form.get("rdata") + "\"}";
            else
              {
                status = 402;
                body = "{\"error\":\"not paid\"}";
              }
          }
        else if (!action.equals("pretransaction") && !action.equals("endtransaction"))
          {
            status = 400;
            body = "{\"error\":\"unknown action\"}";
          }
        String nonce = exchange.getRequestHeaders().getFirst("X-App-Nonce");
        if (crmKey != null)
            try
              {
                exchange.getResponseHeaders().set("X-InApp-Hash", IapPaths.inAppHash(crmKey, body + nonce));
              }
            catch (Exception e)
              {
                throw new IOException(e);
              }
        StubServer.reply(exchange, status, body);
      }
  }
