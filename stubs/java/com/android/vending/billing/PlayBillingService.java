package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the Google Play Store app's in-app billing service and its purchase screen. It
 * answers "not purchased" and refuses every purchase, unless a test's own call sets it to paid
 * with the test's own signing key; paid purchases are signed (SHA1withRSA) with that key.
 */
public class PlayBillingService extends IInAppBillingService.Stub
  {
    public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String ACTION_PURCHASES_UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";

    private final Context context;
    private PrivateKey paidKey;
    private int orders;
    private String buySku, buyPayload, buyPackage;
    private final Map<String, String[]> owned = new LinkedHashMap<>();   // sku -> data, signature, token
    private final Map<String, String> issued = new LinkedHashMap<>();    // order id -> token

    public PlayBillingService(Context context)
      {
        this.context = context;
      }

    /** A test's own call: purchases are paid and signed with this key (null: unpaid again). */
    public synchronized void setPaid(PrivateKey key)
      {
        paidKey = key;
      }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type)
      {
        return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
      }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
      {
        Bundle bundle = new Bundle();
        if (owned.containsKey(sku))
          {
            bundle.putInt("RESPONSE_CODE", 7);
            return bundle;
          }
        buySku = sku;
        buyPayload = developerPayload;
        buyPackage = packageName;
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
      }

    /** The purchase screen's answer to the last buy intent: fills result, returns the result code. */
    public synchronized int purchaseScreen(Intent result)
      {
        if (buySku == null || paidKey == null)
          {
            buySku = null;
            result.putExtra("RESPONSE_CODE", 1);
            return Activity.RESULT_CANCELED;
          }
        String[] purchase = purchase(buyPackage, buySku, buyPayload);
        buySku = null;
        result.putExtra("RESPONSE_CODE", 0);
        result.putExtra("INAPP_PURCHASE_DATA", purchase[0]);
        result.putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
        return Activity.RESULT_OK;
      }

    /** A purchase completed outside the app (paid only): the item is owned. */
    public synchronized void grant(String sku, String developerPayload)
      {
        if (paidKey != null)
            purchase(context.getPackageName(), sku, developerPayload);
      }

    /** Play tells apps that their purchases changed. */
    public void sendPurchasesUpdated()
      {
        context.sendBroadcast(new Intent(ACTION_PURCHASES_UPDATED));
      }

    public synchronized boolean owns(String sku)
      {
        return owned.containsKey(sku);
      }

    private String[] purchase(String packageName, String sku, String payload)
      {
        try
          {
            String orderId = "GPA.0000-" + (++orders);
            String token = "token-" + sku + "-" + orders;
            JSONObject data = new JSONObject().put("orderId", orderId).put("packageName", packageName).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", payload == null ? "" : payload).put("purchaseToken", token);
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(paidKey);
            signer.update(data.toString().getBytes("UTF-8"));
            String[] purchase = { data.toString(), Base64.getEncoder().encodeToString(signer.sign()), token };
            owned.put(sku, purchase);
            issued.put(orderId, token);
            return purchase;
          }
        catch (Exception e)
          {
            throw new IllegalStateException(e);
          }
      }

    /** Google's side of a server verification: this order was paid with this token. */
    public synchronized boolean isPaidOrder(String orderId, String token)
      {
        return orderId != null && token != null && token.equals(issued.get(orderId));
      }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
      {
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (Map.Entry<String, String[]> entry : owned.entrySet())
          {
            skus.add(entry.getKey());
            data.add(entry.getValue()[0]);
            signatures.add(entry.getValue()[1]);
          }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        bundle.putString("INAPP_CONTINUATION_TOKEN", null);
        return bundle;
      }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
      {
        for (Map.Entry<String, String[]> entry : owned.entrySet())
            if (entry.getValue()[2].equals(purchaseToken))
              {
                owned.remove(entry.getKey());
                return 0;
              }
        return 8;
      }
  }
