/*
 * startSetup binds the Play service and reports through its listener; the other calls use the
 * service field it fills, and dispose unbinds and clears it. A purchase answer arrives only when
 * the activity passes its onActivityResult to handleActivityResult with the same request code.
 * queryInventoryAsync and consumeAsync work on new threads and deliver through a main-looper
 * Handler. API version 3 and the inapp item type are used throughout.
 */
package com.solsatra.android2d.iap.billings.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.solsatra.android2d.iap.billings.google.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's In-app Billing v3 service: binds it, checks support, lists the owned
 * purchases, launches the purchase screen, checks each purchase's signature against the app's
 * public key, and consumes.
 */
public class IabHelper {
	/**
	 * Codes 0 to 3 are the Play service's own response codes. The negative codes are made here for
	 * local failures, so the two ranges never clash.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;

	static final String ITEM_TYPE_INAPP = "inapp";

	/**
	 * Off by default; logDebug prints only after enableDebugLogging(true).
	 */
	boolean debugLog = false;
	/**
	 * Set by dispose. A service connection that arrives afterwards is dropped, and so is an
	 * inventory result that finishes afterwards.
	 */
	boolean disposed = false;
	Context context;
	IInAppBillingService service;
	ServiceConnection serviceConn;
	/**
	 * The code of the last launched purchase; handleActivityResult ignores results that carry any
	 * other code.
	 */
	int requestCode;
	/**
	 * Held only between a launch and its result. handleActivityResult clears it before calling it,
	 * so each purchase is reported once.
	 */
	OnPurchaseFinishedListener purchaseListener;
	final String signatureBase64;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnQueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, PurchaseData info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(PurchaseData purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<PurchaseData> purchases, List<IabResult> results);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		// The binding is tied to the application context rather than to the context passed in.
		context = ctx.getApplicationContext();
		signatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		debugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		serviceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// A dropped connection clears service, so later calls take their null-service
				// paths.
				service = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// A connection that arrives after dispose leaves service unset and never calls the
				// listener.
				if (disposed) {
					return;
				}
				service = IInAppBillingService.Stub.asInterface(binder);
				// Starts as unavailable, so a null binder reports code 3 instead of success.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (service != null) {
						response = service.isBillingSupported(3, context.getPackageName(), ITEM_TYPE_INAPP);
					}
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Only code 0 counts as success. For example, a remote exception gives -1001 with
				// the text 'Billing v3 not supported.'
				boolean setupDone = response == BILLING_RESPONSE_RESULT_OK;
				logDebug("Setup finished: " + response);
				if (listener != null) {
					listener.onIabSetupFinished(new IabResult(response, setupDone ? "Setup successful." : "Billing v3 not supported."));
				}
			}
		};
		// The intent is pinned to the Play Store package, so only that package's service is bound.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// A false return means the service could not be bound. The listener then hears code 3 at
		// once, and onServiceConnected never runs.
		if (!context.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE)) {
			serviceConn = null;
			if (listener != null) {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			}
		}
	}

	public void dispose() {
		// Unbinds only if a bind was made and context is still set. A second dispose finds
		// serviceConn null and skips the unbind.
		if (serviceConn != null && context != null) {
			context.unbindService(serviceConn);
		}
		disposed = true;
		context = null;
		serviceConn = null;
		service = null;
		purchaseListener = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnPurchaseFinishedListener listener, String extraData) {
		IabResult result;
		try {
			// Runs on the caller's thread; extraData travels with the purchase as its developer
			// payload.
			Bundle buyIntentBundle = service.getBuyIntent(3, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				result = new IabResult(response, "Unable to buy item");
			} else {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// requestCode and the listener are stored only when the buy screen is about to
				// start, so a failed launch leaves an earlier pending purchase untouched.
				this.requestCode = requestCode;
				purchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (IntentSender.SendIntentException e) {
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
		// Every failed launch reaches the listener at once with no purchase. For example, a sku
		// that Play refuses gives Play's response code with 'Unable to buy item'.
		if (listener != null) {
			listener.onIabPurchaseFinished(result, null);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning false tells the caller that the result does not belong to this helper, so it
		// can handle it itself.
		if (requestCode != this.requestCode || purchaseListener == null) {
			return false;
		}
		OnPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		// A missing RESPONSE_CODE reads as 0, so then only the activity result code and the
		// returned data decide the outcome.
		int responseCode = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		// Worked cases: RESULT_OK with code 0 parses and verifies the purchase; RESULT_OK with
		// code 7 reports 7; RESULT_CANCELED gives -1005; any other result code gives -1006.
		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			PurchaseData purchase = null;
			try {
				// Missing data or a missing signature leaves purchase null, which reports -1002.
				if (purchaseData != null && dataSignature != null) {
					purchase = new PurchaseData(purchaseData);
				}
			} catch (JSONException e) {
			}
			if (purchase == null) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			} else if (!verifyPurchase(purchaseData, dataSignature)) {
				// A bad signature still passes the parsed purchase along with -1003, so the
				// listener must check the result code before using the purchase.
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
			} else {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			}
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		return true;
	}

	Inventory queryInventory() throws IabException {
		Inventory inv = new Inventory();
		// null asks for the first page; Play returns a continuation token while more owned items
		// remain.
		String continueToken = null;
		try {
			do {
				Bundle owned = service.getPurchases(3, context.getPackageName(), ITEM_TYPE_INAPP, continueToken);
				int response = owned.getInt("RESPONSE_CODE");
				if (response != BILLING_RESPONSE_RESULT_OK) {
					throw new IabException(response, "Error refreshing inventory (querying owned items).");
				}
				ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				for (int i = 0; i < purchaseDataList.size(); i++) {
					// The two lists are matched by index. An item whose signature fails is logged
					// and skipped, not thrown.
					if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
						PurchaseData purchase = new PurchaseData(purchaseDataList.get(i));
						// Keyed by sku, so a later entry for the same sku replaces an earlier one.
						inv.purchasesBySku.put(purchase.getSku(), purchase);
					} else {
						logDebug("Purchase signature verification failed, not adding: " + purchaseDataList.get(i));
					}
				}
				continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (!TextUtils.isEmpty(continueToken));
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		} catch (JSONException e) {
			throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		} catch (NullPointerException e) {
			throw new IabException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not connected.");
		}
		return inv;
	}

	public void queryInventoryAsync(final OnQueryInventoryFinishedListener listener) {
		// Made on the calling thread but bound to the main looper, so the listener always runs on
		// the main thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Starts as success. An IabException replaces it and leaves inv null, so on
				// failure the listener gets a null inventory.
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inv = null;
				try {
					inv = queryInventory();
				} catch (IabException ex) {
					result = ex.getResult();
				}
				final IabResult resultF = result;
				final Inventory invF = inv;
				// disposed is checked after the query, so a dispose that finishes before this
				// check drops the result.
				if (!disposed && listener != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onQueryInventoryFinished(resultF, invF);
						}
					});
				}
			}
		}).start();
	}

	void consume(PurchaseData purchase) throws IabException {
		// The purchase's notify id is the token Play consumes by. An empty one fails with -1007
		// before any service call.
		String token = purchase.getNotifyId();
		if (TextUtils.isEmpty(token)) {
			throw new IabException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
		}
		try {
			int response = service.consumePurchase(3, context.getPackageName(), token);
			// Any non-zero reply is thrown with that same code; for example, a reply of 8 gives an
			// IabException carrying 8.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				throw new IabException(response, "Error consuming sku " + purchase.getSku());
			}
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase.getSku());
		} catch (NullPointerException e) {
			throw new IabException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not connected.");
		}
	}

	public void consumeAsync(PurchaseData purchase, OnConsumeFinishedListener listener) {
		List<PurchaseData> purchases = new ArrayList<PurchaseData>();
		purchases.add(purchase);
		// The single purchase becomes a one-item list for ConsumeTask, which gets a main-looper
		// Handler just as queryInventoryAsync uses.
		new Thread(new ConsumeTask(this, purchases, listener, new Handler(Looper.getMainLooper()), null)).start();
	}

	/** The app's public key (base64 X.509) checks the SHA1withRSA signature Play made. */
	boolean verifyPurchase(String signedData, String signature) {
		try {
			// The key is rebuilt on every check. Any failure to decode, parse or verify, including
			// a null signature, returns false rather than throwing.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(signatureBase64)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signed bytes are the UTF-8 form of the purchase JSON exactly as Play sent it, so
			// the string must not be re-serialized before this check.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature));
		} catch (Exception e) {
			return false;
		}
	}

	/** ConsumeTask's end-of-work call: nothing here waits on it. */
	void flagEndAsync() {
	}

	void logDebug(String msg) {
		if (debugLog) {
			Log.d("IabHelper", msg);
		}
	}
}
