/*
 * Setup step of a restore. On failure it sets result 3 and still fires the restore-list callback
 * so the caller is answered. On success it sets the shared GoogleBilling.setupDone and queries the
 * inventory into billing.restoreListener.
 */
package com.solsatra.android2d.iap.billings.google;

import com.solsatra.android2d.iap.IAPLib;

class RestoreSetupListener implements IabHelper.OnIabSetupFinishedListener {
	final GoogleBilling billing;

	RestoreSetupListener(GoogleBilling googleBilling) {
		billing = googleBilling;
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
		if (result.isFailure()) {
			IAPLib.setResult(3);
			IAPLib.GetListItemsRestoreCB();
			return;
		}
		GoogleBilling.setupDone = true;
		GoogleBilling.helper.queryInventoryAsync(billing.restoreListener);
	}
}
