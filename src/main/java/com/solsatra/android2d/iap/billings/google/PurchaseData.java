/*
 * Holds one purchase in one of two forms. Parsed from Play's purchase JSON, it keeps the raw text
 * as the receipt. Rebuilt from sku, token and order id, it has a null payload and a null receipt.
 * getNotifyId returns the purchase token.
 */
package com.solsatra.android2d.iap.billings.google;

import org.json.JSONException;
import org.json.JSONObject;

/** One Play purchase, read from the purchase JSON Play sent (kept as the receipt). */
public class PurchaseData {
	String orderId;
	String sku;
	String payload;
	String token;
	String json;

	public PurchaseData(String jsonPurchaseInfo) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		json = jsonPurchaseInfo;
		// optString returns "" for an absent key, so missing fields come out as empty strings
		// rather than null.
		orderId = o.optString("orderId");
		sku = o.optString("productId");
		payload = o.optString("developerPayload");
		token = o.optString("purchaseToken");
	}

	/** The purchase kept in RMS while it is delivered: enough to consume it. */
	PurchaseData(String sku, String token, String orderId) {
		this.sku = sku;
		this.token = token;
		this.orderId = orderId;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	public String getPayload() {
		return payload;
	}

	public String getNotifyId() {
		return token;
	}

	public String getReceipt() {
		return json;
	}
}
