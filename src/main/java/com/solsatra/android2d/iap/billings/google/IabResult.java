/*
 * Wraps a billing response code with a message that always ends in "(response: N)". Success means
 * the code equals IabHelper.BILLING_RESPONSE_RESULT_OK, and every other code counts as failure,
 * including the helper's own codes.
 */
package com.solsatra.android2d.iap.billings.google;

public class IabResult {
	final int response;
	final String message;

	public IabResult(int response, String message) {
		this.response = response;
		// The code is appended once here, so new IabResult(7, "Owned") reads "Owned (response:
		// 7)", and toString only adds the "IabResult: " prefix.
		this.message = message + " (response: " + response + ")";
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message;
	}
}
