package stubserver;

import com.solsatra.android2d.iap.utils.SUtils;
import com.solsatra.android2d.iap.utils.XXTEA;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

/**
 * The plain sources of the IAP assets and their writer: the operator feed (also what IapPaths
 * serves), the shop feed, the app descriptor and the keys file, encrypted as the IAP code reads
 * them. Run: java -cp target/classes:target/test-classes:ANDROID_ALL stubserver.IapAssets src/main/assets
 */
public class IapAssets
  {
    static final String FEED_KEY = "FEED_ENCRYPTION_KEY";
    static final String PRODUCT_ID = "2101";

    static final String JAD = "GameCodeIGP=GANC\nGameProductId=" + PRODUCT_ID + "\nChannelID=0\nEnableCreditCard=0\nCRMEnvironment=gold\nGameGGI=0\nSerialKey=GANC2101DL\nFeedURLSHOP_CN=http://localhost:18080/iap/feed\n";

    /** The keys the data needs (no Google, CRM or salt key). */
    static final String[][] KEYS = { { "kcc", "kcc-2101-money-k" }, { "kdefaultKey", "iap-rms-default1" } };

    static String operatorFeed(String serverCode, String cashPrice)
      {
        String verify = "http://localhost:18080/iap/google/verify";
        return "<profile id=\"209\" country=\"VN\" operator=\"45204\" server_code=\"" + serverCode + "\" special_flow=\"0\""
                + " server_time=\"1765800000\" promo_end=\"1765803600\" promo_description=\"Double gems\""
                + " limit_url=\"http://localhost:18080/iap/limitvalidation\">\n"
                + "  <text name=\"tnc_title_shop\">Shop terms</text>\n"
                + "  <terms title=\"Terms and conditions\">Purchases are final.</terms>\n"
                + "  <billing item=\"cash_100\" type=\"google\" price=\"" + cashPrice + "\" formatted_price=\"" + cashPrice + " USD\" currency=\"USD\" money=\"1\" verify_url=\"" + verify + "\" confirmation_text=\"Buy 100 Gems?\"/>\n"
                + "  <billing item=\"cash_550\" type=\"google\" price=\"4.99\" formatted_price=\"4.99 USD\" currency=\"USD\" money=\"5\" verify_url=\"" + verify + "\"/>\n"
                + "  <billing item=\"cash_1200\" type=\"http\" price=\"9.99\" formatted_price=\"9.99 USD\" currency=\"USD\" money=\"10\" confirmation_text=\"Buy 1200 Gems for 9.99 USD?\"/>\n"
                + "  <billing item=\"coin_1000\" type=\"google\" price=\"1.99\" formatted_price=\"1.99 USD\" currency=\"USD\" money=\"2\" verify_url=\"" + verify + "\"/>\n"
                + "  <billing item=\"coins_vb\" type=\"vbgamer\" price=\"0.99\" formatted_price=\"0.99 USD\" currency=\"USD\" money=\"26\"/>\n"
                + "</profile>\n";
      }

    static final String SHOP_FEED = "<shop>\n"
            + "  <item type=\"cash\" index=\"0\" id=\"cash_100\" sku=\"google_cash_100\" price_point=\"1\" name=\"100 Gems\" amount=\"100\" content_id=\"C100\" tracking_uid=\"T100\"/>\n"
            + "  <item type=\"cash\" index=\"1\" id=\"cash_550\" sku=\"google_cash_550\" price_point=\"5\" name=\"550 Gems\" amount=\"550\" old_amount=\"500\" hidden=\"true\" content_id=\"C550\"/>\n"
            + "  <item type=\"cash\" index=\"2\" id=\"cash_1200\" sku=\"http_cash_1200\" price_point=\"10\" name=\"1200 Gems\" amount=\"1200\" content_id=\"C1200\"/>\n"
            + "  <item type=\"cash\" index=\"3\" id=\"cash_9999\" sku=\"google_cash_9999\" price_point=\"50\" name=\"9999 Gems\" amount=\"9999\"/>\n"
            + "  <item type=\"coin\" index=\"0\" id=\"coin_1000\" sku=\"google_coin_1000\" price_point=\"1\" name=\"1000 Coins\" amount=\"1000\" content_id=\"K1000\"/>\n"
            + "  <item type=\"coin\" index=\"1\" id=\"coins_vb\" sku=\"vbgamer_coins\" price_point=\"2\" name=\"2000 Coins\" amount=\"2000\" content_id=\"K2000\"/>\n"
            + "</shop>\n";

    public static void main(String[] args) throws Exception
      {
        Path dir = Path.of(args[0]);
        Files.writeString(dir.resolve("iap.jad"), JAD);
        Files.writeString(dir.resolve("iap.xml"), XXTEA.EncryptString(SHOP_FEED, FEED_KEY));
        Files.writeString(dir.resolve("iap_wx.xml"), XXTEA.EncryptString(operatorFeed("bundled", "1.09"), FEED_KEY));
        JSONObject keys = new JSONObject();
        for (String[] k : KEYS)
            keys.put(k[0], XXTEA.EncryptString(k[1], SUtils.KeyGenerator(PRODUCT_ID, 1)));
        Files.writeString(dir.resolve("iap_keys.dat"), XXTEA.EncryptString(keys.toString(), SUtils.KeyGenerator(PRODUCT_ID, 2)), StandardCharsets.UTF_8);
      }
  }
