/*
 * A plain holder of proxy settings. It starts disabled, with a null host and port 0, until the
 * setters are called. The getters return exactly what was set, with no check on the host or the
 * port range.
 */
package com.solsatra.android2d.iap.utils;

/**
 * The carrier proxy HTTP uses on 3G.
 */
public class DeviceSettings {
	private boolean enabled = false;
	private String host = null;
	private int port = 0;

	public DeviceSettings() {
	}

	public boolean isProxyEnabled() {
		return enabled;
	}

	public String getProxyHost() {
		return host;
	}

	public int getProxyPort() {
		return port;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setProxyHost(String host) {
		this.host = host;
	}

	public void setProxyPort(int port) {
		this.port = port;
	}
}
