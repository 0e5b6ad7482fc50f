/*
 * Receives the result of the purchase flow that InventoryListener launches. A success hands the
 * purchase to processPurchaseResult and sets no result here.
 */
package com.solsatra.android2d.iap.billings.google;

import com.solsatra.android2d.iap.IAPLib;
import com.solsatra.android2d.iap.IAP_CallBack;

class PurchaseListener implements IabHelper.OnPurchaseFinishedListener {
	final GoogleBilling billing;

	PurchaseListener(GoogleBilling googleBilling) {
		billing = googleBilling;
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, PurchaseData info) {
		if (result.isSuccess()) {
			billing.processPurchaseResult(info, true);
			return;
		}
		// The helper's own cancel code and Play's user-cancel code both set error -100 and fire
		// the cancel callback. Every failure, cancelled or not, then sets result 3.
		if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED || result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED) {
			IAPLib.setError(-100);
			IAP_CallBack.IAP_OnPurchaseRequestCancelCallback();
		}
		IAPLib.setResult(3);
	}
}
