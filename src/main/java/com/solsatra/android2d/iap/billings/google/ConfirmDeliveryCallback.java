/*
 * Reads a5 as the success flag and a4 as the JSON body. On success it consumes through the shared
 * GoogleBilling.helper, rebuilding the purchase from RMS (sku, notify id as the token, order id),
 * and the billing's consumeListener then sets the final result.
 */
package com.solsatra.android2d.iap.billings.google;

import android.os.Bundle;

import com.solsatra.android2d.iap.IAPLib;
import com.solsatra.android2d.iap.utils.RMS;
import com.solsatra.android2d.iap.utils.ResponseCallback;
import com.solsatra.android2d.iap.utils.SUtils;

/**
 * The verify server confirmed the delivery: its transaction id goes to slot 39 and the purchase is
 * consumed at Play (a pending order confirmed before Play is bound stays owned there). A refusal or
 * no answer fails with -1, keeping the pending records.
 */
class ConfirmDeliveryCallback extends ResponseCallback {
	final GoogleBilling billing;

	ConfirmDeliveryCallback(GoogleBilling googleBilling) {
		billing = googleBilling;
	}

	@Override
	public void onResult(Bundle bundle) {
		if (bundle.getInt("a5") == 1) {
			String transactionId = SUtils.getJSONValue(bundle.getString("a4"), "transaction_id");
			// A missing transaction_id is stored as an empty string, so slot 39 is always
			// overwritten on success.
			RMS.rms_SaveInfo(transactionId == null ? "" : transactionId, 39);
			if (GoogleBilling.helper == null) {
				IAPLib.setResult(7);
				return;
			}
			GoogleBilling.helper.consumeAsync(new PurchaseData(RMS.getSku(), RMS.getNotifyID(), RMS.getOrderID()), billing.consumeListener);
			return;
		}
		// Error is set before result, so whatever reacts to result 3 already sees -1.
		IAPLib.setError(-1);
		IAPLib.setResult(3);
	}
}
