/*
 * Wraps an IabResult so that queryInventory and consume can throw errors. The exception message is
 * the result's message, and getResult gives back the code.
 */
package com.solsatra.android2d.iap.billings.google;

public class IabException extends Exception {
	final IabResult result;

	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}

	public IabException(IabResult result) {
		super(result.getMessage());
		this.result = result;
	}

	public IabResult getResult() {
		return result;
	}
}
