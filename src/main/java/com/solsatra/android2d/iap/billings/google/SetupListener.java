/*
 * Setup step of a purchase. A failure sets result 3 and stops. A success sets
 * GoogleBilling.setupDone and starts the inventory query answered by billing.inventoryListener.
 */
package com.solsatra.android2d.iap.billings.google;

import com.solsatra.android2d.iap.IAPLib;

class SetupListener implements IabHelper.OnIabSetupFinishedListener {
	final GoogleBilling billing;

	SetupListener(GoogleBilling googleBilling) {
		billing = googleBilling;
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
		if (result.isFailure()) {
			IAPLib.setResult(3);
			return;
		}
		GoogleBilling.setupDone = true;
		GoogleBilling.helper.queryInventoryAsync(billing.inventoryListener);
	}
}
