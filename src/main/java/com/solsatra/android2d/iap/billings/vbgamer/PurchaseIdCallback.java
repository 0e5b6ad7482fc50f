/*
 * Handles the purchase ID response. On success it reads the purchase ID from the JSON body and
 * passes it to openPaymentPage with the SKU captured at construction. When the ID is absent or the
 * request fails, it sets result 3 with error -1.
 */
package com.solsatra.android2d.iap.billings.vbgamer;

import android.os.Bundle;

import com.solsatra.android.ANMP.GloftANCN.R;
import com.solsatra.android2d.iap.IAPLib;
import com.solsatra.android2d.iap.utils.ResponseCallback;
import com.solsatra.android2d.iap.utils.SUtils;

class PurchaseIdCallback extends ResponseCallback {
	final VBGamerBilling billing;
	final String sku;

	PurchaseIdCallback(VBGamerBilling vbGamerBilling, String s) {
		billing = vbGamerBilling;
		sku = s;
	}

	@Override
	public void onResult(Bundle bundle) {
		// A value of 1 under "a5" marks a successful request, and the response body is read from
		// "a4".
		if (bundle.getInt("a5") == 1) {
			String response = bundle.getString("a4");
			String key = SUtils
					.getStringRS(R.string.k_getParamPurchase_Id);
			String value = SUtils.getJSONValue(response, key);
			if (value == null) {
				IAPLib.setResult(3);
				IAPLib.setError(-1);
			} else {
				// testDevice is passed as null, so on this path the payment URL never carries the
				// test device parameter.
				billing.openPaymentPage(sku, value, null);
			}
		} else {
			bundle.getInt("a6");
			IAPLib.setResult(3);
			IAPLib.setError(-1);
		}
	}
}
