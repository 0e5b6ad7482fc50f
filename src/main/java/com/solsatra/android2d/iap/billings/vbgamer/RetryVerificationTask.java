/*
 * A Runnable that blocks its thread for wait milliseconds and then retries verifyPurchase on the
 * callback's billing. The field is static, so it is shared with RetryDeliveryTask and the
 * subclass, and changing it changes every retry delay.
 */
package com.solsatra.android2d.iap.billings.vbgamer;

class RetryVerificationTask implements Runnable {

	// Four waits of this length make the 60 s the verification callback allows.
	static long wait = 15000L;

	final VerificationCallback callback;

	RetryVerificationTask(VerificationCallback verificationCallback) {
		callback = verificationCallback;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(wait);
		} catch (InterruptedException e) {
		}
		// This runs after an interrupt as well; the interrupt only shortens the wait.
		callback.billing.verifyPurchase();
	}
}
