package com.solsatra.android2d.iap.utils;

import com.solsatra.android2d.iap.IAPLib;


/**
 * One request at a time over HTTP: sends it, then keeps its state (complete, status, response,
 * hash) for the caller that polls. Status 0 is success; a failure carries the HTTP code HTTP
 * reports (304, 403, 429), -2 when the server cannot be reached, else -100.
 */
public class XPlayer {
	public static boolean billingActive = false;
	public static String responseFormat = "";
	private static Device device;

	public long lastActivityTime = 0L;
	private final HTTP http;
	private boolean started = false;
	private String requestData = null;
	private String nonce = null;
	private String appHash = null;
	private int errorCode = 0;
	private String response = null;
	private int command = 0;
	private static final int CMD_HK = 1;
	private static final int CMD_MANAGED = 2;
	private static final int CMD_LIMIT = 3;
	/** The command name a limit validation body starts with, before its "|" fields. */
	static final String LIMIT_VALIDATION_COMMAND = "limitValidation";

	public XPlayer(Device d, boolean bodyPrefix) {
		this(d, bodyPrefix, "");
	}

	public XPlayer(Device d, boolean bodyPrefix, String compression) {
		device = d;
		http = new HTTP(this, bodyPrefix, compression);
	}

	public static Device getDevice() {
		return device;
	}

	public static DeviceSettings getCarrier() {
		return device.getSettings();
	}

	public void setNonce(String n) {
		nonce = n;
	}

	public String getNonce() {
		return nonce;
	}

	public String getRequestNonce() {
		return nonce;
	}

	public void sendRequest(String url) {
		sendRequest(url, "", 0);
	}

	public void sendRequest(String url, String params, int method) {
		command = 0;
		send(url, params, method);
	}

	private void send(String url, String params, int method) {
		requestData = params;
		errorCode = 0;
		response = null;
		appHash = null;
		lastActivityTime = System.currentTimeMillis();
		http.setMethod(method);
		started = true;
		http.send(url, params);
	}

	public boolean isCompleted() {
		return started && !http.isBusy();
	}

	public boolean isRequestComplete(String actionTag) {
		return isCompleted() && requestData != null && requestData.startsWith(actionTag);
	}

	public int getStatus() {
		if (!http.failed)
			return 0;
		return errorCode != 0 ? errorCode : -100;
	}

	public int getResponseCode() {
		return getStatus();
	}

	public String getResponse() {
		return response;
	}

	public String getResponseBody() {
		return response;
	}

	public String getResponseHash() {
		return appHash;
	}

	public String getResponseNonce() {
		return nonce;
	}

	public String getResponseValue(String jsonKey) {
		return SUtils.getJSONValue(response, jsonKey);
	}

	public void requestHKServices(String url) {
		command = CMD_HK;
		send(url, "", 0);
	}

	public boolean isHKServicesDone() {
		return command == CMD_HK && isCompleted();
	}

	public void requestManagedContents(String url) {
		command = CMD_MANAGED;
		send(url, "", 0);
	}

	public boolean isManagedContentsDone() {
		return command == CMD_MANAGED && isCompleted();
	}

	public void requestLimitValidation(String url, String pipeBody) {
		command = CMD_LIMIT;
		send(url, LIMIT_VALIDATION_COMMAND + pipeBody, 1);
	}

	public boolean isLimitValidationDone() {
		return command == CMD_LIMIT && isCompleted();
	}

	public void setAppHash(String hash) {
		appHash = hash;
	}

	public void setErrorCode(int code) {
		errorCode = code;
	}

	/** Keeps the body; the HK list (one SHA-256 value a line) goes into IAPLib.hkServices. */
	public void handleResponse(String body) {
		response = body;
		if (command == CMD_HK && body != null) {
			for (String line : body.split("\\s+")) {
				if (line.length() > 0 && !IAPLib.hkServices.contains(line))
					IAPLib.hkServices.add(line);
			}
		}
	}
}
