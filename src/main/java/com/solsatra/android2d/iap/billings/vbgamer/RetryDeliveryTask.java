/*
 * A Runnable for a worker thread that sleeps RetryVerificationTask.wait milliseconds (15000 unless
 * changed) and then calls deliverItem on the callback's billing. An interrupt only cuts the wait
 * short.
 */
package com.solsatra.android2d.iap.billings.vbgamer;

class RetryDeliveryTask implements Runnable {

	final DeliveryCallback callback;

	RetryDeliveryTask(DeliveryCallback deliveryCallback) {
		callback = deliveryCallback;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(RetryVerificationTask.wait);
		} catch (InterruptedException e) {
		}
		callback.billing.deliverItem();
	}
}
