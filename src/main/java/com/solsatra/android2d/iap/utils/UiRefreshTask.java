package com.solsatra.android2d.iap.utils;

import com.solsatra.android2d.iap.IAPLib;

class UiRefreshTask implements Runnable
{
	final MyWebView owner;

	UiRefreshTask(MyWebView webView)
	{
		owner = webView;
	}

	// A finished page is a result page when its URL carries the purchase id and transaction id
	// (paid on the page: verify now) or an error (failed); any other page stays open.
	@Override
	public void run()
	{
		String url = owner.webView.getUrl();
		if (url == null)
			return;
		if (url.contains("&id=") && url.contains("&trxid=") && url.contains("&v="))
		{
			RMS.saveWAPPurchaseID(owner.getIdFromUrl());
			RMS.rms_SaveInfo(owner.getTrxIdFromUrl(), 39);
			MyWebView.billing.recordSent(System.currentTimeMillis());
			owner.closeWebView();
		}
		else if (url.contains("&error=") && url.contains("&message=") && owner.getErrorFromUrl().length() > 0)
		{
			IAPLib.setResult(3);
			IAPLib.setError(-1);
			owner.closeWebView();
		}
	}
}
