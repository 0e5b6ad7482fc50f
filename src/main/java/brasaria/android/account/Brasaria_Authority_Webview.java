/*
 * Builds a fresh WebView on each show_webview call, sets it as the content, loads the url and
 * shows the dialog.
 */
package brasaria.android.account;

import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/******************************
 * 网页 (forgot password, agreement): a dialog holding a WebView.
 */
public class Brasaria_Authority_Webview extends Dialog {
	Context mContext;

	public Brasaria_Authority_Webview(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}

	public void show_webview(String url) {
		WebView webView = new WebView(mContext);
		// A plain WebViewClient keeps link navigation inside this view instead of handing it to a
		// browser.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(url);
		show();
	}
}
