package stubserver;

import com.solsatra.android2d.iap.utils.ShopItem;
import com.solsatra.android2d.iap.utils.XmlFeedHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.xml.sax.InputSource;

/**
 * Stand-in for the VBGamer payment service: purchase ids, the payment page (which asks the phone
 * to send an SMS), verification and the item-delivered acknowledgement. A purchase stays unpaid
 * unless a test's own call to pay() marks it paid; a paid one verifies with the amount, price and
 * currency of its item, as the app reads them from the served operator feed and the shop feed.
 */
public class VBGamerPaths
  {
    /** The short number the payment page asks the phone to send the SMS to. */
    public static final String SMS_NUMBER = "10658899";

    static final Map<String, String> skuById = new HashMap<>();
    static final Set<String> paid = new HashSet<>();
    static final Set<String> delivered = new HashSet<>();
    static final Map<String, Integer> verifications = new HashMap<>();
    static final Map<String, Integer> deliveries = new HashMap<>();
    static int next = 1000;

    static void register(HttpServer server)
      {
        server.createContext("/vbgamer/purchaseid", VBGamerPaths::purchaseId);
        server.createContext("/vbgamer/pay", VBGamerPaths::payPage);
        server.createContext("/vbgamer/verify", VBGamerPaths::verify);
        server.createContext("/iap/delivered", VBGamerPaths::delivered);
      }

    /** A test's own call: the user has paid for this purchase. */
    public static synchronized void pay(String purchaseId)
      {
        paid.add(purchaseId);
      }

    /** How many times the app has asked to verify this purchase. */
    public static synchronized int verifications(String purchaseId)
      {
        return verifications.getOrDefault(purchaseId, 0);
      }

    public static synchronized boolean isDelivered(String orderId)
      {
        return delivered.contains(orderId);
      }

    /** How many times the app has reported this order delivered, answered or not. */
    public static synchronized int deliveries(String orderId)
      {
        return deliveries.getOrDefault(orderId, 0);
      }

    static synchronized void purchaseId(HttpExchange exchange) throws IOException
      {
        String id = "P" + (next++);
        skuById.put(id, "");
        StubServer.reply(exchange, 200, new JSONObject(Map.of("purchase_id", id)).toString());
      }

    static synchronized void payPage(HttpExchange exchange) throws IOException
      {
        Map<String, String> q = StubServer.form(exchange.getRequestURI().getRawQuery());
        String id = exchange.getRequestHeaders().getFirst("X-VBGamer-Purchase-ID");
        if (id == null || !skuById.containsKey(id) || !id.equals(q.get("transCode")))
          {
            StubServer.reply(exchange, 404, "unknown purchase");
            return;
          }
        skuById.put(id, q.get("itemType"));
        String sms = "sms:" + SMS_NUMBER + "?body=" + URLEncoder.encode("VB " + id + " " + q.get("itemType"), "UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        StubServer.reply(exchange, 200, "<html><body><p>Pay by SMS</p><a id=\"pay\" href=\"" + sms + "\">Pay</a>"
                + "<script>location.href=document.getElementById('pay').href;</script></body></html>");
      }

    /** The shop item of a sku with its billing, read by the app's feed parser from the feeds IapAssets gives. */
    static ShopItem item(String sku) throws IOException
      {
        try
          {
            XmlFeedHandler feeds = new XmlFeedHandler();
            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            parser.parse(new InputSource(new StringReader(IapPaths.SERVED_FEED)), feeds);
            feeds.setFeedType(1);
            parser.parse(new InputSource(new StringReader(IapAssets.SHOP_FEED)), feeds);
            feeds.getShopProfile().prepareItems();
            return feeds.getShopProfile().getItemBySku(sku);
          }
        catch (Exception e)
          {
            throw new IOException(e);
          }
      }

    static synchronized void verify(HttpExchange exchange) throws IOException
      {
        String id = exchange.getRequestHeaders().getFirst("X-VBGamer-Purchase-ID");
        if (id == null || !skuById.containsKey(id))
          {
            StubServer.reply(exchange, 404, "unknown purchase");
            return;
          }
        verifications.merge(id, 1, Integer::sum);
        Map<String, String> answer = new HashMap<>();
        answer.put("status", paid.contains(id) ? "paid" : "unpaid");
        if (paid.contains(id))
          {
            ShopItem item = item(skuById.get(id));
            answer.put("transaction_id", "T" + id);
            answer.put("content_id", skuById.get(id));
            answer.put("price", item.getBilling().getPrice().replace('.', ','));
            answer.put("order_id", "O" + id);
            answer.put("amount", String.valueOf(item.getVirtualCurrency()));
            answer.put("formatted_price", item.getBilling().getFormattedPrice());
            answer.put("uid", "U" + id);
            answer.put("currency", item.getBilling().getCurrency());
          }
        StubServer.reply(exchange, 200, new JSONObject(answer).toString());
      }

    // The query is the pipe command: itemDelivered|orderId|portal.
    static synchronized void delivered(HttpExchange exchange) throws IOException
      {
        String[] fields = java.net.URLDecoder.decode(String.valueOf(exchange.getRequestURI().getRawQuery()), java.nio.charset.StandardCharsets.UTF_8).split("\\|");
        if (fields.length < 3 || fields[1].isEmpty())
          {
            StubServer.reply(exchange, 400, "bad request");
            return;
          }
        deliveries.merge(fields[1], 1, Integer::sum);
        // Only orders of paid purchases exist: VBGamer's, or Play orders the game server confirmed.
        if (!(fields[1].startsWith("O") && paid.contains(fields[1].substring(1))) && !GooglePaths.confirmed.contains(fields[1]))
          {
            StubServer.reply(exchange, 404, "unknown order");
            return;
          }
        delivered.add(fields[1]);
        StubServer.reply(exchange, 200, "OK");
      }
  }
