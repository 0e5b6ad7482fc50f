/*
 * Loads the in-app shop catalogue and turns it into a ShopProfile. When IAPLib.crmEnabled is set,
 * loadFeed gets a JSON feed from the Links CRM service. Otherwise it fetches an operator XML feed
 * with XPlayer, falling back to a stored or bundled copy, and then reads the shop feed. Both XML
 * feeds go through one SAX reader, and its XmlFeedHandler is switched with setFeedType before each
 * parse. Parsed feeds are saved encrypted in the app files directory, readFeed prefers those
 * copies over assets, and each successful parse replaces shopProfile, which the getters read.
 */
package com.solsatra.android2d.iap.utils;

import android.content.res.AssetManager;

import com.solsatra.android.ANMP.GloftANCN.MainActivity;
import com.solsatra.android.ANMP.GloftANCN.R;
import com.solsatra.android2d.iap.IAPLib;
import com.solsatra.android2d.iap.Links;
import com.solsatra.android2d.iap.billings.BillingFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ServerInfo {
    /**
     * A deferred source for reloadShop; loadFeed clears it on a -100 reload status, and reloadShop
     * clears it after parsing.
     */
    private InputSource pendingSource = null;
    private String lastFeed = null;
    private SAXParserFactory saxFactory;
    private SAXParser saxParser;
    private XMLReader xmlReader;
    private XmlFeedHandler xmlHandler;
    private JsonFeedHandler jsonHandler;
    private String feedData = null;
    Device         device;
    XPlayer        player;
    /**
     * Stays null until a parse succeeds, because every parse path swallows its errors before this
     * assignment.
     */
    private ShopProfile shopProfile = null;

    public ShopProfile getShopProfile() {
        return shopProfile;
    }

    /** Reads the profile again from the feed data the last load stored (RMS slot 48). */
    public void updateProfileInfo() {
        try {
            JsonFeedHandler handler = new JsonFeedHandler();
            // Any load or parse failure is swallowed, so shopProfile keeps its previous value.
            handler.parse(new JSONObject(RMS.rms_LoadInfo(48)));
            shopProfile = handler.getShopProfile();
        } catch (Exception e) {
            ;
        }
    }

    /** The profile's country, else the SIM's. */
    public String getCountryISO() {
        String country = shopProfile == null ? null : shopProfile.getCountry();
        // When there is no profile or SUtils.isValidString rejects its country, the SIM country
        // from Device is returned instead.
        return SUtils.isValidString(country) ? country : device.getSimCountryIso();
    }

    /** The billing of the purchase in progress or last made. */
    public PurchaseProfile getPurchaseProfile() {
        // A new PurchaseProfile is built on every call from the billing type RMS last recorded.
        return new PurchaseProfile(BillingFactory.CreateBilling(RMS.getLastBillingType()));
    }

    public PurchaseProfile getCrmPurchaseProfile() {
        return getPurchaseProfile();
    }

    public ServerInfo() {
        super();

        try {
            // In WP IAP mode no SAX reader is built and xmlReader stays null; loadFeed's WP branch
            // only works on the existing IAPLib profile.
            if(!IAPLib.IsUseWPIAP()){
                saxFactory = SAXParserFactory.newInstance();
                saxParser = saxFactory.newSAXParser();
                xmlReader = saxParser.getXMLReader();
            }
            xmlHandler = new XmlFeedHandler();
            // Without CRM, jsonHandler stays null and parseJson's call fails inside its own try,
            // so the profile is left unchanged.
            if(IAPLib.crmEnabled)
                jsonHandler = new JsonFeedHandler();
            if(!IAPLib.IsUseWPIAP())
                xmlReader.setContentHandler(xmlHandler);
            device = new Device();
            player = new XPlayer(device, true, SUtils.getStringRS(R.string.k_GZipType));
        } catch (Exception e) {
            ;
        }

    }

    public String readFeed(String filename) {
        String feed;
        // "iap.xml" maps to the stored file feed_s and any other name to feed_wx; if that read
        // returns null, the asset with the same name is used. The caller decrypts either result.
        if(filename.equals("iap.xml")) {
            feed = SUtils.ReadFile(SUtils.getContext().getFilesDir() + "/" + "feed_s");
        } else {
            feed = SUtils.ReadFile(SUtils.getContext().getFilesDir() + "/" + "feed_wx");
        }

        if(feed == null) {
            AssetManager assetManager = MainActivity.getActivityContext().getAssets();
            InputStream inputStream = null;

            try {
                inputStream = assetManager.open(filename);
            } catch (IOException e) {
                ;
            }

            feed = this.readStream(inputStream);
        }

        return feed;
    }

    /**
     * Copies the stream in 1 KB chunks; after an I/O error it returns the bytes read so far,
     * decoded by toString with the platform default charset.
     */
    private String readStream(InputStream is) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];

        try {
            int i;
            while((i = is.read(buffer)) != -1) {
                bo.write(buffer, 0, i);
            }

            bo.close();
            is.close();
        } catch (IOException e) {
            ;
        }

        return bo.toString();
    }

    public boolean loadFeed(String FeedURL) {
        boolean isFeedLoaded;
        long startTime;
        if(IAPLib.crmEnabled) {
            if(Device.hasConnectivity()) {
                Links.IAP_StartCRMService(false);
                startTime = 0L;

                // The loop ends only when Links.IAP_CheckCRMStatus(2) returns true; the time check
                // only refreshes startTime.
                while(!Links.IAP_CheckCRMStatus(2)) {
                    if(System.currentTimeMillis() - startTime > 1500L) {
                        startTime = System.currentTimeMillis();
                    }
                }
            } else {
                // Without connectivity the service is started with true and the feed is read at
                // once, without waiting.
                Links.IAP_StartCRMService(true);
            }

            String crmFeed = Links.IAP_GetCRMFeed();

            try {
                JSONObject jsonObject = new JSONObject(crmFeed);
                this.parseJson(jsonObject);
                // When SMS billing is on and the profile has items, the result is that of the
                // image download and load rather than true.
                if(!IAPLib.getShopProfile().isEmpty()) {
                    IAPLib.getShopProfile().setCurrencyTypes(SUtils.getStringRS(R.string.k_ItemCash).toLowerCase(), SUtils.getStringRS(R.string.k_ItemCoin).toLowerCase());
                    if(IAPLib.smsEnabled) {
                        return SUtils.downloadImageItems()?SUtils.LoadImageData():false;
                    }
                }
                isFeedLoaded = true;
            } catch (JSONException e) {
                isFeedLoaded =false;
            }
        } else {
            String shopUrl = SUtils.getJADProperty(SUtils.getStringRS(R.string.k_FeedURLSHOP_CN));
            if(!IAPLib.IsUseWPIAP()){
                if(IAPLib.legacyFlagL) {
                    // The nonce sent with the request is checked against the response hash at the
                    // validation step below.
                    this.player.setNonce(CRMUtils.NounceGenerator());
                }

                this.player.sendRequest(shopUrl);

                // wait until the request has finished
                startTime = 0L;
                // Polls every 50 ms until XPlayer reports the request complete.
                while(!this.player.isCompleted()) {
                    try {
                        Thread.sleep(50L);
                    } catch (Exception e) {
                        ;
                    }

                    if(System.currentTimeMillis() - startTime > 1500L) {
                        startTime = System.currentTimeMillis();
                    }
                }
            }

            String shopFeed;
            if(!IAPLib.IsUseWPIAP()){
                // Statuses 0 and -2 go on to parsing. Status 304 succeeds and keeps the current
                // profile. Status -100 succeeds only while IAPLib.reloadFeedPending is set, and
                // then also clears pendingSource and the stored etag. Every other status fails, so
                // -100 with no pending reload returns false.
                if(this.player.getStatus() != 0 && this.player.getStatus() != -2) {
                    if(this.player.getStatus() == 304 || IAPLib.reloadFeedPending && this.player.getStatus() == -100) {
                        IAPLib.reloadFeedPending = false;
                        if(this.player.getStatus() != 304) {
                            this.pendingSource = null;
                            IAPLib.lastFeedEtag = "";
                        }

                        isFeedLoaded = true;
                    } else {
                        isFeedLoaded = false;
                    }
                } else {
                    if(IAPLib.legacyFlagL) {
                        // A failed check returns false before anything is parsed or saved.
                        boolean hashValid = CRMUtils.CheckMD5Hash(this.player.getResponseBody(), this.player.getResponseHash(), this.player.getRequestNonce(), IAPLib.getIAPCRMKey());
                        if(!hashValid) {
                            isFeedLoaded = false;
                            return isFeedLoaded;
                        }
                    }

                    InputSource operatorSource;
                    String operatorFeed;
                    // Status -2, or no connectivity, uses the stored or bundled operator feed
                    // decrypted with the same key saveFeed uses; status 0 while online uses the
                    // fresh response as it came.
                    if(this.player.getStatus() != 0 || !Device.hasConnectivity()) {
                        operatorFeed = this.readFeed("iap_wx.xml");
                        operatorFeed = XXTEA.DecryptString(operatorFeed, "FEED_ENCRYPTION_KEY");
                        operatorSource = new InputSource(new ByteArrayInputStream(operatorFeed.getBytes()));
                    } else {
                        operatorFeed = this.player.getResponse();
                        operatorSource = new InputSource(new ByteArrayInputStream(operatorFeed.getBytes()));
                    }

                    // Both feeds share xmlReader, so the handler is set to type 0 before the
                    // operator feed and type 1 before the shop feed.
                    xmlHandler.setFeedType(0);
                    this.parseXml(operatorSource);
                    // Saved after parsing, so a later offline load reads this copy; the shop feed
                    // is always read from storage or assets and written back unchanged.
                    this.saveFeed(operatorFeed, "feed_wx");
                    shopFeed = this.readFeed("iap.xml");
                    shopFeed = XXTEA.DecryptString(shopFeed, "FEED_ENCRYPTION_KEY");
                    InputSource shopSource = new InputSource(new ByteArrayInputStream(shopFeed.getBytes()));
                    this.saveFeed(shopFeed, "feed_s");
                    this.lastFeed = null;
                    xmlHandler.setFeedType(1);
                    this.parseXml(shopSource);
                    // The profile held by IAPLib, not the local shopProfile field, decides whether
                    // items are prepared.
                    ShopProfile profile = IAPLib.getShopProfile();
                    if(!profile.isEmpty()) {
                        profile.prepareItems();
                        profile.setCurrencyTypes(SUtils.getStringRS(R.string.k_ItemCash).toLowerCase(), SUtils.getStringRS(R.string.k_ItemCoin).toLowerCase());
                        if(IAPLib.smsEnabled) {
                            isFeedLoaded = SUtils.downloadImageItems()?SUtils.LoadImageData():false;
                        } else {
                            isFeedLoaded = true;
                        }
                    } else {
                        isFeedLoaded = true;
                    }
                }
            }else{
                // No feed is fetched or parsed on this path; the existing IAPLib profile only gets
                // its currency types and images.
                ShopProfile profile = IAPLib.getShopProfile();
                if(!profile.isEmpty()) {
                    profile.setCurrencyTypes(SUtils.getStringRS(R.string.k_ItemCash).toLowerCase(), SUtils.getStringRS(R.string.k_ItemCoin).toLowerCase());
                    if(IAPLib.smsEnabled) {
                        isFeedLoaded = SUtils.downloadImageItems()?SUtils.LoadImageData():false;
                    } else {
                        isFeedLoaded = true;
                    }
                } else {
                    isFeedLoaded = true;
                }
            }
        }

        return isFeedLoaded;
    }

    /**
     * Parses the deferred source and then drops it, so a second call does nothing until a new
     * source is set.
     */
    public void reloadShop() {
        if(this.pendingSource != null) {
            this.lastFeed = null;
            this.parseXml(this.pendingSource);
            this.pendingSource = null;
            ShopProfile profile = IAPLib.getShopProfile();
            if(!profile.isEmpty()) {
                profile.prepareItems();
                profile.setCurrencyTypes(SUtils.getStringRS(R.string.k_ItemCash).toLowerCase(), SUtils.getStringRS(R.string.k_ItemCoin).toLowerCase());
            }
        }
    }

    private void parseXml(InputSource source) {
        try {
            // A parse error skips the assignment, leaving shopProfile as it was.
            xmlReader.parse(source);
            shopProfile = xmlHandler.getShopProfile();
        } catch (Exception e) {
            ;
        }

    }

    public void parseJson(JSONObject jsonObject){
        try {
            jsonHandler.parse(jsonObject);
            shopProfile = jsonHandler.getShopProfile();
        } catch (Exception e) {
            ;
        }
    }

    public String getFeedString() {
        // Returns null until some parse has set a profile.
        return this.shopProfile == null?null:this.shopProfile.toFeedString();
    }

    public XmlFeedHandler getXmlHandler() {
        return xmlHandler;
    }

    public JsonFeedHandler getJsonHandler() {
        return jsonHandler;
    }

    private void saveFeed(String feedToSave, String path) {
        try {
            // Encrypted with the key the feed readers decrypt with; the file in the app files
            // directory is overwritten, and a failure is only printed.
            String encrypted = XXTEA.EncryptString(feedToSave, "FEED_ENCRYPTION_KEY");
            SUtils.WriteFile(SUtils.getContext().getFilesDir() + "/" + path, encrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
