/*
 * Activity that shows a payment web page and, for one billing type, turns "sms:" links into a text
 * message sent from the device. startWebView puts the billing, URL and extra headers in static
 * fields and launches the activity, and onCreate loads them into a WebView. The WebView's client
 * shows a spinner while pages load, reports load failures through IAPLib and intercepts sms links.
 * On newer Android, sending waits for the SEND_SMS permission. After sending, the activity saves
 * the purchase id, records the send time on the billing and closes. The back key steps back
 * through history, or cancels the purchase when there is none.
 */
package com.solsatra.android2d.iap.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solsatra.android.ANMP.GloftANCN.R;
import com.solsatra.android2d.iap.IAPLib;
import com.solsatra.android2d.iap.IAP_CallBack;
import com.solsatra.android2d.iap.billings.Billing;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public class MyWebView extends Activity
{
	/**
	 * These statics are filled by startWebView before launch, so the activity only works when
	 * started through it.
	 */
	static Billing		billing			= null;

	/**
	 * Passed to loadUrl as extra HTTP headers, and sendSms also reads the purchase ID from it.
	 */
	static HashMap<String, String>	pendingParams	= new HashMap<String, String>();
	private static String		pendingUrl		= null;
	WebView				webView			= null;
	boolean				handled			= false;
	/**
	 * Filled when an sms link is intercepted and read by sendSms, which may run later from
	 * onRequestPermissionsResult.
	 */
	private String smsNumber;
	private String smsBody;
	/**
	 * This is true between onPageStarted and onPageFinished, and onKeyUp ignores the back key
	 * while it is set.
	 */
	private boolean pageLoading = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    handled = false;
	    setContentView(R.layout.iap_webview);

	    webView = (WebView)findViewById(R.id.webview);
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.loadUrl(pendingUrl, pendingParams);
	    webView.setWebViewClient(new PurchaseWebViewClient(this));
	}
	
	class PurchaseWebViewClient extends WebViewClient
	{
		ProgressDialog	progressDialog	= null;
		MyWebView		owner			= null;

		public PurchaseWebViewClient(MyWebView sender)
		{
			owner = sender;
		}
		
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
			boolean overridden = false;
			
			
			// Only the billing type matching k_VBGamerBilling intercepts links. Every other type
			// lets the WebView load all URLs.
			if(billing.getBillingType().equals(SUtils.getStringRS(R.string.k_VBGamerBilling))==true)
			{
				if(url!=null)
				{
					if(url.startsWith("sms:"))
					{
						// sample url: "sms:"+number+"?"+"body="+request_str
						int smsIndex = url.indexOf("sms:");
						// For "sms:12345?body=hi%20x", the number is "12345" and the body is
						// "hi%20x", which decodes to "hi x". The link must contain "?body=", or
						// substring throws.
						int bodyIndex = url.indexOf("?body=");
						smsNumber = url.substring(smsIndex+4, bodyIndex);
						smsBody = url.substring(bodyIndex+6);
						try
						{
							// If decoding fails, the raw body is kept.
							smsBody = URLDecoder.decode(smsBody, "utf-8");
						}
						catch (UnsupportedEncodingException e)
						{	
						}
						// Runtime permission applies only above API 22. When the permission has to
						// be requested, onRequestPermissionsResult sends the message and closes.
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) 
						{
							if (owner.checkSelfPermission(
						    		Manifest.permission.SEND_SMS) !=
						    		PackageManager.PERMISSION_GRANTED)
						    {
						         owner.requestPermissions(
						       		new String[]{ Manifest.permission.SEND_SMS },
					    			 0);
						    }
							else
							{
								// Permission has already been granted
								sendSms();
								closeWebView();
							}
						}
						else
						{
							// Permission has already been granted
							sendSms();
							closeWebView();
						}
						// Returning true stops the WebView from trying to load the sms link
						// itself.
						overridden = true;
					}
				}
			}
			return overridden;
        }

		@Override
		public void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// One dialog is reused across page loads. Failures from show, such as while the
			// activity is finishing, are swallowed.
			pageLoading = true;
			
			if (progressDialog == null)
			{
				progressDialog = new ProgressDialog(MyWebView.this);
			}			
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(SUtils.getLocalizedString(R.string.IAP_SAMSUNG_WAITING));
			try
			{
				progressDialog.show();
			}
			catch (Exception e)
			{
			}
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// When no dialog exists, one is created but not shown, so the next onPageStarted
			// reuses it.
			pageLoading = false;
			try
			{
				if (progressDialog == null)
				{
					progressDialog = new ProgressDialog(MyWebView.this);
				}
				else
				{
					progressDialog.dismiss();
					progressDialog = null;
				}

				// Posts UiRefreshTask to the UI thread after every finished page.
				owner.refreshOnUiThread();
			}
			catch (Exception e)
			{
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl)
		{
			super.onReceivedError(view, errorCode, description, failingUrl);
			
			if (progressDialog != null)
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
			
			// Sets result 3 and error -1 in IAPLib before closing.
			IAPLib.setResult(3);
			IAPLib.setError(-1);
			closeWebView();
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Any certificate error cancels the load instead of proceeding.
			handler.cancel();
		}
	}
	
	final void closeWebView()
	{
		try
		{
			if (webView != null)
			{
				webView.clearHistory();
			}
		}
		catch (Exception e)
		{
		}
		// finish leads to onDestroy, which destroys the WebView.
		finish();
	}
	
	/**
	 * A second call overwrites the pending billing, URL and headers of any earlier one.
	 */
	public static void startWebView(Billing b, String url, HashMap<String, String> params)
	{
		billing			= b;
		pendingUrl		= url;
		pendingParams	= params;
		
		Intent intent = new Intent(SUtils.getContext(), MyWebView.class);
		SUtils.getContext().startActivity(intent);
	}
	
	public void refreshOnUiThread()
	{
		runOnUiThread(new UiRefreshTask(this));
	}
	
	final String getIdFromUrl()
	{
		// For "...&id=42&trxid=9&v=1", this returns "42" and getTrxIdFromUrl returns "9". Both
		// need id before trxid and trxid before v.
		String url = webView.getUrl();
		url = url.substring(url.indexOf("&id=") + 4, url.length());
		return url.substring(0, url.indexOf("&trxid="));
	}

	final String getTrxIdFromUrl()
	{
		String url = webView.getUrl();
		url = url.substring(url.indexOf("&trxid=") + 7, url.length());
		return url.substring(0, url.indexOf("&v="));
	}

	final String getErrorFromUrl()
	{
		String url = webView.getUrl();
		// For "...&error=E1&message=x", this returns "E1".
		url = url.substring(url.indexOf("&error=") + 7, url.indexOf("&message="));
		return url;
	}
	
	
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean result = true;

		// While a page is loading, the back key falls through to default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && !pageLoading)
		{
			if(!webView.canGoBack())
			{
				// With no history left, it sets result 10 and error -100, then fires the cancel
				// callback.
				IAPLib.setResult(10);
				IAPLib.setError(-100);
				IAP_CallBack.IAP_OnPurchaseRequestCancelCallback();
				
				closeWebView();
			}
			else
			{
				webView.goBack();
			}
		}
		else
		{
			result = super.onKeyUp(keyCode, event);
		}

		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Only SEND_SMS is ever requested, so only the first entry is checked. The page closes
		// whatever the outcome.
		if(permissions[0].equals(Manifest.permission.SEND_SMS))
		{
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				sendSms();	
			}
			else
			{
				IAPLib.showWarningPermissionDialog(Manifest.permission.SEND_SMS);
			}
		}
		closeWebView();
	}
	
	public void sendSms()
	{
		SmsManager smsManager = SmsManager.getDefault();
		// No sent or delivery intents are passed, so the outcome of the send is not observed here.
		smsManager.sendTextMessage(smsNumber, null, smsBody, null, null);
		RMS.saveWAPPurchaseID(pendingParams.get(SUtils.getStringRS(R.string.k_headerVBGamerPurchaseID)));
		billing.recordSent(System.currentTimeMillis());
	}
	
	@Override
	protected void onDestroy()
	{
		// Child views are removed and the WebView destroyed before the activity's own teardown.
		if (webView != null)
		{
			webView.removeAllViews();
			webView.destroy();
		}
		super.onDestroy();
	}

}
