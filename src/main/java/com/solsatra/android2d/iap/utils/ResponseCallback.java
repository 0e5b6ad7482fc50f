/*
 * onResponse only forwards to onResult. Subclasses must implement onResult, and they may override
 * onResponse to run code before it or instead of it.
 */
package com.solsatra.android2d.iap.utils;

import android.os.Bundle;

/**
 * The answer of an IABRequestHandler request: a5 (1 = 200/201, 2 = other code, -1 = exception),
 * a6 the HTTP code, a4 the body or the exception message, a7 the response headers as JSON.
 */
public abstract class ResponseCallback {

	public abstract void onResult(Bundle result);

	public void onResponse(Bundle result) {
		onResult(result);
	}
}
