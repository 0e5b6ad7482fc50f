/*
 * Handles the response to the item-delivery request. A status of 1 under key "a5" ends the
 * handling; any other status starts a RetryDeliveryTask on a new thread.
 */
package com.solsatra.android2d.iap.billings.vbgamer;

import android.os.Bundle;

import com.solsatra.android2d.iap.utils.ResponseCallback;

class DeliveryCallback extends ResponseCallback {

	final VBGamerBilling billing;

	DeliveryCallback(VBGamerBilling vbGamerBilling) {
		super();
		billing = vbGamerBilling;
	}

	@Override
	public void onResult(Bundle bundle) {
		if (bundle.getInt("a5") == 1) {
			bundle.getString("a4");
		} else {
			bundle.getInt("a6");
			(new Thread(new RetryDeliveryTask(this))).start();
		}
	}

}
