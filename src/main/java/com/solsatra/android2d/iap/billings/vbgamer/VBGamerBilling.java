/*
 * Drives a VBGamer purchase as a chain of asynchronous requests. requestPurchaseId asks for a
 * purchase ID; PurchaseIdCallback passes it to openPaymentPage, which shows a web payment page.
 * verifyPurchase then polls for the transaction, VerificationCallback stores the order details and
 * a pending result, and deliverItem reports delivery for the stored order ID. The steps share
 * state through RMS storage, IAPLib's result and error codes, the static retryCount and
 * requestTime.
 */
package com.solsatra.android2d.iap.billings.vbgamer;

import android.app.Activity;
import android.text.TextUtils;

import com.solsatra.android.ANMP.GloftANCN.R;
import com.solsatra.android2d.iap.IAPLib;
import com.solsatra.android2d.iap.Links;
import com.solsatra.android2d.iap.billings.Billing;
import com.solsatra.android2d.iap.utils.Device;
import com.solsatra.android2d.iap.utils.IABRequestHandler;
import com.solsatra.android2d.iap.utils.RMS;
import com.solsatra.android2d.iap.utils.SUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VBGamerBilling extends Billing {
	/**
	 * Set by openPaymentPage and passed by PaymentPageThread to MyWebView; it stays null until a
	 * payment page has been opened.
	 */
	public static VBGamerBilling activeInstance = null;

	public VBGamerBilling() {
		setName("vbgamer");
	}

	/**
	 * Static, so every instance shares this count. VerificationCallback increments it on each
	 * empty or failed reply, and startVerification resets it to 0.
	 */
	static int retryCount = 0;

	/**
	 * Time in milliseconds when verification polling started. With -1, giving up depends on the
	 * retry count alone.
	 */
	public long requestTime = -1;

	// first call: get purchase_ID
	@Override
	public void requestPurchaseId(String sku) {
		// Result 1 is set before sending; PurchaseIdCallback replaces it with 3 when the request
		// fails.
		IAPLib.setResult(1);
		// Body: game = demo code, money = 26, country and operator from the shop profile, and d =
		// download code. The parameter names come from resources, and the values are appended
		// without URL encoding.
		IABRequestHandler
				.getInstance()
				.sendRequest(
						SUtils.getStringRS(R.string.k_VBGamerGetPurchaseIdUrl),
						(new StringBuffer())
								.append(
										SUtils
												.getStringRS(R.string.k_getParamGame))
								.append("=").append(IAPLib.getDemoCode())
								.append("&")
								.append(
										SUtils
												.getStringRS(R.string.k_getParamMoney))
								.append("=").append("26").append("&").append(
										SUtils
												.getStringRS(R.string.k_getParamVBGamerCountry))
								.append("=").append(
										IAPLib.getShopProfile().getCountry()).append(
										"&").append(
										SUtils
												.getStringRS(R.string.k_getParamVBGamerOperator))
								.append("=").append(
										IAPLib.getShopProfile().getOperator()).append(
										"&").append(
										SUtils
												.getStringRS(R.string.k_getParamD))
								.append("=").append(
										IAPLib.getDownloadCode()).toString(),
						buildHeaders(), new PurchaseIdCallback(this, sku));
	}

	// second call: open the payment page for the purchase_ID
	public void openPaymentPage(String skuText, String purchaseId,
			String testDevice) {
		// Any exception below is caught and the method returns without setting a result, so IAPLib
		// keeps its earlier result. This also covers SUtils.getContext not being an Activity.
		try {
			activeInstance = this;
			String url = SUtils.getStringRS(R.string.k_VBGamerUrl);
			String user = IAPLib.getAnonymousCredential();
			String serverCode = IAPLib.getShopProfile().getServerCode();
			// The user, server code, purchase ID, SKU and a resource key are joined with "_" (for
			// example "u_s_p_k_K"). The joined string is hashed with getMD5String and sent as the
			// security code.
			String security = (new StringBuilder()).append(user).append("_")
					.append(serverCode).append("_").append(purchaseId).append(
							"_").append(skuText).append("_").append(
							SUtils.getStringRS(R.string.k_VBGamerKey))
					.toString();
			String shaSecurityCode = SUtils.getMD5String(security);
			// The purchase ID goes into the URL as the transaction code and also into this header
			// map.
			HashMap headers = new HashMap();
			headers.put(SUtils
					.getStringRS(R.string.k_headerVBGamerPurchaseID),
					purchaseId);
			((Activity) SUtils.getContext())
					.runOnUiThread(new PaymentPageThread(this, url, user,
							serverCode, purchaseId, skuText, shaSecurityCode,
							testDevice, headers));
		} catch (Exception exception) {
			return;
		}
	}

	// third call: get purchaseResult
	@Override
	public void verifyPurchase() {
		// The body is empty; the headers from buildHeaders carry the stored WAP purchase ID.
		IAPLib.setResult(1);
		IABRequestHandler.getInstance().sendRequest(
				SUtils.getStringRS(R.string.k_verificationVBGamerBillingUrl),
				"", buildHeaders(), new VerificationCallback(this));
	}

	// fourth call: delivery events
	@Override
	public void deliverItem() {
		// Delivery runs only when an order ID has been stored, which VerificationCallback does on
		// success; without one, no request is sent.
		String strOrderID = RMS.getOrderID();
		if (TextUtils.isEmpty(strOrderID))
			return;
		IABRequestHandler requestHandler = IABRequestHandler.getInstance();
		StringBuffer params = new StringBuffer();
		// The parameters are separated by "|": the delivered marker, the URL-encoded order ID,
		// then the VBGamer portal ID. Unlike the other requests, this one is sent without headers.
		params.append(SUtils.getStringRS(R.string.k_getParamItemDelivered))
				.append("|").append(requestHandler.encodeUrl(strOrderID))
				.append("|").append(SUtils.getStringRS(R.string.k_PortalIdVBGamer));
		String url = SUtils.getStringRS(R.string.k_FreemiumDeliveryURL);
		String param = params.toString();
		IABRequestHandler.getInstance().sendRequest(url, param,
				new DeliveryCallback(this));
	}

	/**
	 * Builds the JSON header string sent with the purchase ID and verification requests. It
	 * returns null on a JSONException, because str is set only after every put succeeds.
	 */
	public String buildHeaders() {
		JSONObject jsonheaders = new JSONObject();
		String str = null;
		try {
			jsonheaders.put(
					SUtils.getStringRS(R.string.k_headerSubno),
					Device.getLineNumber());

			String glAcnum = Links.IAP_GetUserName();
			// Empty values fall back to "0" for the account number, GGI and client ID, and to ""
			// for the credentials and the datacenter, so these keys are always present.
			if (TextUtils.isEmpty(glAcnum))
				glAcnum = "0";

			jsonheaders.put(
					SUtils.getStringRS(R.string.k_headerGLAcnum),
					glAcnum);

			// Get_HDIDFV_Update selects the device ID headers: 0 sends only IMEI, 2 sends only
			// HDIDFV, and any other value sends both.
			if (IAPLib.Get_HDIDFV_Update() != 2) {
				jsonheaders.put(
						SUtils.getStringRS(R.string.k_headerIMEI),
						Device.getDeviceId());
			}

			String ggi = SUtils
					.getJADProperty(SUtils
							.getStringRS(R.string.k_getJADGameGGI));
			if (ggi == null) {
				ggi = "0";
			}
			
			jsonheaders.put(
					SUtils.getStringRS(R.string.k_headerGGI),
					ggi);
			
			if (IAPLib.Get_HDIDFV_Update() != 0) {
				jsonheaders.put(
						SUtils.getStringRS(R.string.k_headerHDIDFV),
						Device.getDeviceId("HDIDFV"));
			}
			
			jsonheaders.put(
					SUtils.getStringRS(R.string.k_headerGLDID),
					"0");

			String fedClientID = Links.IAP_GetClientId();
			if (TextUtils.isEmpty(fedClientID))
				fedClientID = "0";
			jsonheaders.put(
					SUtils.getStringRS(R.string.k_headerFedClientID),
					fedClientID);

			String credential = Links.IAP_GetUserCredential();
			// The literal "null:null" is treated like an empty credential and sent as "".
			if ((TextUtils.isEmpty(credential))	|| (credential.equalsIgnoreCase("null:null")))
				credential = "";
			jsonheaders.put(
					SUtils.getStringRS(R.string.k_headerCredential),
					credential);

			String anonym = IAPLib.getAnonymousCredential();
			if ((TextUtils.isEmpty(anonym))	|| (anonym.equalsIgnoreCase("null:null")))
				anonym = "";
			jsonheaders.put(
					SUtils
							.getStringRS(R.string.k_headerGLAnonCredentials),
					anonym);

			// This value has no fallback; whatever RMS returns is put as it is.
			jsonheaders
					.put(
							SUtils
									.getStringRS(R.string.k_headerVBGamerPurchaseID),
							RMS.getWAPPurchaseID());

			String datacenter = Links.IAP_GetDatacenter();
			if (TextUtils.isEmpty(datacenter))
				datacenter = "";

			jsonheaders.put(
					SUtils
							.getStringRS(R.string.k_headerFederationDC),
					datacenter);

			str = jsonheaders.toString();
		} catch (JSONException e) {

		}

		return str;
	}

	@Override
	public boolean hasPendingTransaction() {

		// Only a stored result of "7" counts. It is copied into IAPLib's result and then cleared
		// in RMS, so each stored result makes this return true at most once.
		String pendingTransResult = RMS.getPendingTransactionResult();
		boolean result = false;
		if (pendingTransResult != null && pendingTransResult.equals("7")) {
			IAPLib.setResult(SUtils.parseIntNumber(pendingTransResult));
			RMS.savePendingTransactionResult("");
			result = true;
		}
		return result;
	}

	@Override
	public boolean hasWapPurchaseId() {
		String purchaseId = RMS.getWAPPurchaseID();
		// True only when RMS holds a non-null, non-empty WAP purchase ID.
		if (purchaseId != null && !purchaseId.equals("")) {
			return true;
		}
		return false;
	}

	@Override
	public void startVerification(long start) {
		// Resets the shared retry count and sets the start time before the first request, so the
		// give-up check counts from zero and measures elapsed time from start.
		requestTime = start;
		retryCount = 0;
		verifyPurchase();
	}
}
