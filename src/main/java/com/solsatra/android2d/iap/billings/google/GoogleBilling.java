/*
 * Runs an in-app purchase or restore through the billing helper, then reports it to a CRM server.
 * startPurchase and restoreBilling reset shared IAPLib and XPlayer state, then initHelper or
 * initForRestore either query inventory on the static helper whose setup is already done, or build
 * a new helper and start setup with a listener. The listeners hand each purchase to
 * processPurchase, which checks its payload, records sku, order id and notify id in RMS and starts
 * a DeliveryTask thread. sendPreTransaction, sendTransaction and sendEndTransaction build
 * parameter strings from Links and RMS, and the first two block by polling an XPlayer. Pending
 * offline entries live as a JSON array in RMS slot 35, keyed by sku.
 */
package com.solsatra.android2d.iap.billings.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.solsatra.android.ANMP.GloftANCN.R;
import com.solsatra.android2d.iap.IAPLib;
import com.solsatra.android2d.iap.IAP_CallBack;
import com.solsatra.android2d.iap.Links;
import com.solsatra.android2d.iap.billings.Billing;
import com.solsatra.android2d.iap.billings.google.util.Base64;
import com.solsatra.android2d.iap.utils.CRMUtils;
import com.solsatra.android2d.iap.utils.Device;
import com.solsatra.android2d.iap.utils.IABRequestHandler;
import com.solsatra.android2d.iap.utils.RMS;
import com.solsatra.android2d.iap.utils.SUtils;
import com.solsatra.android2d.iap.utils.ShopItem;
import com.solsatra.android2d.iap.utils.XPlayer;
import com.solsatra.android2d.iap.utils.XXTEA;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBilling extends Billing {
    /**
     * Shared by all instances and read by initHelper and initForRestore to skip setup; onDestroy
     * clears it together with helper.
     */
    static boolean setupDone = false;
    static int setupAttempts = 0;
    /**
     * Static so handleActivityResult and onDestroy can reach it without an instance; it is
     * replaced every time setup is started.
     */
    static IabHelper helper = null;
    /**
     * Refilled from the base class on each startPurchase.
     */
    String userId = null;

    public GoogleBilling() {
        setName(SUtils.getStringRS(R.string.k_GoogleBilling));
    }

    public static boolean setupGoogleBillingV3Done() {
        return setupDone;
    }

    /**
     * When setup is done, this goes straight to an inventory query answered by inventoryListener.
     * Otherwise it builds a new helper from the developer key and the current context cast to
     * Activity, and SetupListener continues once setup finishes. A null key sets result 3 before
     * throwing, so callers that catch the exception still see the failed state.
     */
    public void initHelper() {
        if (setupDone) {
            helper.queryInventoryAsync(this.inventoryListener);
            return;
        }
        String publicKey = IAPLib.getGoogleDevKey();
        if (publicKey == null || publicKey == "") {
            IAPLib.setResult(3);
            throw new RuntimeException("The public key is invalid.");
        }
        helper = new IabHelper((Activity) SUtils.getContext(), publicKey);
        helper.enableDebugLogging(true);
        helper.startSetup(new SetupListener(this));
    }

    /**
     * Refuses with result 3 when IAPLib.hkServiceRunning is 1. Exceptions from checkHKServices are
     * swallowed, so the flag's current value decides. Otherwise it marks billing active, sets
     * result 1 and clears restore mode before initHelper, so the flow runs as a purchase rather
     * than a restore.
     */
    @Override
    public void startPurchase(String key) {
        try {
            IAPLib.checkHKServices();
        } catch (Exception e) {
        }
        if (IAPLib.hkServiceRunning == 1) {
            IAPLib.setResult(3);
            return;
        }
        this.userId = super.getUserId();
        XPlayer.billingActive = true;
        IAPLib.setResult(1);
        IAPLib.restoreMode = false;
        initHelper();
    }

    /**
     * Requires helper to exist, because it is dereferenced directly; initHelper or initForRestore
     * must have run first.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return helper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * After this, the next initHelper or initForRestore runs setup again with a fresh helper.
     */
    public static void onDestroy() {
        if (helper != null) {
            helper.dispose();
        }
        helper = null;
        setupDone = false;
    }

    /**
     * A purchase whose payload and order id are both empty skips the check. Otherwise the payload,
     * decrypted with XXTEA keyed by the k_ExtraKey3 string, must equal the sku followed by that
     * same string. On success the receipt is stored and the matching offline entry is consumed,
     * copying its amount and items into RMS. Sku, order id and notify id are saved for the CRM
     * calls, and DeliveryTask runs on a new thread. A mismatch only sets result 3.
     */
    void processPurchase(PurchaseData p) {
        boolean doNotRequestServer = (TextUtils.isEmpty(p.getPayload()) && TextUtils.isEmpty(p.getOrderId())) ? true : false;
        if (doNotRequestServer || (p.getSku() + SUtils.getStringRS((int) R.string.k_ExtraKey3)).equals(XXTEA.DecryptString(p.getPayload(), SUtils.getStringRS((int) R.string.k_ExtraKey3)))) {
            IAPLib.SetPurchaseReceipts(p.getReceipt());
            consumeOfflineEntry(p.getSku(), true);
            RMS.saveSku(p.getSku());
            RMS.saveOrderID(p.getOrderId());
            RMS.saveNotifyID(p.getNotifyId());
            new Thread(new DeliveryTask(this)).start();
            return;
        }
        IAPLib.setResult(3);
    }

    @Override
    public boolean canRestore() {
        return false;
    }

    /**
     * True only when both the order id and the notify id saved by processPurchase are non-empty.
     * sendTransaction clears the order id on success, which ends the pending state.
     */
    @Override
    public boolean hasPendingOrder() {
        String orderID = RMS.getOrderID();
        String notifyID = RMS.getNotifyID();
        if (orderID == null || orderID.equals("") || notifyID == null || notifyID.equals("")) {
            return false;
        }
        return true;
    }

    /**
     * Uses the same hkServiceRunning guard as startPurchase. When the guard passes, initHelper
     * runs only in restore mode, so outside restore mode this call changes nothing.
     */
    public void retryInit() {
        try {
            IAPLib.checkHKServices();
        } catch (Exception e) {
        }
        if (IAPLib.hkServiceRunning == 1) {
            IAPLib.setResult(3);
        } else if (IAPLib.restoreMode) {
            initHelper();
        }
    }

    /**
     * Works only in restore mode and only for an entry found in the shop profile. It copies that
     * item's billing price, profile id, currency and verification data, its rms value under
     * rmsKeys[6] and its extra info into slot 50. In every other case it returns false without
     * writing.
     */
    public boolean saveProfileItem(String entryName) {
        if (!IAPLib.restoreMode) {
            return false;
        }
        ShopItem shopItm = IAPLib.getShopProfile().findItem(entryName);
        if (shopItm == null) {
            return false;
        }
        Billing lastBillingCall = shopItm.getBilling();
        RMS.saveLastPrice(lastBillingCall.getPrice());
        RMS.saveLastProfileID(lastBillingCall.getProfileId());
        RMS.saveLastCurrency(lastBillingCall.getCurrency());
        RMS.saveVerificationInformation(lastBillingCall);
        RMS.rmsSave(rmsKeys[6], shopItm.getRmsValue());
        RMS.rms_SaveInfo(shopItm.getExtraInfo(), 50);
        return true;
    }

    /**
     * Keeps one entry per sku: if the sku is already present, the stored array is left untouched,
     * so the first price and items win. An empty or missing slot starts a new array. If the stored
     * text is not valid JSON, the exception is swallowed and nothing is saved.
     */
    public void addOfflineEntry(String sku, String price, String[] items) {
        // slot 35 holds the pending offline entries as a JSON array
        String offlineLog = RMS.rms_LoadInfo(35);
        if (offlineLog == null || offlineLog.equals("")) {
            JSONArray array = new JSONArray();
            array.put(buildOfflineEntry(sku, price, items));
            RMS.rms_SaveInfo(array.toString(), 35);
            return;
        }
        try {
            JSONArray array = new JSONArray(offlineLog);
            for (int i = 0; i < array.length(); i++) {
                if (array.getJSONObject(i).getString("uid").equals(sku)) {
                    return;
                }
            }
            array.put(buildOfflineEntry(sku, price, items));
            RMS.rms_SaveInfo(array.toString(), 35);
        } catch (JSONException e) {
        }
    }

    /**
     * Removes the first entry whose uid equals sku and returns true. With useInfo it first copies
     * that entry's amount and items into RMS. It returns false for an empty slot, no match or
     * unparsable JSON, and leaves the slot unchanged.
     */
    public boolean consumeOfflineEntry(String sku, boolean useInfo) {
        String offlineLog = RMS.rms_LoadInfo(35);
        if (offlineLog == null || offlineLog.equals("")) {
            return false;
        }
        try {
            JSONArray array = new JSONArray(offlineLog);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                if (obj.getString("uid").equals(sku)) {
                    if (useInfo) {
                        RMS.saveLastVirtualCurrency(obj.getString("amount"));
                        // Items stored as "a;b;" by buildOfflineEntry split into [a, b], because
                        // String.split drops trailing empty strings.
                        RMS.saveLastOfflineItems(obj.getString("offline-items").split(";"));
                    }
                    // Copies every entry into a list so that index i can be dropped before the
                    // rest is written back to slot 35.
                    ArrayList<String> narray = new ArrayList();
                    for (int j = 0; j < array.length(); j++) {
                        narray.add(array.getJSONObject(j).toString());
                    }
                    narray.remove(i);
                    RMS.rms_SaveInfo(new JSONArray(narray).toString(), 35);
                    return true;
                }
            }
            return false;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Puts a ';' after every item, so {"a","b"} becomes "a;b;" and null items give "". All three
     * fields are stored as strings.
     */
    public JSONObject buildOfflineEntry(String sku, String price, String[] items) {
        HashMap<String, String> entry = new HashMap();
        String itemsString = "";
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                itemsString = itemsString + items[i] + ";";
            }
        }
        entry.put("uid", sku);
        entry.put("amount", price);
        entry.put("offline-items", itemsString);
        return new JSONObject(entry);
    }

    /**
     * Sends the pre-transaction action through the proxy of the item's billing, then blocks until
     * the XPlayer reports completion. It returns 0 only when the response code is 0 and the MD5
     * check with the response nonce and IAP CRM key passes. It returns 403 or 429 for a rate
     * limit, and -1000 otherwise. Result 3 and error -5 are set on both failure paths.
     */
    @Override
    public int sendPreTransaction(ShopItem shopItm) {
        int result = -1000;
        // An empty CRM url from Links falls back to the one held by IAPLib; the other CRM calls do
        // the same.
        String crm_link = Links.IAP_GetCRMUrl();
        if (crm_link == null || crm_link.equals("")) {
            crm_link = IAPLib.GetCRMUrl();
        }
        String cInfo = "";
        // If UTF-8 encoding fails, cInfo stays empty and the request is still sent.
        try {
            cInfo = Base64.encode(shopItm.getContentInfo().getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
        }
        // The offline parameter is "0" when federation is initialized and "1" otherwise, and a
        // null datacenter is sent as an empty value.
        String parameters = new StringBuilder(String.valueOf(SUtils.getStringRS((int) R.string.k_getParamActionPreTransaction))).append("&").append(SUtils.getStringRS((int) R.string.k_getParamShop)).append("=").append(SUtils.getStringRS((int) R.string.k_GoogleBillingCRM)).append("&").append(SUtils.getStringRS((int) R.string.k_getParamToken)).append("=").append(CRMUtils.EncodeUrlRFC3986(Links.IAP_GetAccessToken())).append("&").append(SUtils.getStringRS((int) R.string.k_getParamCInfo)).append("=").append(cInfo).append("&").append(SUtils.getStringRS((int) R.string.k_getParamFCId)).append("=").append(CRMUtils.EncodeUrlRFC3986(Links.IAP_GetClientId())).append("&").append(SUtils.getStringRS((int) R.string.k_getParamFederationDC)).append("=").append(Links.IAP_GetDatacenter() == null ? "" : Links.IAP_GetDatacenter()).append("&").append(SUtils.getStringRS((int) R.string.k_getParamFederationOffline)).append("=").append(Links.IAP_FederationIsInitialized() ? "0" : "1").append("&").append(SUtils.getStringRS((int) R.string.k_getParamFederationCredentials)).append("=").append(CRMUtils.EncodeUrlRFC3986(Links.IAP_GetUserCredential())).append("&").append(SUtils.getStringRS((int) R.string.k_getParamDeviceId)).append("=").append(Links.IAP_GetDeviceId()).toString();
        Billing ph = shopItm.getBilling();
        XPlayer crmPlayer = new XPlayer(new Device(ph.getProxyServer(), ph.getProxyPort()), false);
        crmPlayer.setNonce(CRMUtils.NounceGenerator());
        crmPlayer.sendRequest(crm_link, parameters, 1);
        // Sleeps 50 ms per round with no timeout, so the calling thread is held until the request
        // completes.
        while (!crmPlayer.isRequestComplete(SUtils.getStringRS((int) R.string.k_getParamActionPreTransaction))) {
            try {
                Thread.sleep(50);
            } catch (Exception e2) {
            }
        }
        if (crmPlayer.getResponseCode() == 0) {
            if (!CRMUtils.CheckMD5Hash(crmPlayer.getResponse(), crmPlayer.getResponseHash(), crmPlayer.getResponseNonce(), IAPLib.getIAPCRMKey())) {
                IAPLib.setResult(3);
                IAPLib.setError(-5);
            } else {
                result = 0;
            }
        } else if (crmPlayer.getResponseCode() == 403 || crmPlayer.getResponseCode() == 429) {
            // the server limits how often transactions may be made
            IAP_CallBack.IAP_OnLimitRequestCallback(crmPlayer.getResponseValue("code"));
            // The limit fields are copied into IAPLib for the caller, and the status code itself
            // is returned.
            IAPLib.SetLimitationMessage(crmPlayer.getResponseValue("message"));
            IAPLib.SetLimitationNextTransactionTime(crmPlayer.getResponseValue("next_transaction_time"));
            IAPLib.SetLimitationSecondsBeforeNextTransaction(crmPlayer.getResponseValue("seconds_before_next_transaction"));
            result = crmPlayer.getResponseCode();
        } else {
            IAPLib.setResult(3);
            IAPLib.setError(-5);
        }
        return result;
    }

    /**
     * Sends the transaction action built from the sku, order id and notify id that processPurchase
     * saved, plus the restore flag as 1 or 0, the device and the model. It goes through the last
     * proxy stored in RMS and polls like sendPreTransaction. A bad hash sets error -5 and a
     * non-zero response code sets error -1, both with result 3. In those cases the stored ids stay
     * in place, so hasPendingOrder remains true.
     */
    @Override
    public void sendTransaction(boolean restore) {
        Device lastDevice = new Device(RMS.getLastProxyServer(), RMS.getLastProxyPort());
        XPlayer crmPlayer = new XPlayer(lastDevice, false);
        String crm_link = Links.IAP_GetCRMUrl();
        if (crm_link == null || crm_link.equals("")) {
            crm_link = IAPLib.GetCRMUrl();
        }
        String parameters = new StringBuilder(String.valueOf(SUtils.getStringRS((int) R.string.k_getParamActionTransaction))).append("&").append(SUtils.getStringRS((int) R.string.k_getParamShop)).append("=").append(SUtils.getStringRS((int) R.string.k_GoogleBillingCRM)).append("&").append(SUtils.getStringRS((int) R.string.k_getParamToken)).append("=").append(CRMUtils.EncodeUrlRFC3986(Links.IAP_GetAccessToken())).append("&").append(SUtils.getStringRS((int) R.string.k_getParamFCId)).append("=").append(CRMUtils.EncodeUrlRFC3986(Links.IAP_GetClientId())).append("&").append(SUtils.getStringRS((int) R.string.k_getParamCId)).append("=").append(RMS.getSku()).append("&").append(SUtils.getStringRS((int) R.string.k_getParamRData)).append("=").append(RMS.getOrderID()).append("&").append(SUtils.getStringRS((int) R.string.k_getParamFederationDC)).append("=").append(Links.IAP_GetDatacenter() == null ? "" : Links.IAP_GetDatacenter()).append("&").append(SUtils.getStringRS((int) R.string.k_getParamFederationOffline)).append("=").append(Links.IAP_FederationIsInitialized() ? "0" : "1").append("&").append(SUtils.getStringRS((int) R.string.k_getParamFederationCredentials)).append("=").append(CRMUtils.EncodeUrlRFC3986(Links.IAP_GetUserCredential())).append("&").append(SUtils.getStringRS((int) R.string.k_getParamAnonCredentials)).append("=").append(CRMUtils.EncodeUrlRFC3986(IAPLib.getAnonymousCredential())).append("&").append(SUtils.getStringRS((int) R.string.k_getParamDeviceId)).append("=").append(Links.IAP_GetDeviceId()).append("&").append(SUtils.getStringRS((int) R.string.k_getParamRestore)).append("=").append(restore ? 1 : 0).append("&").append(SUtils.getStringRS((int) R.string.k_getParamGPToken)).append("=").append(CRMUtils.EncodeUrlRFC3986(RMS.getNotifyID())).append("&").append(SUtils.getStringRS((int) R.string.k_getParamAndroidDevice)).append("=").append(CRMUtils.EncodeUrlRFC3986(XPlayer.getDevice().getDevice())).append("&").append(SUtils.getStringRS((int) R.string.k_getParamAndroidModel)).append("=").append(CRMUtils.EncodeUrlRFC3986(XPlayer.getDevice().getModel())).toString();
        crmPlayer.setNonce(CRMUtils.NounceGenerator());
        crmPlayer.sendRequest(crm_link, parameters, 1);
        while (!crmPlayer.isRequestComplete(SUtils.getStringRS((int) R.string.k_getParamActionTransaction))) {
            try {
                Thread.sleep(50);
            } catch (Exception e) {
            }
        }
        if (crmPlayer.getResponseCode() == 0) {
            if (!CRMUtils.CheckMD5Hash(crmPlayer.getResponse(), crmPlayer.getResponseHash(), crmPlayer.getResponseNonce(), IAPLib.getIAPCRMKey())) {
                IAPLib.setResult(3);
                IAPLib.setError(-5);
                return;
            }
            IAPLib.setResult(7);
            // Must come before the RMS clears below, because sendEndTransaction reads the sku and
            // order id from RMS.
            sendEndTransaction();
            String toDB = "";
            try {
                // If the response has no transaction_id, toDB stays empty, and that empty id is
                // still written to slot 39.
                toDB = new JSONObject(crmPlayer.getResponse()).getString("transaction_id");
            } catch (JSONException e2) {
            }
            RMS.saveOrderID("");
            RMS.saveSku("");
            // Stores result 7 as text, since setResult(7) ran just above.
            RMS.savePendingTransactionResult("" + IAPLib.getResult());
            // slot 39 keeps the id of the last transaction
            RMS.rms_SaveInfo(toDB, 39);
            return;
        }
        IAPLib.setResult(3);
        IAPLib.setError(-1);
    }

    /**
     * Sends the end-transaction action with the stored sku and order id through the last stored
     * proxy, and neither waits for nor reads the response.
     */
    @Override
    public void sendEndTransaction() {
        String crm_link = Links.IAP_GetCRMUrl();
        if (crm_link == null || crm_link.equals("")) {
            crm_link = IAPLib.GetCRMUrl();
        }
        String parameters = new StringBuilder(String.valueOf(SUtils.getStringRS(R.string.k_getParamActionEndTransaction))).append("&").append(SUtils.getStringRS(R.string.k_getParamShop)).append("=").append(SUtils.getStringRS(R.string.k_GoogleBillingCRM)).append("&").append(SUtils.getStringRS(R.string.k_getParamToken)).append("=").append(CRMUtils.EncodeUrlRFC3986(Links.IAP_GetAccessToken())).append("&").append(SUtils.getStringRS(R.string.k_getParamFCId)).append("=").append(CRMUtils.EncodeUrlRFC3986(Links.IAP_GetClientId())).append("&").append(SUtils.getStringRS(R.string.k_getParamContent_Id)).append("=").append(RMS.getSku()).append("&").append(SUtils.getStringRS(R.string.k_getParamRData)).append("=").append(RMS.getOrderID()).append("&").append(SUtils.getStringRS(R.string.k_getParamFederationDC)).append("=").append(Links.IAP_GetDatacenter() == null ? "" : Links.IAP_GetDatacenter()).append("&").append(SUtils.getStringRS(R.string.k_getParamFederationOffline)).append("=").append(Links.IAP_FederationIsInitialized() ? "0" : "1").append("&").append(SUtils.getStringRS(R.string.k_getParamFederationCredentials)).append("=").append(CRMUtils.EncodeUrlRFC3986(Links.IAP_GetUserCredential())).append("&").append(SUtils.getStringRS(R.string.k_getParamDeviceId)).append("=").append(Links.IAP_GetDeviceId()).toString();
        XPlayer crmPlayer = new XPlayer(new Device(RMS.getLastProxyServer(), RMS.getLastProxyPort()), false);
        crmPlayer.setNonce(CRMUtils.NounceGenerator());
        crmPlayer.sendRequest(crm_link, parameters, 1);
    }

    /**
     * Does nothing when no order id is stored. Otherwise it sends a '|'-joined item-delivered
     * message carrying the URL-encoded order id, and FreemiumDeliveryCallback handles the reply.
     */
    @Override
    public void sendFreemiumDelivery() {
        String order = RMS.getOrderID();
        if (!TextUtils.isEmpty(order)) {
            IABRequestHandler rh = IABRequestHandler.getInstance();
            StringBuffer content = new StringBuffer();
            content.append(SUtils.getStringRS(R.string.k_getParamItemDelivered)).append("|").append(rh.encodeUrl(order)).append("|").append(SUtils.getStringRS(R.string.k_PortalIdAMP));
            IABRequestHandler.getInstance().sendRequest(SUtils.getStringRS(R.string.k_FreemiumDeliveryURL), content.toString(), new FreemiumDeliveryCallback(this));
        }
    }

    /**
     * Sets result 1, then sends a '|'-separated record to the last verify URL: content id, price,
     * money, unlock code, order id and notify id. '&' parameters follow, the headers come from
     * buildHeaders, and ConfirmDeliveryCallback receives the reply.
     */
    @Override
    public void confirmDelivery() {
        IAPLib.setResult(1);
        IABRequestHandler rh = IABRequestHandler.getInstance();
        StringBuffer content = new StringBuffer();
        content.append(SUtils.getStringRS((int) R.string.k_getParamContentPurchase));
        content.append("|");
        content.append(RMS.getLastContentID());
        content.append("|");
        content.append(rh.encodeUrl(RMS.getLastPrice()));
        content.append("|");
        content.append(rh.encodeUrl(RMS.getLastMoney()));
        content.append("|");
        content.append(IAPLib.getUnlockCode());
        content.append("|");
        String orderId = RMS.getOrderID();
        // An empty order id still keeps its field, so later positions do not shift, as in
        // "...|code||notify". The redeem flag below is then set to 1.
        if (TextUtils.isEmpty(orderId)) {
            content.append("");
            content.append("|");
        } else {
            content.append(rh.encodeUrl(orderId));
            content.append("|");
        }
        content.append(rh.encodeUrl(RMS.getNotifyID()));
        content.append("&");
        content.append(SUtils.getStringRS((int) R.string.k_getParamConfirmDelivery));
        // These system properties are appended only when set and non-empty.
        String injectedigp = System.getProperty("injectedigp");
        if (!TextUtils.isEmpty(injectedigp)) {
            content.append("&" + SUtils.getStringRS((int) R.string.k_getParamInjectedIGP) + "=" + injectedigp);
        }
        String injectedserialkey = System.getProperty("injectedserialkey");
        if (!TextUtils.isEmpty(injectedserialkey)) {
            content.append("&" + SUtils.getStringRS((int) R.string.k_getParamD) + "=" + injectedserialkey);
        }
        if (TextUtils.isEmpty(orderId)) {
            content.append("&" + SUtils.getStringRS((int) R.string.k_getRedeem) + "=1");
        }
        rh.sendRequest(RMS.getLastVerifyURL(), content.toString(), buildHeaders(), new ConfirmDeliveryCallback(this));
    }

    /**
     * Returns the headers as a JSON object string, or null if a put throws JSONException. Missing
     * values get defaults: GGI and client id become "0", and the datacenter becomes "". A
     * credential becomes "" when it is empty or is the literal "null:null". Get_HDIDFV_Update
     * picks the id headers: 0 sends only the IMEI header, 2 only HDIDFV, and any other value sends
     * both.
     */
    public String buildHeaders() {
        JSONObject headers = new JSONObject();
        String result = null;
        try {
            String ggi = SUtils.getJADProperty(SUtils.getStringRS((int) R.string.k_getJADGameGGI));
            headers.put(SUtils.getStringRS((int) R.string.k_headerGGI), ggi == null ? "0" : ggi);
            headers.put(SUtils.getStringRS((int) R.string.k_headerGameCode), IAPLib.getDemoCode());
            String credential = Links.IAP_GetUserCredential();
            headers.put(SUtils.getStringRS((int) R.string.k_headerCredential), TextUtils.isEmpty(credential) || credential.equalsIgnoreCase("null:null") ? "" : credential);
            String anonCredential = IAPLib.getAnonymousCredential();
            headers.put(SUtils.getStringRS((int) R.string.k_headerGLAnonCredentials), TextUtils.isEmpty(anonCredential) || anonCredential.equalsIgnoreCase("null:null") ? "" : anonCredential);
            String clientId = Links.IAP_GetClientId();
            headers.put(SUtils.getStringRS((int) R.string.k_headerFedClientID), TextUtils.isEmpty(clientId) ? "0" : clientId);
            String datacenter = Links.IAP_GetDatacenter();
            headers.put(SUtils.getStringRS((int) R.string.k_headerFederationDC), TextUtils.isEmpty(datacenter) ? "" : datacenter);
            if (IAPLib.Get_HDIDFV_Update() != 2) {
                headers.put(SUtils.getStringRS((int) R.string.k_headerIMEI), Device.getDeviceId());
            }
            if (IAPLib.Get_HDIDFV_Update() != 0) {
                headers.put(SUtils.getStringRS((int) R.string.k_headerHDIDFV), Device.getDeviceId("HDIDFV"));
            }
            headers.put(SUtils.getStringRS((int) R.string.k_headerUserAgent), Device.getUserAgent());
            headers.put(SUtils.getStringRS((int) R.string.k_headerBuildModel), Build.MODEL);
            headers.put(SUtils.getStringRS((int) R.string.k_headerAccept), SUtils.getStringRS((int) R.string.k_acceptheaderec13));
            headers.put(SUtils.getStringRS((int) R.string.k_headerSubno), Device.getLineNumber());
            result = headers.toString();
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * False for an item missing from the shop profile; otherwise true only when its enabled flag
     * is exactly "1".
     */
    public boolean isItemEnabled(String itemID) {
        ShopItem item = IAPLib.getShopProfile().findItem(itemID);
        return item != null && item.getEnabledFlag().equals("1");
    }

    /**
     * Passes every purchase straight to processPurchase.
     */
    public void processPurchaseResult(PurchaseData p, boolean lastItem) {
        processPurchase(p);
    }

    /**
     * Works like initHelper for restore. With setup done it queries inventory for restoreListener;
     * otherwise it builds a new helper whose RestoreSetupListener continues the flow. The
     * hkServiceRunning check comes first and sets result 3 when the flag is 1.
     */
    @Override
    public void initForRestore() {
        try {
            IAPLib.checkHKServices();
        } catch (Exception e) {
        }
        if (IAPLib.hkServiceRunning == 1) {
            IAPLib.setResult(3);
        } else if (setupDone) {
            helper.queryInventoryAsync(this.restoreListener);
        } else {
            String publicKey = IAPLib.getGoogleDevKey();
            if (publicKey == null || publicKey == "") {
                IAPLib.setResult(3);
                throw new RuntimeException("The public key is invalid.");
            }
            helper = new IabHelper((Activity) SUtils.getContext(), publicKey);
            helper.enableDebugLogging(true);
            helper.startSetup(new RestoreSetupListener(this));
        }
    }

    /**
     * Restore mode must be set before retryInit, which calls initHelper only in that mode. The
     * flow then goes through initHelper and inventoryListener, not through initForRestore.
     */
    @Override
    public void restoreBilling() {
        IAPLib.restoreMode = true;
        retryInit();
    }

    /**
     * Each listener holds this instance so its callbacks can reach processPurchase and the other
     * methods. Field initializers run before the constructor body, so these exist before any call.
     */
    IabHelper.OnQueryInventoryFinishedListener inventoryListener = new InventoryListener(this);
    IabHelper.OnPurchaseFinishedListener purchaseListener = new PurchaseListener(this);
    IabHelper.OnConsumeFinishedListener consumeListener = new ConsumeListener(this);
    IabHelper.OnQueryInventoryFinishedListener restoreListener = new RestoreInventoryListener(this);
}
