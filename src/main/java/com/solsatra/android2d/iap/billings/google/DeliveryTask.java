/*
 * In the CRM branch the purchase is captured from RMS before sendTransaction runs. The consume
 * follows only if the result is 7 once sendTransaction returns.
 */
package com.solsatra.android2d.iap.billings.google;

import com.solsatra.android2d.iap.IAPLib;
import com.solsatra.android2d.iap.utils.RMS;

/** Delivers the stored purchase: through CRM (then consumes it), or through the verify URL. */
class DeliveryTask implements Runnable {
	final GoogleBilling billing;

	DeliveryTask(GoogleBilling googleBilling) {
		billing = googleBilling;
	}

	@Override
	public void run() {
		if (IAPLib.crmEnabled) {
			PurchaseData purchase = new PurchaseData(RMS.getSku(), RMS.getNotifyID(), RMS.getOrderID());
			billing.sendTransaction(IAPLib.restoreMode);
			// This relies on sendTransaction setting its result before it returns. A result set
			// later leaves the purchase unconsumed here.
			if (IAPLib.getResult() == 7 && GoogleBilling.helper != null) {
				// With a null listener the consume outcome is not reported, and the result stays
				// 7.
				GoogleBilling.helper.consumeAsync(purchase, null);
			}
			return;
		}
		billing.confirmDelivery();
	}
}
