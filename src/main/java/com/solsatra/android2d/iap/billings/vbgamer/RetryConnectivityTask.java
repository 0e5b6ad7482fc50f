package com.solsatra.android2d.iap.billings.vbgamer;

class RetryConnectivityTask implements Runnable {

	final VerificationCallback callback;

	RetryConnectivityTask(VerificationCallback verificationCallback) {
		callback = verificationCallback;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(RetryVerificationTask.wait);
		} catch (InterruptedException e) {
		}
		callback.billing.verifyPurchase();
	}
}
