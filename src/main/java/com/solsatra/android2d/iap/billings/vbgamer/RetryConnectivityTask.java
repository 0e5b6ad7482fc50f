/*
 * Inherits run unchanged: one sleep of the shared RetryVerificationTask.wait, then verifyPurchase
 * on the callback's billing.
 */
package com.solsatra.android2d.iap.billings.vbgamer;

// After a failed verification request: the same wait and retry as RetryVerificationTask.
class RetryConnectivityTask extends RetryVerificationTask {

	RetryConnectivityTask(VerificationCallback verificationCallback) {
		super(verificationCallback);
	}
}
