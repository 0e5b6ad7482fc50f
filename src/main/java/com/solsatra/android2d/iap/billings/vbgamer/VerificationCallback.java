/*
 * Handles each verification poll response. When the body carries a transaction ID, it reads the
 * order details, stores them in RMS and sets result 7, which it also saves as the pending
 * transaction result. When the ID is missing, or the request fails while connectivity is
 * available, it retries on a new thread until the give-up check clears the stored IDs and sets
 * result 3 with error -5. Without connectivity it fails at once with error -1.
 */
package com.solsatra.android2d.iap.billings.vbgamer;

import android.os.Bundle;
import android.text.TextUtils;

import com.solsatra.android.ANMP.GloftANCN.R;
import com.solsatra.android2d.iap.IAPLib;
import com.solsatra.android2d.iap.utils.Device;
import com.solsatra.android2d.iap.utils.RMS;
import com.solsatra.android2d.iap.utils.ResponseCallback;
import com.solsatra.android2d.iap.utils.SUtils;

class VerificationCallback extends ResponseCallback {

	final VBGamerBilling billing;

	VerificationCallback(VBGamerBilling billing1) {
		billing = billing1;
	}

	@Override
	public void onResult(Bundle bundle) {
		if (bundle.getInt("a5") == 1) {
			String response = bundle.getString("a4");

			String key = SUtils
					.getStringRS(R.string.k_VBGamerTransactionId);
			String value = SUtils.getJSONValue(response, key);

			// Giving up needs at least 4 attempts and, when requestTime is set, at least 60000 ms
			// since start. For example, the 4th empty reply 30 s after start still retries, while
			// one at 61 s gives up.
			if (TextUtils.isEmpty(value)) {
				VBGamerBilling.retryCount++;
				if (VBGamerBilling.retryCount >= 4
						&& (billing.requestTime == -1 || System
								.currentTimeMillis()
								- billing.requestTime >= 60000)) {
					// Once the order ID, purchase ID and pending result are cleared, deliverItem,
					// hasWapPurchaseId and hasPendingTransaction no longer see this transaction.
					RMS.saveOrderID("");
					RMS.saveWAPPurchaseID("");
					RMS.savePendingTransactionResult("");
					IAPLib.setResult(3);
					IAPLib.setError(-5);
				} else {
					(new Thread(new RetryVerificationTask(this))).start();
				}
			}
			else{

				try {

				key = SUtils.getStringRS(R.string.k_VBGamerContentId);
				String contentId = SUtils.getJSONValue(response, key);

				key = SUtils.getStringRS(R.string.k_getParamPrice);
				String price = SUtils.getJSONValue(response, key);
				if (price != null) {
					// Comma decimal separators become dots; for example, "1,99" is saved as
					// "1.99".
					price = price.replace(',', '.');
				}

				key = SUtils.getStringRS(R.string.k_VBGamerOrderId);
				String orderId = SUtils.getJSONValue(response, key);

				key = SUtils.getStringRS(R.string.k_VBGamerAmount);
				String amount = SUtils.getJSONValue(response, key);

				key = SUtils.getStringRS(R.string.k_VBGamerFormattedPrice);
				String priceFormatted = SUtils.getJSONValue(response, key);

				key = SUtils.getStringRS(R.string.k_VBGamerUID);
				String uid = SUtils.getJSONValue(response, key);

				key = SUtils.getStringRS(R.string.k_VBGamerCurrencyISOCode);
				String currencyIso = SUtils.getJSONValue(response, key);

				// Only price is null-checked; every other value is saved as getJSONValue returned
				// it.
				RMS.rms_SaveInfo(value, 39);
				RMS.rms_SaveInfo(contentId, 23);
				RMS.saveLastPrice(price);
				RMS.saveOrderID(orderId);
				RMS.saveLastVirtualCurrency(amount);
				RMS.rms_SaveInfo(priceFormatted, 49);
				RMS.rms_SaveInfo(uid, 50);
				RMS.saveLastCurrency(currencyIso);
				// The result is saved as the string "7", which is the value hasPendingTransaction
				// looks for.
				IAPLib.setResult(7);
				String temp = (new StringBuilder()).append("").append(
						IAPLib.getResult()).toString();
				RMS.savePendingTransactionResult(temp);

				// An exception anywhere in this block is caught and ignored, which can leave the
				// RMS writes partly done and the result unchanged.
				bundle.clear();

			} catch (Exception exception2) {
			}
		}
		}

		else {
			bundle.getInt("a6");

			// A failed request while connectivity is available shares the retry count and time
			// window with empty replies, but it retries through RetryConnectivityTask.
			if (Device.hasConnectivity()) {
				VBGamerBilling.retryCount++;
				if (VBGamerBilling.retryCount >= 4
						&& (billing.requestTime == -1 || System
								.currentTimeMillis()
								- billing.requestTime >= 60000)) {
					RMS.saveOrderID("");
					RMS.saveWAPPurchaseID("");
					RMS.savePendingTransactionResult("");
					IAPLib.setResult(3);
					IAPLib.setError(-5);
				} else {
					(new Thread(new RetryConnectivityTask(this))).start();
				}
			} else {
				// Without connectivity it fails at once, without counting a retry or clearing the
				// stored IDs.
				IAPLib.setResult(3);
				IAPLib.setError(-1);
			}
		}
	}
}
