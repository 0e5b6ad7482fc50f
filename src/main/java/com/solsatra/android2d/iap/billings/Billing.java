/*
 * The values table is filled from the feed through setValue and read by the getters; a key that
 * was never set reads as null. The flow methods chain into the hooks: confirmPurchase leads to
 * sendTransaction or confirmDelivery, and in the base type both end in verifyPurchase. A subclass
 * therefore changes an outcome by overriding hooks, not the flow methods.
 */
package com.solsatra.android2d.iap.billings;

import com.solsatra.android2d.iap.Constants;
import com.solsatra.android2d.iap.IAPLib;
import com.solsatra.android2d.iap.utils.RMS;
import com.solsatra.android2d.iap.utils.SUtils;
import com.solsatra.android2d.iap.utils.ShopItem;

import java.util.Hashtable;

/**
 * A billing profile: the feed's values for one item's billing, and the purchase flow. The flow
 * members run through the hooks GoogleBilling and VBGamerBilling override; a billing type with no
 * purchase service in the tree (SMS, HTTP, credit card, WAP) keeps the base hooks and ends a
 * purchase or a confirmation as failed (result 3).
 */
public class Billing implements Constants {
	private String name = "";
	/**
	 * Hashtable rejects null values, so setValue turns a null value into a removal and put never
	 * receives null.
	 */
	private final Hashtable<String, String> values = new Hashtable<String, String>();

	public Billing() {
	}

	protected void setName(String name) {
		this.name = name;
	}

	public String getBillingType() {
		return name;
	}

	/** A value from the feed (null removes it). */
	public void setValue(String key, String value) {
		if (value == null)
			values.remove(key);
		else
			values.put(key, value);
	}

	public String getUserId() {
		return RMS.getUserID();
	}

	public String getFormattedPrice() {
		return values.get("formatted_price");
	}

	public String getPackageId() {
		return values.get("package_id");
	}

	public int getSpecialFlow() {
		return SUtils.parseIntNumber(values.get("special_flow"));
	}

	public String getSupportNumber() {
		return values.get("support_number");
	}

	public String getTermsAndConditions() {
		return values.get("tnc");
	}

	public String getPreFormation() {
		return values.get("pre_formation");
	}

	public String getPrice() {
		return values.get("price");
	}

	public String getCurrency() {
		return values.get("currency");
	}

	public String getConfirmationText() {
		return values.get("confirmation_text");
	}

	public String getWaitingText() {
		return values.get("waiting_text");
	}

	public String getResultText() {
		return values.get("result_text");
	}

	public String getSpecialFlowText() {
		return values.get("special_flow_text");
	}

	public String getProfileId() {
		return values.get("profile_id");
	}

	public String getMoney() {
		return values.get("money");
	}

	public String getVerifyUrl() {
		return values.get("verify_url");
	}

	public String getContentId() {
		return values.get("content_id");
	}

	public String getProxyServer() {
		return values.get("proxy_server");
	}

	public String getProxyPort() {
		return values.get("proxy_port");
	}

	public String getBillingResultUrl() {
		return values.get("billing_result_url");
	}

	// ---- purchase flow ----

	/** Starts the purchase of the item whose key is given; the base type has no purchase service. */
	public void startPurchase(String key) {
		IAPLib.setResult(3);
	}

	/** Whether the last purchase is being redeemed. */
	public boolean getRedeemStatus() {
		return RMS.isRedeemUnlocked();
	}

	/** Confirms the last purchase with its server (CRM transaction, else delivery confirmation). */
	public void confirmPurchase(boolean redeem) {
		// Traced through the base type: with redeem false and needsVerification false (no pending
		// order and no WAP id), result 3 is set at once. With redeem true and CRM off, it goes
		// confirmDelivery, then verifyPurchase, and ends in result 3.
		if (!redeem && !needsVerification()) {
			IAPLib.setResult(3);
			return;
		}
		if (IAPLib.crmEnabled)
			sendTransaction(IAPLib.restoreMode);
		else
			confirmDelivery();
	}

	/** True when a verified result was kept for the last purchase (it is reported then). */
	public boolean isVerified() {
		// The base hasPendingTransaction is false, so in the base type nothing counts as verified.
		return hasPendingTransaction();
	}

	/** A purchase was made (order or purchase id kept) and is not confirmed yet. */
	public boolean needsVerification() {
		return hasPendingOrder() || hasWapPurchaseId();
	}

	public void verifyPendingPurchase() {
		confirmDelivery();
	}

	/** After result 7: tells the delivery server the item was delivered. */
	public void sendDeliveryConfirmation() {
		// The freemium notice is sent before the item is delivered.
		sendFreemiumDelivery();
		deliverItem();
	}

	/** After the first feed load: a kept, unconfirmed order is confirmed. */
	public void checkPendingPurchases() {
		// The base hasPendingOrder is false, so the base type never confirms anything here.
		if (hasPendingOrder())
			verifyPendingPurchase();
	}

	/** The store reports new purchases: they are looked up and processed. */
	public void onPurchasesUpdated() {
		restoreBilling();
	}

	public void prepareRequest(String sku) {
		requestPurchaseId(sku);
	}

	/** The purchase SMS went out at timeMs: verification starts. */
	public void recordSent(long timeMs) {
		// The sent flag is set before verification starts, so it is already true even if
		// verification fails at once.
		IAPLib.setSMSSent(true);
		startVerification(timeMs);
	}

	// ---- hooks ----

	public boolean canRestore() {
		// Restore is off unless a subclass overrides this.
		return false;
	}

	public boolean hasPendingOrder() {
		return false;
	}

	/** CRM pre-transaction; 0 lets the purchase go on. */
	public int sendPreTransaction(ShopItem item) {
		return 0;
	}

	public void sendTransaction(boolean restore) {
		// Without a CRM override, a transaction is just a delivery confirmation.
		confirmDelivery();
	}

	public void sendEndTransaction() {
	}

	public void sendFreemiumDelivery() {
	}

	public void confirmDelivery() {
		verifyPurchase();
	}

	public void initForRestore() {
	}

	public void restoreBilling() {
	}

	public void requestPurchaseId(String sku) {
		IAPLib.setResult(3);
	}

	public void verifyPurchase() {
		IAPLib.setResult(3);
	}

	public void deliverItem() {
	}

	public boolean hasPendingTransaction() {
		return false;
	}

	public boolean hasWapPurchaseId() {
		return false;
	}

	public void startVerification(long start) {
		verifyPurchase();
	}
}
