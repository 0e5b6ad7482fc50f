/*
 * Builds the payment page GET URL from the values given at construction and opens it in MyWebView
 * with the given header map. Although it extends Thread, VBGamerBilling hands it to runOnUiThread,
 * so run executes on the UI thread.
 */
package com.solsatra.android2d.iap.billings.vbgamer;

import com.solsatra.android.ANMP.GloftANCN.R;
import com.solsatra.android2d.iap.utils.CRMUtils;
import com.solsatra.android2d.iap.utils.MyWebView;
import com.solsatra.android2d.iap.utils.SUtils;

import java.util.HashMap;

class PaymentPageThread extends Thread {

	final VBGamerBilling billing;
	final String url;
	final String userName;
	final String serverCode;
	final String transCode;
	final String itemType;
	final String securityCode;
	final String testDevice;
	final HashMap headers;

	PaymentPageThread(VBGamerBilling billing, String url, String userName,
			String serverCode, String transCode, String itemType, String securityCode,
			String testDevice, HashMap headers) {
		this.billing = billing;
		this.url = url;
		this.userName = userName;
		this.serverCode = serverCode;
		this.transCode = transCode;
		this.itemType = itemType;
		this.securityCode = securityCode;
		this.testDevice = testDevice;
		this.headers = headers;
	}

	@Override
	public void run() {

		// Query string: url, "?", then user name, server code, transaction code, item type and
		// security code as name=value pairs joined by "&". Parameter names come from string
		// resources, and only the user name is RFC 3986 encoded. When testDevice is "1", "&<test
		// device name>=1" is appended; with null or any other value nothing is added.
		String sep = "&";
		String getParams = (new StringBuilder())
				.append(
						url
								+ "?"
								+ SUtils.getStringRS(R.string.k_getParamVBGamerUserName)
								+ "=").append(CRMUtils.EncodeUrlRFC3986(userName)).append(
						sep).append(
						SUtils.getStringRS(R.string.k_getParamVBGamerServerCode))
				.append("=").append(serverCode).append(sep).append(
						SUtils.getStringRS(R.string.k_getParamVBGamerTransCode)).append(
						"=").append(transCode).append(sep).append(
						SUtils.getStringRS(R.string.k_getParamVBGamerItemType))
				.append("=").append(itemType).append(sep).append(
						SUtils.getStringRS(R.string.k_getParamVBGamerSecurityCode))
				.append("=").append(securityCode).append(
						testDevice != null && testDevice.equals("1") ? sep
								+ SUtils.getStringRS(R.string.k_VBGamerTestDevice) + "="
								+ testDevice : "").toString();
		// The page opens against the static activeInstance rather than the billing field;
		// openPaymentPage sets activeInstance to the same object before posting this thread.
		MyWebView.startWebView(VBGamerBilling.activeInstance, getParams, headers);
	}
}
