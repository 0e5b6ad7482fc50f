/*
 * Holds the in-app purchase state in one singleton behind static methods and drives the feed,
 * purchase, verification and restore flows. Init must run first: it reads Config and JAD
 * properties, decrypts the key table and creates the ServerInfo that every lookup uses. GetFeed
 * loads the shop feed on a new thread through FeedRefreshTask, after which the getters resolve
 * ShopItems by lowercased tag and numeric id. SendRequest either posts a confirmation screen to
 * the UI thread or calls SendRequestExec, which marks a transaction in progress and starts
 * PurchaseRequestTask. The game polls Update, which returns the result and resets 3, 7 and 11 to
 * 0.
 */
package com.solsatra.android2d.iap;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.EditText;

import com.solsatra.android2d.iap.billings.BillingFactory;
import com.solsatra.android2d.iap.billings.Billing;
import com.solsatra.android2d.iap.billings.google.GoogleBilling;
import com.solsatra.android2d.iap.billings.google.IabBroadcastReceiver;
import com.solsatra.android2d.iap.billings.google.PurchaseUpdateListener;
import com.solsatra.android2d.iap.utils.Device;
import com.solsatra.android2d.iap.utils.IABRequestHandler;
import com.solsatra.android2d.iap.utils.RMS;
import com.solsatra.android2d.iap.utils.SUtils;
import com.solsatra.android2d.iap.utils.ServerInfo;
import com.solsatra.android2d.iap.utils.ShopItem;
import com.solsatra.android2d.iap.utils.ShopProfile;
import com.solsatra.android2d.iap.utils.XPlayer;
import com.solsatra.android2d.iap.utils.XXTEA;
import com.solsatra.android2d.iap.wrapper.Config;
import com.solsatra.android2d.iap.wrapper.Image;
import com.solsatra.android2d.iap.wrapper.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPLib implements Constants {

  /**
   * Decrypted key table that InitIAPKeys fills and GetIAPKey reads. It is replaced by an empty
   * object at the start of each load. If decryption fails part way, it keeps the entries stored
   * before the failure, and GetIAPKey returns null for the rest.
   */
  public static JSONObject iapKeys;
  /**
   * Item types collected during a restore. GetListItemsRestore creates a fresh set, addRestoreItem
   * adds to it, and GetListItemsRestoreCB reports it. Because it is a set, several skus of the
   * same type are reported once. It stays null until the first restore starts.
   */
  public static Set<String> restoreItems;
  private static String userName = null;
  private static String clientID = null;
  private static String userCredential = null;
  private static String datacenter = null;
  /**
   * The only instance, created at class load; the constructor is private. Every static method
   * reads or writes its fields. Its serverInfo stays null until Init runs, so feed lookups made
   * before Init fail. Most getters catch that failure and return their fallback value.
   */
  static final IAPLib instance = new IAPLib();
  static int sequence = 0;
  private static String versionTag = "IAP.Version: 1.2.0";
  public static String gameCode = null;
  public static String serviceTag = null;
  public static boolean limitationEnabled = false;
  public static String billingType = null;
  public static boolean smsEnabled = false;
  public static boolean creditCardUnavailable = false;
  public static boolean feedLoaded = false;
  /**
   * Gate that SendRequestExec and SendVBGamerRequest check, so a second purchase is ignored while
   * one is running. It is set by markTransactionInProgressStatus. It is cleared by setResult(2) or
   * setResult(10), by cleanStatus, and by Update when it consumes result 3 or 7.
   */
  public static boolean transactionInProgress = false;
  public static boolean pendingFlag = false;
  public static boolean reservedFlagR = false;
  public static boolean requestPending = false;
  public static boolean bannerShown = false;
  private static String anonymousCredential = null;
  /**
   * Countdown length in milliseconds taken from the feed's promo end time and server time. It is
   * measured from countdownStartTime, an elapsedRealtime stamp. With these defaults
   * UpdatePromoCountDownTime gives -2000 - (now - 0) + 2000 = -now, so no promotion reads as
   * running before a feed has loaded.
   */
  private static long promoCountdownBase = -2000L;
  private static long countdownStartTime = 0L;
  /**
   * Last value UpdatePromoCountDownTime returned. It is compared with the new value to detect the
   * single moment the countdown goes from positive to zero or below.
   */
  private static long promoRemainingTime = 0L;
  public static boolean wapBillingEnabled = false;
  public static boolean ccPaymentAllowed = false;
  public static boolean shenzhoufuAllowed = false;
  private static boolean debugMode = false;
  private static int hdidfvUpdateMode = 0;
  public static boolean autoRefresh = false;
  public static boolean backgroundSync = false;
  public static boolean syncRunning = false;
  public static boolean unusedFlagA = false;
  /**
   * Only Init assigns these two, and only to true, when its encryption argument is set. They then
   * stay set for the rest of the process. useWPIAP also turns off the Google billing forwarding in
   * handleActivityResult and onDestroy.
   */
  private static boolean enableSmsEncryption = false;
  static boolean useWPIAP = false;
  public static long feedRequestTime = 0L;
  public static boolean reloadFeedPending = false;
  public static String lastFeedEtag = "";
  public static String limitationMessage = "";
  public static String limitationNextTransactionTime = "";
  public static String limitationSecondsBeforeNext = "";
  /**
   * Request content types. Init replaces both with the CRM values when CRM is enabled, so the
   * values read later depend on Init having run.
   */
  public static String contentTypePlain = "application/com.solsatra.ecomm.android.iap-v1.1+plain";
  public static String contentTypeHtml = "text/html";
  public static boolean crmEnabled = false;
  public static boolean legacyFlagL = false;
  public static int selectedIndex = -1;
  private static boolean legacyBetaStatus = false;
  private static int reservedA = 0;
  private static int reservedB = 0;
  private static int reservedC = 0;
  private static int ageUser = 0;
  private static String gameType = null;
  /**
   * Receiver registered by the last successful feed load. It is kept here so that the next load
   * can unregister it before registering a new one.
   */
  private static IabBroadcastReceiver broadcastReceiver = null;
  /**
   * Starts true, so the first Update that sees result 10 asks Google billing for pending
   * purchases. It is then cleared, so the check runs once per process even if the feed reloads.
   */
  private static boolean googleBillingPending = true;
  /**
   * Hex SHA-256 digests that checkHKServices compares against running service class names salted
   * with saltKey. hkServiceRunning holds the outcome: 0 only when a scan finds no match, 1 in
   * every other case.
   */
  public static ArrayList<String> hkServices = new ArrayList<>();
  private static String saltKey = null;
  public static int hkServiceRunning = 0;
  public static String cachedQ = null;
  public static String cachedR = null;
  public static boolean termsDialogShowing = false;
  /** A Google restore is in progress. */
  public static boolean restoreMode = false;
  /** The SIM operator the debug dialog sets in place of the device's. */
  public static String simOperatorOverride = null;
  /**
   * Created anew by every Init call. Any profile or feed data from an earlier Init is dropped with
   * the old object.
   */
  ServerInfo serverInfo;
  Activity mainActivity;
  Dialog dialog;
  private boolean available = true;
  private boolean airplaneMode = false;
  private String versionNumber = "";
  /**
   * Current status code returned by getResult and Update. It should change through setResult so
   * that its side effects run. Update is the one place that assigns it directly.
   */
  int result = 0;
  private String downloadCode = "";
  /**
   * -1 and "" mean the value has not been loaded yet. GetPackageIDPurchased and
   * GetPackageTypePurchased then read the persisted value from RMS. SendRequest and
   * SendVBGamerRequest overwrite both values directly.
   */
  int packageId = -1;
  String packageType = "";
  private String unlockCode = "";
  private int error = 0;
  private boolean initialized = false;
  private String feedUrlShop = "";
  private boolean oemProfilesSupported = false;
  private boolean smsProfilesDisabled = false;
  private boolean httpProfilesDisabled = false;
  private int samsungDevFlag = 0;
  String language = "";
  private String locale = "";
  private boolean sendSmsStarted = false;
  private boolean smsBeingSent = false;
  private boolean smsSent = false;
  private boolean redeemUnlocked = false;

  /**
   * Called by FeedRefreshTask after a non-empty feed. Setting result 10 first clears the
   * transaction flag. An SMS already sent or a redeem already unlocked then moves the result to 2,
   * so the game resumes the waiting purchase. Finally, any unverified purchase from an earlier
   * session is checked using the package and billing type kept in RMS.
   */
  public static void resumeLastModuleStateAfterRefreshFeed() {
    feedLoaded = true;
    setResult(10);
    setError(0);
    if (reloadFeedPending) {
      IAP_CallBack.IAP_OnReLoadFeedCallback();
      reloadFeedPending = false;
    }
    if (checkMessageSent()) {
      setResult(2);
    }
    CheckPendingVerification();
  }

  /**
   * An empty profile reports result 11 with error -7, the same pair FeedRefreshTask uses for an
   * empty feed. Otherwise the promo countdown restarts from now, using the refreshed end time and
   * server time.
   */
  public static void GetUpdateProfileInfo() {
    instance.serverInfo.updateProfileInfo();
    if (instance.serverInfo.getShopProfile().isEmpty()) {
      setResult(11);
      setError(-7);
    } else {
      countdownStartTime = SystemClock.elapsedRealtime();
      promoCountdownBase = SUtils.computeCountDownTime(GetPromoEndTime(), GetServerTime());
    }
  }

  /**
   * Every result change passes through here except the resets in Update. Results 2 and 10 clear
   * the in-progress flag so a new purchase can start. Result 11 drops the last feed ETag and any
   * pending reload callback. Leaving result 7 empties RMS slot 39, which verifyRequest fills while
   * the result is still 2. Update resets 7 by assigning the field directly, so that path keeps
   * slot 39.
   */
  public static void setResult(int result) {
    int oldResult = instance.result;
    instance.result = result;
    if ((instance.result == 2) || (instance.result == 10)) {
      clearTransactionInProgressStatus();
    }
    if (instance.result == 11) {
      lastFeedEtag = "";
      reloadFeedPending = false;
    }
    if (oldResult == 7) {
      RMS.rms_SaveInfo("", 39);
    }
  }

  private IAPLib() {
  }

  public static IAPLib getInstance() {
    return instance;
  }

  public static Activity getMainActivity() {
    return instance.mainActivity;
  }

  public static int getResult() {
    return instance.result;
  }

  public static boolean isInitializeDone() {
    return instance.initialized;
  }

  public static void setError(int error) {
    instance.error = error;
  }

  public static ShopProfile getShopProfile() {
    return instance.serverInfo.getShopProfile();
  }

  public static ServerInfo getServerInfo() {
    return instance.serverInfo;
  }

  /**
   * Reads the code from RMS on every call and overwrites the cached field with it. The in-memory
   * value therefore never lasts longer than the stored one. Init treats an empty result as "no
   * code yet".
   */
  public static String getUnlockCode() {
    instance.unlockCode = RMS.getUnlockCodeStored();
    return instance.unlockCode;
  }

  public static String getDemoCode() {
    return SUtils.getJADProperty(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_getJADGameCodeIGP));
  }

  public static String getDownloadCode() {
    return instance.downloadCode;
  }

  public static String getVersionNumber() {
    return instance.versionNumber;
  }

  /**
   * The JAD property must be exactly the string "1". A missing property (null) or any other value
   * gives false. isUmpBillingEnabled, isShenzhoufuBillingEnabled and the legacy beta flag in Init
   * follow the same rule.
   */
  public static boolean isCreditCardEnabled() {
    return (SUtils.getJADProperty(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_getJADEnableCreditCard)) != null) && (SUtils.getJADProperty(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_getJADEnableCreditCard)).equals("1"));
  }

  public static boolean isUmpBillingEnabled() {
    return (SUtils.getJADProperty(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_getJADEnableUmpBilling)) != null) && (SUtils.getJADProperty(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_getJADEnableUmpBilling)).equals("1"));
  }

  public static boolean isShenzhoufuBillingEnabled() {
    return (SUtils.getJADProperty(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_getJADEnableShenzhoufu)) != null) && (SUtils.getJADProperty(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_getJADEnableShenzhoufu)).equals("1"));
  }

  public static boolean isSupportOEMProfiles() {
    return instance.oemProfilesSupported;
  }

  public static boolean isDisableSMSProfiles() {
    return instance.smsProfilesDisabled;
  }

  public static boolean isDisableHTTPProfiles() {
    return instance.httpProfilesDisabled;
  }

  public static int getSamsungDevFlag() {
    return instance.samsungDevFlag;
  }

  public static String getChannelID() {
    return SUtils.getJADProperty(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_getJADChannelID));
  }

  public static String getGoogleDevKey() {
    return GetIAPKey(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_GoogleDeveloperKey));
  }

  public static boolean isLegacyBetaStatus() {
    return legacyBetaStatus;
  }

  public static void setAnonymousCredential(String ac) {
    anonymousCredential = ac;
    if ((ac != null) && (ac.indexOf("anonymous") == -1)) {
    }
  }

  public static String getAnonymousCredential() {
    return anonymousCredential;
  }

  public static void setUserName(String un) {
    userName = un;
  }

  public static String getUserName() {
    return userName;
  }

  public static void setUserCredential(String uc) {
    userCredential = uc;
  }

  public static String getUserCredential() {
    return userCredential;
  }

  public static void setClientID(String cliid) {
    clientID = cliid;
  }

  public static String getClientID() {
    return clientID;
  }

  public static void setDatacenter(String dc) {
    datacenter = dc;
  }

  public static String getDatacenter() {
    return datacenter;
  }

  public static boolean isTransactionInProgress() {
    return transactionInProgress;
  }

  public static void markTransactionInProgressStatus() {
    transactionInProgress = true;
  }

  public static void clearTransactionInProgressStatus() {
    transactionInProgress = false;
  }

  /**
   * Called after a successful verification and by reset. It draws a new unlock code from
   * 1000..9999 and persists it under RMS key 1, so the next purchase is verified against a fresh
   * code. It also zeroes the SMS-sent (key 0), redeem (key 4) and key 5 flags in RMS and clears
   * the in-progress transaction.
   */
  private static void cleanStatus() {
    instance.smsBeingSent = false;
    instance.sendSmsStarted = false;
    instance.unlockCode = SUtils.getUniqueCode(1000, 9999);
    RMS.rmsSave(RMS_KEYS[1], instance.unlockCode);
    instance.smsSent = false;
    RMS.rmsSave(RMS_KEYS[0], "0");
    instance.redeemUnlocked = false;
    RMS.rmsSave(RMS_KEYS[4], "0");
    RMS.rmsSave(RMS_KEYS[5], "0");
    clearTransactionInProgressStatus();
  }

  public static boolean isSendSMSStarted() {
    return instance.sendSmsStarted;
  }

  public static void setSendSMSStarted(boolean b) {
    instance.sendSmsStarted = b;
  }

  public static boolean isSMSBeingSent() {
    return instance.smsBeingSent;
  }

  public static void setSMSBeingSent(boolean b) {
    instance.smsBeingSent = b;
  }

  public static boolean isSMSSent() {
    return instance.smsSent;
  }

  public static void setSMSSent(boolean b) {
    instance.smsSent = b;
  }

  public static boolean isRedeemUnlocked() {
    return instance.redeemUnlocked;
  }

  public static void setRedeemUnlocked(boolean b) {
    instance.redeemUnlocked = b;
  }

  /**
   * Convenience entry point. It sets the wrapper context from the application context, then passes
   * the wrapper's activity and every Config constant to the full Init in the same order as its
   * parameters.
   */
  public static void Init() {
    Utils.setContext(com.solsatra.android.ANMP.GloftANCN.GLUtils.SUtils.getApplicationContext());
    Init(Utils.getActivity(), Config.OEM_SUPPORT, Config.GAME_CODE, Config.DISABLE_SMS_PROFILES, Config.DISABLE_HTTP_PROFILES, Config.SAMSUNG_DEV_FLAG, Config.ENABLE_LIMITATION, Config.BILLING_TYPE, Config.SMS_ENABLED, Config.CREDIT_CARD_UNAVAILABLE, Config.WAP_BILLING_ENABLED, Config.ENABLE_DEBUG, Config.UPDATE_HDIDFV, Config.ENABLE_ENCRYPTION, Config.ENABLE_CC_PAYMENT, Config.ENABLE_SHENZHOUFU, Config.ENABLE_AUTO_REFRESH, Config.ENABLE_BACKGROUND_SYNC, Config.ENABLE_CRM);
  }

  public static void Init(Activity activity, boolean oemSupport, String gameCode, boolean disableSMSProfiles, boolean disableHTTPProfiles, int samsungDevFlag, boolean enableLimitation, String billingType, boolean smsEnabled, boolean creditCardUnavailable, boolean wapBillingEnabled, boolean enableDebug, int enableUpdateHDIDFV, boolean enableEncryption, boolean enableCCPayment, boolean enableShenzhoufu, boolean enableAutoRefresh, boolean enableBackgroundSync, boolean enableCRM) {
    debugMode = enableDebug;
    hdidfvUpdateMode = enableUpdateHDIDFV;

    // On API levels above 22 the HDIDFV mode is forced to 2, whatever the argument. With mode 2,
    // downloadManagedPurchedItems leaves out the IMEI parameter and header and sends only HDIDFV.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
      hdidfvUpdateMode = 2;
    }
    SUtils.setContext(activity);
    instance.mainActivity = ((Activity) SUtils.getContext());
    instance.oemProfilesSupported = oemSupport;
    instance.smsProfilesDisabled = disableSMSProfiles;
    instance.httpProfilesDisabled = disableHTTPProfiles;
    instance.samsungDevFlag = samsungDevFlag;
    // The key table must be decrypted before anything calls GetIAPKey, for example getGoogleDevKey
    // or the salt and CRM keys.
    InitIAPKeys();
    checkMessageSent();
    Locale defaultLocale = Locale.getDefault();
    // Locale.US makes the lowercase mapping independent of the device locale. A locale such as
    // Turkish would otherwise map "I" to a dotless i and change the codes compared later.
    instance.language = defaultLocale.getLanguage().toLowerCase(Locale.US);
    instance.locale = defaultLocale.toString().toLowerCase(Locale.US);
    instance.feedUrlShop = SUtils.getJADProperty(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_FeedURLSHOP_CN));
    instance.downloadCode = SUtils.GetSerialKey();
    instance.versionNumber = SUtils.GetVersionNumber();
    instance.unlockCode = getUnlockCode();
    // An unlock code persisted by an earlier session is kept, so a purchase that was waiting on
    // SMS verification still verifies after a restart. A new code is generated only when RMS holds
    // none.
    if (instance.unlockCode.equals("")) {
      instance.unlockCode = SUtils.getUniqueCode(1000, 9999);
      RMS.rmsSave(RMS_KEYS[1], instance.unlockCode);
    }
    IAPLib.gameCode = gameCode;
    autoRefresh = enableAutoRefresh;
    backgroundSync = enableBackgroundSync;
    syncRunning = false;
    limitationEnabled = enableLimitation;
    IAPLib.billingType = billingType;
    IAPLib.smsEnabled = smsEnabled;
    IAPLib.creditCardUnavailable = creditCardUnavailable;
    IAPLib.wapBillingEnabled = wapBillingEnabled;
    ccPaymentAllowed = enableCCPayment;
    shenzhoufuAllowed = enableShenzhoufu;
    // The JAD credit-card switch overrides the arguments. When it is not "1", card billing is
    // marked unavailable and WAP, CC and Shenzhoufu payment are all disabled, even if the caller
    // enabled them.
    if (!isCreditCardEnabled()) {
      IAPLib.creditCardUnavailable = true;
      IAPLib.wapBillingEnabled = false;
      ccPaymentAllowed = false;
      shenzhoufuAllowed = false;
    }
    String legacyFlag = SUtils.getJADProperty(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_Legacy_Beta_Flag));
    legacyBetaStatus = (legacyFlag != null) && (legacyFlag.equals("1"));
    if (enableEncryption) {
      enableSmsEncryption = true;
      useWPIAP = true;
    }
    instance.initialized = true;
    feedLoaded = false;
    if (versionTag != null) {
      versionTag = ("" + versionTag);
    }
    crmEnabled = enableCRM;
    // From here on every lookup works on the new ServerInfo, which holds no profile until GetFeed
    // loads one. Calls made between Init and a completed feed load therefore see an empty shop.
    instance.serverInfo = new ServerInfo();
    if (crmEnabled) {
      contentTypePlain = "application/com.solsatra.ecomm.crm-v1.1+json";
      contentTypeHtml = "application/x-www-form-urlencoded";
    }
    Device.InitDeviceValues();
    requestPending = false;
  }

  /**
   * False for a demo build as reported by RMS, whatever the instance flag says.
   */
  public static boolean CheckAvailable() {
    boolean isDemoBuild = false;
    isDemoBuild = RMS.isDemoBuild();
    return (instance.available) && (!isDemoBuild);
  }

  public static boolean IsDebug() {
    return instance != null ? debugMode : false;
  }

  public static boolean IsEnableSMSEncryption() {
    return enableSmsEncryption;
  }

  public static boolean IsUseWPIAP() {
    return useWPIAP;
  }

  public static int Get_HDIDFV_Update() {
    return instance != null ? hdidfvUpdateMode : 0;
  }

  /**
   * Requires Init and a non-empty demo game code. Otherwise it ends at once with result 11 and
   * error -8 or -15, and no thread is started.
   */
  public static void GetFeed() {
    if (!instance.initialized) {
      setResult(11);
      setError(-8);
      return;
    }

    if ((getDemoCode() == null) || (getDemoCode().equals(""))) {
      setResult(11);
      setError(-15);
      return;
    }
    feedLoaded = false;
    if (feedLoaded) {
      setResult(10);
      setError(0);
      if (checkMessageSent()) {
        setResult(2);
      }
      new Thread(new CachedFeedTask()).start();
    } else {
      // Clears the ETag, records when the request started and sets result 9 before the refresh
      // thread starts. The game can poll 9 as loading until FeedRefreshTask sets 10 or 11. A
      // background sync thread is added only when enabled and not already running.
      lastFeedEtag = "";
      feedRequestTime = System.currentTimeMillis();
      setResult(9);
      new Thread(instance.new FeedRefreshTask()).start();
      if ((backgroundSync) && (!syncRunning)) {
        new BackgroundSyncThread().start();
      }
    }
  }

  public static String GetPrice(int id) {
    return GetPrice(id, SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_ItemCash));
  }

  public static String GetPrice(int id, String itemTag) {
    try {
      // The shared lookup used by most getters: the profile's table for the lowercased tag,
      // indexed by numeric id. An absent id returns null. Any exception, such as no feed, an
      // unknown tag or a null tag, is swallowed and also gives null.
      ShopItem si = instance.serverInfo.getShopProfile().getItems(itemTag.toLowerCase()).get(id);
      if (si == null) {
        return null;
      }
      return si.getBilling().getFormattedPrice();
    } catch (Exception e) {
    }
    return null;
  }

  public static String GetBillingType(int id) {
    return GetBillingType(id, SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_ItemCash));
  }

  public static String GetBillingType(int id, String itemTag) {
    try {
      ShopItem si = instance.serverInfo.getShopProfile().getItems(itemTag.toLowerCase()).get(id);
      if (si == null) {
        return null;
      }
      return si.getBilling().getBillingType();
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * The first call after start-up reads the package id from RMS. Later calls return the cached
   * field until SendRequest replaces it.
   */
  public static int GetPackageIDPurchased() {
    if (instance.packageId == -1) {
      instance.packageId = RMS.getPackageId();
    }
    return instance.packageId;
  }

  public static int GetPackageIDPurchasedNTier() {
    return getIndexOfPricepoint(GetPackageIDPurchased(), GetPackageTypePurchased());
  }

  public static long GetLastVirtualCurrencyPurchased() {
    return RMS.getLastVirtualCurrency();
  }

  public static String[] GetLastOfflineItemsPurchased() {
    return RMS.getLastOfflineItems();
  }

  /**
   * For cash and coin tags, this searches ids 0..size-1 for the first item whose price point
   * equals the argument. For example, price points 5, 10, 20 with argument 10 give 1. For other
   * tags present in the profile, the argument is returned unchanged. An unknown tag, no match or a
   * price point of -1 gives -1.
   */
  public static int getIndexOfPricepoint(int pricepoint, String itemTag) {
    int index = -1;
    if (pricepoint != -1) {
      int size = GetItemNumber(itemTag);
      int i;
      if (itemTag.equalsIgnoreCase(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_ItemCash))) {
        for (i = 0; i < size; i++) {
          if (instance.serverInfo.getShopProfile().getCashPricePoint(i) == pricepoint) {
            return i;
          }
        }
        index = -1;
      } else if (itemTag.equalsIgnoreCase(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_ItemCoin))) {
        for (i = 0; i < size; i++) {
          if (instance.serverInfo.getShopProfile().getCoinPricePoint(i) == pricepoint) {
            return i;
          }
        }
      } else if (instance.serverInfo.getShopProfile().hasItemType(itemTag)) {
        index = pricepoint;
      }
    }
    return index;
  }

  /**
   * One-based position for cash and coin items in CRM mode. Index 1 gives "2", and a price point
   * that is not found gives -1 + 1 = "0". Without CRM, or for other tags, the answer is always
   * "0".
   */
  public static String getPackOrderPurchased(int pricepoint, String itemTag) {
    if ((crmEnabled) && ((itemTag.equalsIgnoreCase(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_ItemCash))) || (itemTag.equalsIgnoreCase(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_ItemCoin))))) {
      return "" + (getIndexOfPricepoint(pricepoint, itemTag) + 1);
    }

    return "0";
  }

  public static String getLastPackOrderPurchased() {
    String packOrder = RMS.getLastPackOrderPurchased();
    return (packOrder == null) || (packOrder.equals("")) ? "0" : packOrder;
  }

  public static String GetPackageTypePurchased() {
    if (instance.packageType.equals("")) {
      instance.packageType = RMS.getPackageType();
    }
    return instance.packageType;
  }

  /**
   * Compares against the three WAP billing type strings from resources. HTTP and SMS billing are
   * not counted as card billing here.
   */
  public static boolean isCCBilling(String billingType) {
    return (billingType.equals(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_WAPCCBilling))) || (billingType.equals(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_WAPPayPalBilling))) || (billingType.equals(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_WAPAmazonBilling)));
  }

  /**
   * The item is found by its feed id. In CRM mode the loop below spins without sleeping until
   * CRM status 2 is reported. A package id that does not parse as an integer ends as result 3 with
   * error -5.
   */
  public static void SendRequest(String itemId, long userId) {
    try {
      if (!feedLoaded) {
        if (!Links.IAP_CheckCRMStatus(1)) {
          GetFeed();
        }
        long check = 0L;
        // busy-waits until the CRM reports the feed as ready
        for (; crmEnabled && !Links.IAP_CheckCRMStatus(2); ) {
          if (System.currentTimeMillis() - check > 1500L) {
            check = System.currentTimeMillis();
          }
        }

      }

      if (!feedLoaded) {
        setResult(3);
        setError(-5);
      }

      ShopItem si = instance.serverInfo.getShopProfile().getItemById(itemId);
      if (si != null) {
        String itemTag = si.getItemType();
        SendRequest(Integer.parseInt(si.getBilling().getPackageId()), itemTag, userId);
      }
    } catch (Exception e) {
      setResult(3);
      setError(-5);
    }
  }

  public static void SendRequest(int packageId) {
    SendRequest(packageId, SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_ItemCash), 0L);
  }

  public static void SendRequest(int packageId, String itemTag) {
    SendRequest(packageId, itemTag, 0L);
  }

  public static void SendRequest(int packageId, long userId) {
    SendRequest(packageId, SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_ItemCash), userId);
  }

  public static void setTextForConfirmationScreenWP8(String title, String text) {
  }

  /**
   * Result 1 is set before the lookup, and the package id and tag are stored so that the
   * purchased-package getters return them. An id that is not in the feed makes si null, and the
   * exception ends as result 3.
   */
  public static void SendRequest(int packageId, String itemTag, long userId) {
    try {
      setResult(1);
      instance.packageId = packageId;
      instance.packageType = itemTag;
      ShopItem si = instance.serverInfo.getShopProfile().getItems(instance.packageType.toLowerCase()).get(instance.packageId);
      int specialFlow = si.getBilling().getSpecialFlow();

      String billingType = GetBillingType(packageId, itemTag);
      // HTTP, SMS and CC purchases go through a confirmation screen first
      if (((SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_HTTPBilling).equals(billingType)) || (SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_SMSBilling).equals(billingType)) || (isCCBilling(billingType))) && ((specialFlow != 255) || (isCCBilling(billingType))) && (!RMS.isRedeemUnlocked())) {
        // Card items with purchase mode 1 skip the confirmation screen. Both runnables go to the
        // UI thread, and the prepare step is queued ahead of the show step, so the dialog is built
        // before it appears.
        if ((!isCCBilling(billingType)) || (si.getPurchaseMode() != 1)) {
          instance.serverInfo.getShopProfile().getSpecialFlow();

          instance.mainActivity.runOnUiThread(new PreparePurchaseConfirmation(packageId, itemTag, userId));
          instance.mainActivity.runOnUiThread(new ShowPurchaseConfirmation());
          return;
        }

      }

      // No confirmation is needed here, for example for other billing types, special flow 255 on
      // HTTP or SMS, or an unlocked redeem. The stored id and tag go straight to execution.
      SendRequestExec(instance.packageId, instance.packageType, userId);
    } catch (Exception e) {
      setResult(3);
    }
  }

  /**
   * A call made while a transaction is running returns without changing the result, so a double
   * tap does not start a second request. The purchase-sent callback is skipped when a redeem is
   * already unlocked.
   */
  public static void SendRequestExec(int packageId, String itemTag, long userId) {
    try {
      if (isTransactionInProgress()) {
        return;
      }
      if (!RMS.isRedeemUnlocked()) {
        IAP_CallBack.IAP_OnPurchaseRequestSentCallback();
      }
      markTransactionInProgressStatus();

      if ((SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_SMSBilling).equals(GetBillingType(packageId, itemTag))) || (SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_HTTPBilling).equals(GetBillingType(packageId, itemTag)))) {
        // For SMS and HTTP purchases, RMS slot 44 is reset to "0". GetProfilesStatus reads the
        // same slot and also reports "0" when it is empty.
        RMS.rms_SaveInfo("0", 44);
      }
      setResult(1);
      new Thread(new PurchaseRequestTask(itemTag, packageId, userId)).start();
    } catch (Exception e) {
      setResult(3);
    }
  }

  /**
   * The prize id is turned into a decimal string and checked against the stored unlock code. For
   * example, prize 4821 is checked as "4821". On a match during result 2 with SMS billing, the
   * transaction id found in the inbox goes to slot 39 before result 7 is set, and then cleanStatus
   * rotates the code.
   */
  public static boolean verifyRequest(int prizeID) {
    boolean b = false;
    instance.unlockCode = getUnlockCode();
    if ((instance.unlockCode != null) && (instance.unlockCode.length() > 0)) {
      b = SUtils.isValidUnlockCode(String.valueOf(prizeID), instance.unlockCode);
    }
    if (b) {
      if ((instance.result == 2) && (SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_SMSBilling).equals(RMS.getLastBillingType()))) {
        RMS.rms_SaveInfo(SUtils.searchForTrxIDFromInbox(prizeID + ""), 39);
      }
      setResult(7);
      cleanStatus();
    }
    return b;
  }

  /**
   * Same flow as the numeric overload, but the player-entered code is checked as given. A wrong or
   * empty stored code leaves the result and RMS unchanged and returns false.
   */
  public static boolean verifyRequest(String inputCode) {
    boolean b = false;
    instance.unlockCode = getUnlockCode();
    if ((instance.unlockCode != null) && (instance.unlockCode.length() > 0)) {
      b = SUtils.isValidUnlockCode(inputCode, instance.unlockCode);
    }
    if (b) {
      if ((instance.result == 2) && (SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_SMSBilling).equals(RMS.getLastBillingType()))) {
        RMS.rms_SaveInfo(SUtils.searchForTrxIDFromInbox(inputCode + ""), 39);
      }
      setResult(7);
      cleanStatus();
    }
    return b;
  }

  /**
   * The redeem flag is written to memory and RMS key 4 before the billing object is built. Any
   * later checkMessageSent therefore sees it. For every flow type except 7, the purchase is
   * confirmed at once with the billing's redeem status. Flow 7 sets result 1 and shows a
   * confirmation dialog on the UI thread.
   */
  public static void redeemCode() {
    instance.redeemUnlocked = true;
    RMS.rmsSave(RMS_KEYS[4], "1");
    Billing billing = BillingFactory.CreateBilling(RMS.getLastBillingType());

    if (RMS.getLastFlowType() != 7) {
      billing.confirmPurchase(billing.getRedeemStatus());
    } else {
      setResult(1);
      instance.mainActivity.runOnUiThread(new RedeemConfirmationTask(billing));
      instance.mainActivity.runOnUiThread(new ShowRedeemConfirmation());
      return;
    }
  }

  /**
   * Meant to be polled. It returns the result as it was on entry, so the caller sees 3, 7 or 11
   * exactly once before it becomes 0. Result 7 also adds the price to the money spent and sends
   * the delivery confirmation. For example, result 3 with error -1 returns 3 and resets to 0, but
   * keeps the RMS purchase fields because Clear is skipped.
   */
  public static int Update() {
    int currentResult = instance.result;
    if (instance.initialized) {
      checkMessageSent();
      if ((currentResult == 3) || (currentResult == 7)) {
        instance.result = 0;
        RMS.rmsSave(RMS_KEYS[5], "0");
        clearTransactionInProgressStatus();
        if (currentResult == 7) {
          saveMoneySpentInfo();
          sendItemDeliveryConfirmation();
        }
        if ((currentResult != 3) || (getError() != -1)) {
          Clear();
        }
      } else if (currentResult == 11) {
        instance.result = 0;
      } else if (currentResult == 0) {
        RMS.rmsSave(RMS_KEYS[5], "0");
      } else if ((currentResult == 10) && (googleBillingPending)) {
        googleBillingPending = false;
        BillingFactory.CreateBilling(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_GoogleBilling)).checkPendingPurchases();
      }
    }
    return currentResult;
  }

  /**
   * Clears the persisted package id (key 2) and type (key 6) plus key 3. The result returns to 10
   * if a feed is loaded and to 0 otherwise. cleanStatus then rotates the unlock code and clears
   * the transaction.
   */
  public static void reset() {
    RMS.rmsSave(RMS_KEYS[2], "");
    RMS.rmsSave(RMS_KEYS[6], "");
    RMS.rmsSave(RMS_KEYS[3], "");
    if (feedLoaded) {
      setResult(10);
    } else {
      setResult(0);
    }
    cleanStatus();
  }

  public static void AllowLoadFeedAgain() {
    feedLoaded = false;
    lastFeedEtag = "";
  }

  public static int GetItemNumber() {
    return GetItemNumber(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_ItemCash));
  }

  /**
   * 0 when the tag has no table, the feed is absent or the tag is null, because the exception is
   * caught.
   */
  public static int GetItemNumber(String itemTag) {
    try {
      return instance.serverInfo.getShopProfile().getItems(itemTag.toLowerCase()).size();
    } catch (Exception e) {
    }
    return 0;
  }

  /**
   * Counts items whose "hidden" attribute reads as true. Boolean.valueOf ignores case, and a
   * missing attribute counts as false. If any step throws, the count falls back to 0 rather than a
   * partial total.
   */
  public static int GetHiddenItemNumber(String itemTag) {
    int count = 0;
    try {
      Hashtable<Integer, ShopItem> ht = instance.serverInfo.getShopProfile().getItems(itemTag.toLowerCase());
      Enumeration<Integer> keys = ht.keys();

      while (keys.hasMoreElements()) {
        if (Boolean.valueOf(ht.get(keys.nextElement()).getAttribute("hidden")).booleanValue()) {
          count++;
        }
      }
    } catch (Exception e) {
      count = 0;
    }
    return count;
  }

  public static int GetPricePoint(int id) {
    return GetPricePoint(id, SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_ItemCash));
  }

  /**
   * Cash and coin tags use their own price point tables. Other tags known to the profile use the
   * generic lookup. An unknown tag or any exception gives -1.
   */
  public static int GetPricePoint(int id, String itemTag) {
    try {
      if (itemTag.equalsIgnoreCase(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_ItemCash))) {
        return instance.serverInfo.getShopProfile().getCashPricePoint(id);
      }
      if (itemTag.equalsIgnoreCase(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_ItemCoin))) {
        return instance.serverInfo.getShopProfile().getCoinPricePoint(id);
      }
      if (instance.serverInfo.getShopProfile().hasItemType(itemTag)) {
        return instance.serverInfo.getShopProfile().getPricePoint(itemTag, id);
      }

      return -1;
    } catch (Exception e) {
    }
    return -1;
  }

  /**
   * Reloads both flags from RMS each time, so the in-memory copies follow what a previous session
   * persisted. Returns true if either an SMS was sent or a redeem was unlocked.
   */
  public static boolean checkMessageSent() {
    instance.smsSent = RMS.isSMSSent();
    instance.redeemUnlocked = RMS.isRedeemUnlocked();
    return (instance.smsSent) || (instance.redeemUnlocked);
  }

  public static int getError() {
    return instance.error;
  }

  public static String getSupportNumber(int id) {
    return getSupportNumber(id, SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_ItemCash));
  }

  public static String getSupportNumber(int id, String itemTag) {
    try {
      ShopItem si = instance.serverInfo.getShopProfile().getItems(itemTag.toLowerCase()).get(id);
      if (si == null) {
        return null;
      }
      return si.getBilling().getSupportNumber();
    } catch (Exception e) {
    }
    return null;
  }

  public static String GetTermsAndConditions(int id) {
    return GetTermsAndConditions(id, SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_ItemCash));
  }

  public static String GetTermsAndConditions(int id, String itemTag) {
    try {
      ShopItem si = instance.serverInfo.getShopProfile().getItems(itemTag.toLowerCase()).get(id);
      if (si == null) {
        return null;
      }
      return si.getBilling().getTermsAndConditions();
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * Returns the terms of the first item in the first non-empty, non-blank tag table. Hashtable
   * enumeration order is unspecified, so which item is used is not fixed when several items carry
   * different terms. A tag whose table is empty is skipped.
   */
  public static String GetTermsAndConditions() {
    try {
      Hashtable<String, Hashtable<Integer, ShopItem>> allItems = instance.serverInfo.getShopProfile().getAllItems();
      Enumeration<String> itemTags = allItems.keys();
      if (itemTags == null) {
        return null;
      }
      while (itemTags.hasMoreElements()) {
        String itemTag = itemTags.nextElement();
        if ((itemTag != null) && (!itemTag.equals(""))) {
          Enumeration<ShopItem> items = allItems.get(itemTag).elements();
          if (items.hasMoreElements()) {
            ShopItem si = items.nextElement();
            if (si != null) {
              return si.getBilling().getTermsAndConditions();
            }
          }
        }
      }
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * When RMS reports the item unlocked, this finishes the purchase the same way a verification
   * does: result 7 is set and the unlock code is rotated.
   */
  public static boolean itemUnlockedSilent() {
    boolean isItemUnlocked = RMS.itemUnlocked();
    if (isItemUnlocked) {
      setResult(7);
      cleanStatus();
    }
    return isItemUnlocked;
  }

  /**
   * A different language, compared ignoring case, marks the feed as not loaded and sets result 0,
   * so the game must call GetFeed again. Going from "en" to "EN" keeps the feed.
   */
  public static void setLanguage(String language) {
    if ((instance.language != null) && (!instance.language.equalsIgnoreCase(language))) {
      feedLoaded = false;
      setResult(0);
    }
    instance.language = language;
  }

  public static String getLanguage() {
    return instance.language;
  }

  public static String getLocale() {
    return instance.locale;
  }

  public static void setAirPlainMode(boolean flag) {
    instance.airplaneMode = flag;
  }

  public static boolean isNeedPreFormation(int prizeID) {
    return isNeedPreFormation(prizeID, SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_ItemCash));
  }

  /**
   * True only when the item's pre-formation value equals one of PRE_FORMATION_TYPES exactly. A
   * missing item, a null value or an exception gives false.
   */
  public static boolean isNeedPreFormation(int packageId, String itemTag) {
    try {
      ShopItem si = instance.serverInfo.getShopProfile().getItems(itemTag.toLowerCase()).get(packageId);
      if (si == null) {
        return false;
      }
      String onSaleValue = si.getBilling().getPreFormation();

      for (int i = 0; i < PRE_FORMATION_TYPES.length; i++) {
        if ((onSaleValue != null) && (onSaleValue.equals(PRE_FORMATION_TYPES[i]))) {
          return true;
        }
      }
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * Only flows 16 and 17 pass through. Any other profile flow, or a missing profile, reads as 0.
   */
  public static int GetSpecialFlow() {
    try {
      int flow = instance.serverInfo.getShopProfile().getSpecialFlow();
      if ((flow == 17) || (flow == 16)) {
        return flow;
      }
      return 0;
    } catch (Exception e) {
    }
    return 0;
  }

  public static int GetSpecialPackageRequirement(int index) {
    return GetSpecialPackageRequirement(index, SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_ItemCash));
  }

  public static int GetSpecialPackageRequirement(int index, String itemTag) {
    return 0;
  }

  public static String getMoneySpentInfo() {
    return RMS.getMoneySpent();
  }

  /**
   * Skipped when no price is stored or the last billing type is CC billing. The stored total (0
   * when null) is parsed, the last price is added as a float, and the sum is saved with the last
   * profile id. For example, total "10" plus price "5" saves "15.0". Parse failures are swallowed
   * and nothing is saved.
   */
  public static void saveMoneySpentInfo() {
    try {
      String lastPrice = RMS.getLastPrice();
      if ((lastPrice != null) && (!lastPrice.equals("")) && (!RMS.getLastBillingType().equals(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_CCBilling)))) {
        float currentPurchaseValue = SUtils.parseFloatNumber(lastPrice);

        String moneyS = RMS.getMoneySpent();
        float money = 0.0F;
        if (moneyS != null) {
          money = SUtils.parseFloatNumber(moneyS);
        }
        money += currentPurchaseValue;

        RMS.saveMoneySpentAndProfileID(money + "", RMS.getLastProfileID());
      }
    } catch (Exception e) {
    }
  }

  /**
   * An empty or null URL gives null. When a money-spent total exists, it is appended
   * XXTEA-encrypted as hex. Then either the profile id is appended in plain text or, when there is
   * none, the last currency encrypted with the same key. An exception returns the URL with
   * whatever was appended before it.
   */
  public static String getCustomerURL(String url) {
    if ((url == null) || (url.equals(""))) {
      return null;
    }
    try {
      String info = RMS.getMoneySpent();

      if (info != null) {
        byte[] encryptedMoney = XXTEA.XXTEA_Encrypt(info.getBytes(), GetIAPKey(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_kcc)));

        url = url + "&" + SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_kCCTotalMoneyParamName) + XXTEA.GetHexString(encryptedMoney);

        String profileId = RMS.getProfileID();
        if ((profileId == null) || (profileId.equals(""))) {
          String currency = RMS.getLastCurrency();

          byte[] encryptedCurrency = XXTEA.XXTEA_Encrypt(currency.getBytes(), GetIAPKey(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_kcc)));
          url = url + "&" + SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_kCCCurrencyParamName) + XXTEA.GetHexString(encryptedCurrency);
        } else {
          url = url + "&" + SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_kCCProfileIdParamName) + profileId;
        }

      }

    } catch (Exception ex) {
    }
    return url;
  }

  public static long getVirtualCurrency(int id) {
    return getVirtualCurrency(id, SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_ItemCash));
  }

  /**
   * Distinguishes the cases: an id missing from a loaded table gives 0, while any failure such as
   * no feed or an unknown tag gives -1.
   */
  public static long getVirtualCurrency(int id, String itemTag) {
    try {
      ShopItem si = instance.serverInfo.getShopProfile().getItems(itemTag.toLowerCase()).get(id);
      return si == null ? 0L : si.getVirtualCurrency();
    } catch (Exception e) {
    }
    return -1L;
  }

  public static long getOldVirtualCurrency(int id) {
    return getOldVirtualCurrency(id, SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_ItemCash));
  }

  public static long getOldVirtualCurrency(int id, String itemTag) {
    try {
      ShopItem si = instance.serverInfo.getShopProfile().getItems(itemTag.toLowerCase()).get(id);
      return si == null ? 0L : si.getOldVirtualCurrency();
    } catch (Exception e) {
    }
    return -1L;
  }

  public static String[] GetOfflineItems(int id) {
    return GetOfflineItems(id, SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_ItemCash));
  }

  public static String[] GetOfflineItems(int id, String itemTag) {
    try {
      ShopItem si = instance.serverInfo.getShopProfile().getItems(itemTag.toLowerCase()).get(id);
      return si == null ? null : si.getOfflineItems();
    } catch (Exception e) {
    }
    return null;
  }

  public static String GetPromoDescription() {
    return instance.serverInfo.getShopProfile().getPromoDescription();
  }

  public static String GetPromoEndTime() {
    return instance.serverInfo.getShopProfile().getPromoEndTime();
  }

  public static String GetServerTime() {
    return instance.serverInfo.getShopProfile().getServerTime();
  }

  public static String GetPromoOldPrice(int id) {
    return GetPromoOldPrice(id, SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_ItemCash));
  }

  public static String GetPromoOldPrice(int id, String itemTag) {
    try {
      ShopItem si = instance.serverInfo.getShopProfile().getItems(itemTag.toLowerCase()).get(id);
      return si == null ? null : si.getPromoOldPrice();
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * Parses the billing price into a float. A missing item or any parse or lookup failure gives -1.
   */
  public static float GetPriceValue(int id, String itemTag) {
    try {
      ShopItem si = instance.serverInfo.getShopProfile().getItems(itemTag.toLowerCase()).get(id);
      return si == null ? -1.0F : SUtils.parseFloatNumber(si.getBilling().getPrice());
    } catch (Exception e) {
    }
    return -1.0F;
  }

  public static float GetPromoOldPriceValue(int id, String itemTag) {
    try {
      ShopItem si = instance.serverInfo.getShopProfile().getItems(itemTag.toLowerCase()).get(id);
      if (si == null) {
        return -1.0F;
      }

      String oldPrice = si.getPromoOldPriceValue();
      return (oldPrice != null) && (!oldPrice.equals("")) ? SUtils.parseFloatNumber(oldPrice) : -1.0F;
    } catch (Exception e) {
    }
    return -1.0F;
  }

  /**
   * Remaining time = base - time elapsed since the countdown started + 2000 ms. For example, a
   * base of 60000 after 10000 ms gives 52000. On the first call where the value drops to zero or
   * below after being positive, the feed is marked for reloading. Because the stored value is then
   * non-positive, that happens only once per countdown.
   */
  public static long UpdatePromoCountDownTime() {
    long currentTime = SystemClock.elapsedRealtime();
    long countdownTimeSoFar = promoCountdownBase - (currentTime - countdownStartTime) + 2000L;
    if ((promoRemainingTime > 0L) && (countdownTimeSoFar <= 0L)) {
      AllowLoadFeedAgain();
    }
    promoRemainingTime = countdownTimeSoFar;
    return countdownTimeSoFar;
  }

  /**
   * Reads the item's effective_discount attribute as an int. A missing or non-numeric attribute
   * throws inside the try and gives 0, the same as a missing item.
   */
  public static int GetPromoEffectiveDiscount(int id, String itemTag) {
    try {
      ShopItem si = instance.serverInfo.getShopProfile().getItems(itemTag.toLowerCase()).get(id);
      return si == null ? 0 : Integer.parseInt(si.getAttribute("effective_discount"));
    } catch (Exception e) {
    }
    return 0;
  }

  public static String GetCountryISO() {
    return instance.serverInfo.getCountryISO();
  }

  public static String GetItemName(int id) {
    return GetItemName(id, SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_ItemCash));
  }

  public static String GetItemName(int id, String itemTag) {
    try {
      ShopItem si = instance.serverInfo.getShopProfile().getItems(itemTag.toLowerCase()).get(id);
      return si == null ? null : si.getName();
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * Runs only when RMS holds a package id of 0 or more, a type and a valid last billing type. A
   * purchase that still needs verification is verified again without CRM, or confirmed with false
   * under CRM. All failures are swallowed, so a feed resume never stops here.
   */
  public static void CheckPendingVerification() {
    try {
      int packageId = GetPackageIDPurchased();
      String itemTag = GetPackageTypePurchased();
      if ((packageId >= 0) && (itemTag != null)) {
        String billingType = RMS.getLastBillingType();
        if (SUtils.isValidString(billingType)) {
          Billing billing = BillingFactory.CreateBilling(billingType);
          if ((!billing.isVerified()) && (billing.needsVerification())) {
            if (!crmEnabled) {
              billing.verifyPendingPurchase();
            } else {
              billing.confirmPurchase(false);
            }
          }
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Wipes the seven per-purchase RMS fields. Update calls it after a finished or failed purchase,
   * except for result 3 with error -1.
   */
  public static void Clear() {
    RMS.saveNotifyID("");
    RMS.savePendingTransactionResult("");
    RMS.saveUserID("");
    RMS.saveOrderID("");
    RMS.saveSku("");
    RMS.savePurchaseTicket("");
    RMS.saveWAPPurchaseID("");
  }

  /**
   * Forwards to GoogleBilling only without WPIAP and only when the active purchase profile uses
   * Google billing; under CRM that is the CRM purchase profile. Anything else, including a missing
   * profile that throws, returns false so the activity can handle the result itself.
   */
  public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    try {
      if (!useWPIAP) {
        if (crmEnabled) {
          if ((instance.serverInfo.getCrmPurchaseProfile().billing instanceof GoogleBilling)) {
            return GoogleBilling.handleActivityResult(requestCode, resultCode, data);
          }
        } else if ((instance.serverInfo.getPurchaseProfile().billing instanceof GoogleBilling)) {
          return GoogleBilling.handleActivityResult(requestCode, resultCode, data);
        }
      }

    } catch (Exception ex) {
    }
    return false;
  }

  public static void onDestroy() {
    try {
      if (!useWPIAP) {
        if (crmEnabled) {
          if ((instance.serverInfo.getCrmPurchaseProfile().billing instanceof GoogleBilling)) {
            GoogleBilling.onDestroy();
          }
        } else if ((instance.serverInfo.getPurchaseProfile().billing instanceof GoogleBilling)) {
          GoogleBilling.onDestroy();
        }
      }
    } catch (Exception ex) {
    }
  }

  /**
   * The first call with an empty list downloads it, blocking the caller, and reports 1 without
   * scanning. Later calls scan the running services. An empty service list, a digest match or any
   * exception reports 1. A full scan without a match leaves 0.
   */
  public static void checkHKServices() {
    if (hkServices.isEmpty()) {
      downloadHKServices();
      hkServiceRunning = 1;
    } else {
      try {
        ActivityManager manager = (ActivityManager) SUtils.getContext().getSystemService("activity");
        hkServiceRunning = 0;
        if (manager.getRunningServices(Integer.MAX_VALUE).isEmpty()) {
          hkServiceRunning = 1;
          return;
        }

        // a running service matches when the salted hash of its class name is in the downloaded list
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
          String SHA256String = SUtils.SHA256(service.service.getClassName() + saltKey);
          if (hkServices.contains(SHA256String)) {
            hkServiceRunning = 1;
            return;
          }
        }
      } catch (Exception e) {
        hkServiceRunning = 1;
      }
    }
  }

  /**
   * The salt is read from the key table on every call, before the empty check. The download polls
   * every 20 ms with no time limit, so it blocks the calling thread until the player reports
   * completion.
   */
  static void downloadHKServices() {
    try {
      saltKey = GetIAPKey(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_SaltKey));
      if (hkServices.isEmpty()) {
        XPlayer xp = new XPlayer(new Device(), true);
        xp.requestHKServices(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_HKURL));
        while (!xp.isHKServicesDone()) {
          try {
            Thread.sleep(20L);
          } catch (Exception ex) {
          }
        }
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Blocks while polling every 20 ms until the request completes, then returns its response code.
   * An exception gives -2.
   */
  public static int downloadManagedContentsList() {
    try {
      XPlayer xp = new XPlayer(new Device(), true);
      xp.requestManagedContents(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_ManageURL));
      while (!xp.isManagedContentsDone()) {
        try {
          Thread.sleep(20L);
        } catch (Exception ex) {
        }
      }
      return xp.getResponseCode();
    } catch (Exception ex) {
    }
    return -2;
  }

  public static String getLastCurrencyISOCode() {
    return RMS.getLastCurrency();
  }

  /**
   * Shown once: RMS records "true" before the dialog is posted, so every later call returns at
   * once. The text variant depends on whether a soft currency name is given. An empty resource
   * string is replaced by a fixed error text instead of being formatted.
   */
  public static void showIAPLimitationInforming(String gameName, String softCurrencyName, String hardCurrencyName) {
    if ((!limitationEnabled) || (Boolean.valueOf(RMS.getIAPLimtation()).booleanValue())) {
      return;
    }

    String modalTextLoad = null;

    if ((softCurrencyName == null) || (softCurrencyName.equals(""))) {
      modalTextLoad = SUtils.getContext().getString(com.solsatra.android.ANMP.GloftANCN.R.string.GAME_STARTUP_WITHOUT_SOFTCURRENCY);
    } else {
      modalTextLoad = SUtils.getContext().getString(com.solsatra.android.ANMP.GloftANCN.R.string.GAME_STARTUP);
    }

    if ((modalTextLoad == null) || (modalTextLoad.equals(""))) {
      modalTextLoad = "Load text is error!";
    } else {
      modalTextLoad = getIAPLimitationTextFormated(modalTextLoad, gameName, softCurrencyName, hardCurrencyName);
    }

    RMS.saveIAPLimtation(String.valueOf(true));
    instance.mainActivity.runOnUiThread(new LimitationInformingTask(modalTextLoad));
  }

  public static void showIAPLimitationWarning(String modelText) {
    instance.mainActivity.runOnUiThread(new LimitationWarningTask(modelText));
  }

  /**
   * Sets the process default locale and the resources configuration to the given language before
   * reading strings. This change remains for every later getString call. The two store billing
   * types get their help texts unformatted, and the other types get placeholder substitution.
   */
  public static String getIAPLimitationHelp(String gameName, String softCurrencyName, String hardCurrencyName, String language) {
    if (!limitationEnabled) {
      return null;
    }

    Locale locale = new Locale(language);
    Locale.setDefault(locale);
    Configuration config = new Configuration();
    config.locale = locale;
    SUtils.getContext().getResources().updateConfiguration(config, SUtils.getContext().getResources().getDisplayMetrics());

    String textHelp = "";

    if (billingType.equals(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_IAPGoogleBilling))) {
      textHelp = SUtils.getContext().getString(com.solsatra.android.ANMP.GloftANCN.R.string.HELP_SECTION_GOOGLEPLAY);
      if ((textHelp == null) || (textHelp.equals(""))) {
        textHelp = "Load text is error!";
      }
    } else if (billingType.equals(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_IAPAmazonBilling))) {
      textHelp = SUtils.getContext().getString(com.solsatra.android.ANMP.GloftANCN.R.string.HELP_SECTION_AMAZON);
      if ((textHelp == null) || (textHelp.equals(""))) {
        textHelp = "Load text is error!";
      }
    } else {
      if ((softCurrencyName == null) || (softCurrencyName.equals(""))) {
        textHelp = SUtils.getContext().getString(com.solsatra.android.ANMP.GloftANCN.R.string.HELP_SECTION_WITHOUT_SOFTCURRENCY);
      } else {
        textHelp = SUtils.getContext().getString(com.solsatra.android.ANMP.GloftANCN.R.string.HELP_SECTION);
      }

      if ((textHelp == null) || (textHelp.equals(""))) {
        textHelp = "Load text is error!";
      } else {
        textHelp = getIAPLimitationTextFormated(textHelp, gameName, softCurrencyName, hardCurrencyName);
      }

    }

    return textHelp;
  }

  /**
   * Switches the default locale and resources configuration to the language the same way as the
   * help text, so the warning string comes from the matching resources.
   */
  public static String getIAPLimitationWarning(String language) {
    if (!limitationEnabled) {
      return null;
    }

    Locale locale = new Locale(language);
    Locale.setDefault(locale);
    Configuration config = new Configuration();
    config.locale = locale;
    SUtils.getContext().getResources().updateConfiguration(config, SUtils.getContext().getResources().getDisplayMetrics());

    return SUtils.getContext().getString(com.solsatra.android.ANMP.GloftANCN.R.string.COSTS_REAL_MONEY);
  }

  /**
   * Requires both the game name and the hard currency name. Without them it returns an instruction
   * message instead of the text. The soft currency placeholder is replaced only when a name is
   * given, which is why callers choose the without-soft-currency resource when it is empty.
   */
  private static String getIAPLimitationTextFormated(String modelText, String gameName, String softCurrencyName, String hardCurrencyName) {
    if ((gameName == null) || (gameName.equals("")) || (hardCurrencyName == null) || (hardCurrencyName.equals(""))) {
      return "gameName and hardCurrencyName must be inputed!";
    }
    modelText = modelText.replaceAll("NameOfTheGame", gameName);

    modelText = modelText.replaceAll("NameOfTheHardCurrency", hardCurrencyName);

    if ((softCurrencyName != null) && (!softCurrencyName.equals(""))) {
      modelText = modelText.replaceAll("NameOfTheSoftCurrency", softCurrencyName);
    }

    return modelText;
  }

  public static String getItemCurrencyISOCode(int packageId, String itemTag) {
    try {
      ShopItem si = instance.serverInfo.getShopProfile().getItems(itemTag.toLowerCase()).get(packageId);
      return si == null ? null : si.getBilling().getCurrency();
    } catch (Exception ex) {
    }
    return null;
  }

  public static Image GetItemImage(int packageId, String itemTag) {
    try {
      ShopItem si = instance.serverInfo.getShopProfile().getItems(itemTag.toLowerCase()).get(packageId);
      return si == null ? null : si.getImage();
    } catch (Exception e) {
    }
    return null;
  }

  public static String GetItemTrackingUID(int packageId, String itemTag) {
    try {
      ShopItem si = instance.serverInfo.getShopProfile().getItems(itemTag.toLowerCase()).get(packageId);
      return si == null ? null : si.getTrackingUID();
    } catch (Exception e) {
    }
    return null;
  }

  public static String GetItemContentID(int packageId, String itemTag) {
    try {
      ShopItem si = instance.serverInfo.getShopProfile().getItems(itemTag.toLowerCase()).get(packageId);
      return si == null ? null : si.getContentID();
    } catch (Exception e) {
    }
    return null;
  }

  public static String GetLastBillingType() {
    return RMS.getLastBillingType();
  }

  public static float GetLastPriceValuePurchased() {
    return SUtils.parseFloatNumber(RMS.getLastPrice());
  }

  public static String GetLastContentIdPurchased() {
    return RMS.getLastContentID();
  }

  public static void EShowRegionOperatorSelection() {
  }

  /**
   * Flow 0 gives the terms title; for Arabic it prefers the shop's tnc_title_shop text and falls
   * back to the title when that is empty. Flow 5 gives the terms text. Flows 1, 2 and 3 give the
   * item's confirmation, waiting and result texts. Any other flow, a missing item or billing gives
   * null.
   */
  public static String getFlowText(int packageId, String itemTag, int flowType) {
    try {
      ShopProfile shopProfile = instance.serverInfo.getShopProfile();
      if (shopProfile == null) {
        return null;
      }
      if (flowType == 0) {
        if (!getLanguage().equalsIgnoreCase("ar")) {
          return shopProfile.getTermsTitle();
        }

        String flowTextShop = shopProfile.getText("tnc_title_shop");
        if ((flowTextShop == null) || (flowTextShop.equals(""))) {
          flowTextShop = shopProfile.getTermsTitle();
        }

        return flowTextShop;
      }

      if (flowType == 5) {
        return shopProfile.getTermsText();
      }

      ShopItem shopItem = shopProfile.getItems(itemTag.toLowerCase()).get(packageId);
      Billing billing = shopItem.getBilling();
      if (billing == null) {
        return null;
      }
      if (flowType == 1) {
        return billing.getConfirmationText();
      }
      if (flowType == 2) {
        return billing.getWaitingText();
      }
      if (flowType == 3) {
        return billing.getResultText();
      }

      return null;
    } catch (Exception ex) {
    }
    return null;
  }

  /**
   * A debug dialog whose input accepts only digits. The OK and Cancel listeners decide what
   * happens to the entered value.
   */
  public static void showInputSimOperatorDialog() {
    AlertDialog.Builder alert = new AlertDialog.Builder(SUtils.getContext());

    alert.setTitle("Input Fake Sim Operator");

    final EditText input = new EditText(SUtils.getContext());
    input.setInputType(InputType.TYPE_CLASS_NUMBER);
    alert.setView(input);

    alert.setPositiveButton("OK", new SimOperatorOkListener(input));

    alert.setNegativeButton("Cancel", new SimOperatorCancelListener());

    alert.show();
  }

  /**
   * A null message clears the showing flag and builds no dialog. Title and button label must not
   * be null. Every '|' is removed, and each literal backslash-n in the message becomes the
   * platform line separator.
   */
  public static void showTermAndConditionDialog(String title, String message, String btnOkLabel) {
    if (message == null) {
      termsDialogShowing = false;
      return;
    }

    title = title.replace("|", "");
    btnOkLabel = btnOkLabel.replace("|", "");
    message = message.replace("|", "").replace("\\n", System.getProperty("line.separator"));

    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SUtils.getContext());
    dialogBuilder.setTitle(title);
    dialogBuilder.setMessage(message);
    dialogBuilder.setPositiveButton(btnOkLabel, new TermsOkListener());
    dialogBuilder.setOnKeyListener(new TermsKeyListener());
    AlertDialog dialog = dialogBuilder.create();

    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

    lp.copyFrom(dialog.getWindow().getAttributes());
    // The attributes and the fullscreen flag are applied after show().
    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
    lp.height = WindowManager.LayoutParams.MATCH_PARENT;

    dialog.show();
    dialog.getWindow().setAttributes(lp);
    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
  }

  public static String GetTransactionID() {
    return RMS.getTransactionID();
  }

  public static String getIAPCRMKey() {
    return GetIAPKey(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_CRMKey));
  }

  /**
   * Treats an item as hidden when it is missing or the lookup fails, so callers do not show items
   * they cannot resolve. Otherwise its "hidden" attribute decides.
   */
  public static boolean CheckItemIsHidden(int packageId, String itemTag) {
    try {
      ShopItem si = instance.serverInfo.getShopProfile().getItems(itemTag.toLowerCase()).get(packageId);
      return si == null ? true : Boolean.valueOf(si.getAttribute("hidden")).booleanValue();
    } catch (Exception ex) {
    }
    return true;
  }

  public static void SetLimitationMessage(String string) {
    limitationMessage = string;
  }

  public static String GetLimitationMessage() {
    return limitationMessage;
  }

  public static void SetLimitationNextTransactionTime(String string) {
    limitationNextTransactionTime = string;
  }

  public static String GetLimitationNextTransactionTime() {
    return limitationNextTransactionTime;
  }

  public static void SetLimitationSecondsBeforeNextTransaction(String string) {
    limitationSecondsBeforeNext = string;
  }

  public static String GetLimitationSecondsBeforeNextTransaction() {
    return limitationSecondsBeforeNext;
  }

  /**
   * The post body is pipe-joined and starts with a pipe, for example "|cid|4.99|USD|en|4821";
   * Arabic is sent as EN. The method blocks, polling every 50 ms. A 403 or 429 stores the server's
   * message and timing fields, fires the callback and returns that code. Any other non-zero code
   * maps to -1000, and 0 stays 0.
   */
  public static int CheckFreemiumLimitation(ShopItem item) {
    String url = instance.serverInfo.getShopProfile().getLimitValidationUrl();
    if (isLegacyBetaStatus()) {
      url = SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_limitValidation_betaurl) + SUtils.getPortalName() + "&" + SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_getParamD) + "=" + encodeString(getDownloadCode());
    }
    Billing billing = item.getBilling();
    String language = getLanguage().toLowerCase(Locale.US);
    if (language.equalsIgnoreCase("AR")) {
      language = "EN";
    }
    String postParam = "|" + item.getContentID() + "|" + billing.getPrice() + "|" + billing.getCurrency() + "|" + language + "|" + getUnlockCode();
    XPlayer xp = new XPlayer(new Device(billing.getProxyServer(), billing.getProxyPort()), true);
    xp.requestLimitValidation(url, postParam);
    while (!xp.isLimitValidationDone()) {
      try {
        Thread.sleep(50L);
      } catch (Exception ex) {
      }
    }
    if ((xp.getResponseCode() == 403) || (xp.getResponseCode() == 429)) {
      IAP_CallBack.IAP_OnLimitRequestCallback(xp.getResponseValue("code"));
      SetLimitationMessage(xp.getResponseValue("message"));
      SetLimitationNextTransactionTime(xp.getResponseValue("next_transaction_time"));
      SetLimitationSecondsBeforeNextTransaction(xp.getResponseValue("seconds_before_next_transaction"));

      return xp.getResponseCode();
    }

    return xp.getResponseCode() != 0 ? -1000 : 0;
  }

  /**
   * Uses the billing type of the last purchase from RMS. An empty type sends nothing, and
   * exceptions are swallowed.
   */
  public static void sendItemDeliveryConfirmation() {
    try {
      String lastBillingType = RMS.getLastBillingType();
      if (!TextUtils.isEmpty(lastBillingType)) {
        BillingFactory.CreateBilling(lastBillingType).sendDeliveryConfirmation();
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Chooses the URL by comparing the JAD environment property, ignoring case, with the beta and
   * gold names. Any other value gives an empty string.
   */
  public static String GetCRMUrl() {
    String crmUrl = "";
    if (SUtils.getJADProperty(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_getJADCRMEnvironmnent)).equalsIgnoreCase(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_BetaCRM))) {
      crmUrl = SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_BetaCRMURL);
    } else if (SUtils.getJADProperty(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_getJADCRMEnvironmnent)).equalsIgnoreCase(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_GoldCRM))) {
      crmUrl = SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_CRMURL);
    }
    return crmUrl;
  }

  /**
   * The asset is decrypted as a whole with a key derived in mode 2 from the game product id and
   * parsed as JSON. Each value is then decrypted again with the mode 1 key from the same id. Any
   * failure stops the loop and keeps the entries already stored.
   */
  public static void InitIAPKeys() {
    try {
      iapKeys = new JSONObject();
      String key2 = new String(SUtils.readAsset(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_IAPKeysFile), false));

      key2 = XXTEA.DecryptString(key2, SUtils.KeyGenerator(SUtils.getJADProperty(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_getJADGameProductId)), 2));

      JSONObject jsonIAPKeys = new JSONObject(key2);
      Iterator itr = jsonIAPKeys.keys();
      while (itr.hasNext()) {
        String key = itr.next().toString();
        String value = XXTEA.DecryptString(jsonIAPKeys.getString(key), SUtils.KeyGenerator(SUtils.getJADProperty(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_getJADGameProductId)), 1));

        iapKeys.put(key, value);
      }
    } catch (Exception e) {
    }
  }

  /**
   * Null when the key is absent or the table was not loaded, because getString throws and the
   * exception is caught.
   */
  public static String GetIAPKey(String key) {
    try {
      String output = iapKeys.getString(key);
      return output;
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * Encodes as UTF-8 form data. On failure the input is returned unchanged.
   */
  public static String encodeString(String input) {
    try {
      input = URLEncoder.encode(input, "UTF-8");
    } catch (Exception ex) {
    }
    return input;
  }

  /**
   * The legacy beta flag chooses between the beta and production endpoints, and the shop name is
   * appended to either. The request has an empty query and only the game code header.
   * LimitsValidationCallback handles the reply.
   */
  public static void GetLimitsValidation() {
    String requestURL = SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_checklimit_betaurl);
    if (!isLegacyBetaStatus()) {
      requestURL = SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_checklimit_url);
    }
    requestURL = requestURL + SUtils.getShopName();

    IABRequestHandler.getInstance();
    StringBuffer query = new StringBuffer();
    JSONObject headersObject = new JSONObject();
    try {
      headersObject.put(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_headerXApp), getDemoCode());
    } catch (JSONException e) {
    }
    IABRequestHandler.getInstance().sendRequest(requestURL, query.toString(), headersObject.toString(), new LimitsValidationCallback());
  }

  /**
   * HDIDFV mode 0 sends only the IMEI, mode 1 sends both and mode 2 sends only HDIDFV, in both the
   * query and the headers. A missing credential, or the "null:null" pair, is sent as an empty
   * string.
   */
  static void downloadManagedPurchedItems() {
    IABRequestHandler.getInstance();
    StringBuffer query = new StringBuffer();

    String sMyIMEI = Device.getDeviceId();
    String sMyHDIDFV = Device.getDeviceId("HDIDFV");

    query.append(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_getParamGame) + "=" + encodeString(getDemoCode()));
    if (Get_HDIDFV_Update() != 2) {
      query.append("&" + SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_getParamIMEI) + "=" + encodeString(sMyIMEI));
    }
    if (Get_HDIDFV_Update() != 0) {
      query.append("&" + SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_getParamHDIDFV) + "=" + encodeString(sMyHDIDFV));
    }
    String credential = Links.IAP_GetUserCredential();
    if ((TextUtils.isEmpty(credential)) || (credential.equalsIgnoreCase("null:null"))) {
      credential = "";
    }
    query.append("&" + SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_getParamFed_credentials) + "=" + encodeString(credential));

    JSONObject headersObject = new JSONObject();
    try {
      headersObject.put(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_headerCredential), credential);
      if (Get_HDIDFV_Update() != 2) {
        headersObject.put(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_headerIMEI), Device.getDeviceId());
      }
      if (Get_HDIDFV_Update() != 0) {
        headersObject.put(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_headerHDIDFV), Device.getDeviceId("HDIDFV"));
      }
    } catch (JSONException e) {
    }
    IABRequestHandler.getInstance().sendRequest(SUtils.getStringRS(com.solsatra.android.ANMP.GloftANCN.R.string.k_ManageURL), query.toString(), headersObject.toString(), new ManagedItemsCallback());
  }

  /**
   * With no loaded profile, the callback gets null at once. Otherwise a fresh set is created
   * before the UI-thread task starts, so addRestoreItem has somewhere to collect results.
   */
  public static void GetListItemsRestore() {
    if ((instance.serverInfo.getShopProfile() == null) || (instance.serverInfo.getShopProfile().isEmpty())) {
      IAP_CallBack.IAP_GetListItemsRestoreCB(null);
      return;
    }

    restoreItems = new HashSet<>();

    instance.mainActivity.runOnUiThread(new RestoreItemsTask());
  }

  /**
   * Does nothing if no restore was started. An empty set is reported as null rather than an empty
   * array.
   */
  public static void GetListItemsRestoreCB() {
    if (restoreItems != null) {
      IAP_CallBack.IAP_GetListItemsRestoreCB(restoreItems.isEmpty() ? null : restoreItems.toArray(new String[restoreItems.size()]));
    }
  }

  /**
   * Maps a restored sku to its item type. An unknown sku, or a call before GetListItemsRestore
   * created the set, throws inside the try and is ignored.
   */
  public static void addRestoreItem(String tag) {
    try {
      if ((instance.serverInfo.getShopProfile() == null) || (instance.serverInfo.getShopProfile().isEmpty())) {
        return;
      }

      ShopItem shopitem = instance.serverInfo.getShopProfile().getItemBySku(tag);
      restoreItems.add(shopitem.getItemType());

    } catch (Exception e) {
    }
  }

  /**
   * Starts from the default layout. A direct-IAP value other than null or "0" chooses the direct
   * layout. Special flows 2 and 5 override that, and flow 17 overrides it only when the billing
   * has special flow text. For example, a direct item with flow 5 gets the layout for flows 2 and
   * 5.
   */
  static int getOSConfirmationLayout(ShopItem si) {
    int currentLayout = com.solsatra.android.ANMP.GloftANCN.R.layout.iap_layout_osconfirmation;

    if (si == null) {
      return com.solsatra.android.ANMP.GloftANCN.R.layout.iap_layout_osconfirmation;
    }

    Billing billing = si.getBilling();
    int specialFlow = billing.getSpecialFlow();

    String directItem = si.getDirectIAP();

    boolean isDirectIAP = (directItem != null) && (!directItem.equals("0"));

    if (isDirectIAP) {
      currentLayout = com.solsatra.android.ANMP.GloftANCN.R.layout.iap_layout_osconfirmation_directiap;
    }
    if ((specialFlow == 2) || (specialFlow == 5)) {
      currentLayout = com.solsatra.android.ANMP.GloftANCN.R.layout.iap_osconfirmation_germany;
    } else if ((specialFlow == 17) && (SUtils.isValidString(billing.getSpecialFlowText()))) {
      currentLayout = com.solsatra.android.ANMP.GloftANCN.R.layout.iap_layout_osconfirmation_sp;
    }

    return currentLayout;
  }

  public static void handlePauseEvent() {
  }

  public static void handleResumeEvent() {
  }

  public static void handleStopEvent() {
  }

  public static void handleRestartEvent() {
  }

  public static void handleDestroyEvent() {
  }

  public static void SetPurchaseReceipts(String receipts) {
    RMS.rms_SaveInfo(receipts, 47);
  }

  public static String GetPurchaseReceipts() {
    return RMS.rms_LoadInfo(47);
  }

  /**
   * The parameter map becomes the JSON body with an empty query. If conversion fails, an empty
   * body is sent. WPLimitationCallback handles the reply.
   */
  public static void CheckWPLimitation(String requestURL, HashMap<String, String> param) {
    IABRequestHandler.getInstance();
    String parameters = "";
    try {
      parameters = new JSONObject(param).toString();
    } catch (Exception ex) {
    }

    IABRequestHandler.getInstance().sendRequest(requestURL, "", parameters, new WPLimitationCallback());
  }

  /**
   * True only after a feed has loaded and its profile id equals "209", ignoring case.
   */
  public static boolean CheckVBGamerAvailable() {
    return (feedLoaded) && (instance.serverInfo.getShopProfile().getProfileId().equalsIgnoreCase("209"));
  }

  /**
   * Does nothing while a transaction is in progress. It stores package 0 and the sku as the type
   * in the same RMS keys reset() clears.
   */
  public static void SendVBGamerRequest(String sku) {
    if (isTransactionInProgress()) {
      return;
    }
    Billing billing = BillingFactory.CreateBilling("vbgamer");
    billing.prepareRequest(sku);
    instance.packageId = 0;
    instance.packageType = sku;

    RMS.rmsSave(RMS_KEYS[2], String.valueOf(instance.packageId));
    RMS.rmsSave(RMS_KEYS[6], instance.packageType);
    RMS.rms_SaveInfo(billing.getBillingType(), 20);
    markTransactionInProgressStatus();
  }

  public static String GetLastFormattedPricePurchased() {
    return RMS.getLastFormattedPrice();
  }

  public static String GetLastItemTrackingUIDPurchased() {
    return RMS.getLastItemTrackingUID();
  }

  /**
   * Reads RMS slot 44, which SendRequestExec resets to "0" for SMS and HTTP purchases. An empty or
   * missing value also reads as "0".
   */
  public static String GetProfilesStatus() {
    String s = RMS.rms_LoadInfo(44);
    return (s == null) || (s.equals("")) ? "0" : s;
  }

  public static void setAgeUser(int age) {
    ageUser = age;
  }

  /**
   * Zero or negative ages read as 0.
   */
  public static int getAgeUser() {
    return ageUser > 0 ? ageUser : 0;
  }

  public static void setGameType(String gt) {
    gameType = gt;
  }

  public static String getGameType() {
    return gameType != null ? gameType.toLowerCase() : "";
  }

  /**
   * A message is built only for the SMS permission; any other permission shows the dialog with an
   * empty message. The dialog cannot be cancelled by an outside touch, so the player must pick
   * settings or continue.
   */
  public static void showWarningPermissionDialog(String permission) {
    String message = "";
    if (permission.equals("android.permission.SEND_SMS")) {
      String denyText = "" + SUtils.getLocalizedString(com.solsatra.android.ANMP.GloftANCN.R.string.GP_DENY_SMS);
      message = denyText + "\n" + SUtils.getLocalizedString(com.solsatra.android.ANMP.GloftANCN.R.string.GP_DESCRIPTION_CONTINUE);
    }
    AlertDialog dialog = new AlertDialog.Builder(SUtils.getContext())
        .setNegativeButton(SUtils.getLocalizedString(com.solsatra.android.ANMP.GloftANCN.R.string.GP_SETTING), new PermissionSettingsListener())
        .setPositiveButton(SUtils.getLocalizedString(com.solsatra.android.ANMP.GloftANCN.R.string.GP_CONTINUE), new PermissionContinueListener())
        .setTitle(SUtils.getLocalizedString(com.solsatra.android.ANMP.GloftANCN.R.string.GP_DENIED))
        .setMessage(message).create();
    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);
    dialog.setOnKeyListener(new PermissionKeyListener());
    dialog.show();
  }

  /**
   * Inner class because it loads the feed into the enclosing instance's serverInfo with that
   * instance's shop URL. The countdown start is stamped before the network load, so the load time
   * counts against the promo countdown. The outcome is reported only through setResult and
   * setError.
   */
  class FeedRefreshTask implements Runnable {

    FeedRefreshTask() {
    }

    @Override
    public void run() {
      try {
        IAPLib.countdownStartTime = SystemClock.elapsedRealtime();
        if (IAPLib.this.serverInfo.loadFeed(IAPLib.this.feedUrlShop)) {
          if (!IAPLib.this.serverInfo.getShopProfile().isEmpty()) {
            IAPLib.promoCountdownBase = SUtils.computeCountDownTime(IAPLib.GetPromoEndTime(), IAPLib.GetServerTime());
            IAPLib.resumeLastModuleStateAfterRefreshFeed();
            RMS.rms_SaveInfo(IAPLib.this.serverInfo.getShopProfile().getFeedData(), 48);
            // Each successful load unregisters the receiver of the load before (if this context
            // still has it), then creates, registers and keeps a new one for the purchases-updated
            // broadcast.
            try {
              SUtils.getContext().unregisterReceiver(IAPLib.broadcastReceiver);
            } catch (Exception ex) {
            }
            IAPLib.broadcastReceiver = new IabBroadcastReceiver(new PurchaseUpdateListener());
            IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
            if (broadcastFilter != null) {
              SUtils.getContext().registerReceiver(IAPLib.broadcastReceiver, broadcastFilter);
            }
          } else if ((!IAPLib.isCreditCardEnabled()) && (SUtils.parseIntNumber(Device.getSimOperatorOrOverride()) == -1)) {
            IAPLib.setResult(11);
            IAPLib.setError(-18);
          } else {
            IAPLib.setResult(11);
            IAPLib.setError(-7);
          }
        } else {
          IAPLib.setResult(11);
          IAPLib.setError(-6);
        }
      } catch (Exception ex) {
        IAPLib.setResult(11);
        IAPLib.setError(-6);
      }
    }
  }
}
