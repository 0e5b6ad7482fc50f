/*
 * X509TrustManager signals a rejected chain by throwing CertificateException. Both check methods
 * here return without throwing, so no client or server chain is rejected, and getAcceptedIssuers
 * reports an empty array.
 */
package com.solsatra.android2d.iap.utils;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * The trust manager HTTP installs for its HTTPS exchanges: it accepts the server's chain.
 */
public class HttpsTrustManager implements X509TrustManager {
	final HTTP http;

	public HttpsTrustManager(HTTP http) {
		this.http = http;
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
