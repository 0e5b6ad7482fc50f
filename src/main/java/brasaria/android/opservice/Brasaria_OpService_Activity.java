/*
 * Single-screen activity hosting a JavaScript-enabled WebView that starts on the service index
 * page. Links with the brasaria-service scheme are caught in openLink and turned into native
 * dialogs; all other links load in the view. While alive, the activity is published in a static
 * field so Brasaria_OpService_Entry can reload or hide its web view.
 */
package brasaria.android.opservice;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The customer-service screen: a web view on the service pages. A page's link
 * brasaria-service://reply?qid=Q&status=S opens the question's reply dialog,
 * brasaria-service://evaluate?eval=N the rating dialog with N stars chosen.
 */
public class Brasaria_OpService_Activity extends Activity {

	public static Brasaria_OpService_Activity mOpService_Activity;
	WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Set here and cleared in onDestroy; Brasaria_OpService_Entry checks it for null before
		// touching mWebView.
		mOpService_Activity = this;
		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return openLink(view, url);
			}
		});
		setContentView(mWebView);
		mWebView.loadUrl(Brasaria_OpService_Net.getInstance(this).getServiceUrl("/index.htm"));
	}

	/**
	 * Returning false lets the WebView load ordinary links itself. Every brasaria-service link is
	 * consumed, including one whose host is neither reply nor evaluate, which then does nothing.
	 */
	final boolean openLink(WebView view, String url) {
		Uri uri = Uri.parse(url);
		if (!"brasaria-service".equals(uri.getScheme())) {
			return false;
		}
		if ("reply".equals(uri.getHost())) {
			// status must parse as an int, or parseInt throws. The URL of the page now shown goes
			// along as the dialog's url.
			Brasaria_OpService_Entry.getInstance().showReplyDialog(this, uri.getQueryParameter("qid"),
					Integer.parseInt(uri.getQueryParameter("status")), view.getUrl());
		} else if ("evaluate".equals(uri.getHost())) {
			Brasaria_OpService_Question_Reply.OpenEvaluateDialog(uri.getQueryParameter("eval"));
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// The reply dialog is closed before the static reference is dropped, so no reply dialog
		// outlives this activity.
		Brasaria_OpService_Entry.getInstance().hideReplyDialog();
		mOpService_Activity = null;
		super.onDestroy();
	}
}
