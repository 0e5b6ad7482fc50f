/*
 * onResult ignores every answer, success or failure, so a failed notice changes no result or
 * error.
 */
package com.solsatra.android2d.iap.billings.google;

import android.os.Bundle;

import com.solsatra.android2d.iap.utils.ResponseCallback;

/** The item-delivered notice is one-way: the answer changes nothing. */
class FreemiumDeliveryCallback extends ResponseCallback {
	final GoogleBilling billing;

	FreemiumDeliveryCallback(GoogleBilling googleBilling) {
		billing = googleBilling;
	}

	@Override
	public void onResult(Bundle bundle) {
	}
}
