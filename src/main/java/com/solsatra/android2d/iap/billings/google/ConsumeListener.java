/*
 * IabHelper's consume reports here. Success sets result 7; any failure sets error -1 and then
 * result 3.
 */
package com.solsatra.android2d.iap.billings.google;

import com.solsatra.android2d.iap.IAPLib;

/** The delivered purchase is consumed at Play: then the purchase is done. */
class ConsumeListener implements IabHelper.OnConsumeFinishedListener {
	final GoogleBilling billing;

	ConsumeListener(GoogleBilling googleBilling) {
		billing = googleBilling;
	}

	@Override
	public void onConsumeFinished(PurchaseData purchase, IabResult result) {
		if (result.isSuccess()) {
			IAPLib.setResult(7);
			return;
		}
		// The error goes first, so it is already in place when result 3 is seen.
		IAPLib.setError(-1);
		IAPLib.setResult(3);
	}
}
