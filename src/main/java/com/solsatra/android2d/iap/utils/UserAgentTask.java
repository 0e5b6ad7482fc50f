package com.solsatra.android2d.iap.utils;

import android.webkit.WebView;

/**
 * On the UI thread: a WebView whose settings give the device's user agent.
 */
class UserAgentTask implements Runnable {
	UserAgentTask() {
	}

	public void run() {
		try {
			Device.webView = new WebView(SUtils.getContext());
			Device.userAgent = Device.webView.getSettings().getUserAgentString();
		} catch (Exception e) {
			Device.userAgent = "GL_EMU_001";
		}
	}
}
