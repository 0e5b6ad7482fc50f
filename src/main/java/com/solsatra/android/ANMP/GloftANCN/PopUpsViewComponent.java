/*
 * Hosts an HTML popup in a WebView inside a RelativeLayout container added to the manager's root
 * layout, and tracks load and visibility flags. showComponent(true, ...) rebuilds the web view,
 * checks that the file exists and loads it as a file URL carrying size and query parameters. The
 * view stays GONE until onPageLoaded shows it, provided a show is still requested. Link clicks are
 * caught by handleUrl, which hides the popup and routes by prefix. setLayout must run before any
 * show, because the container and layout params read the stored rectangle.
 */
package com.solsatra.android.ANMP.GloftANCN;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.solsatra.android.ANMP.GloftANCN.GLUtils.TopLayer;

import java.io.File;
import java.util.Locale;

public class PopUpsViewComponent {

	/**
	 * customQuery starts empty, so survey: redirects append nothing until setCustomQuery is
	 * called.
	 */
	public PopUpsViewComponent(PopUpsManager manager) {
		customQuery = "";
		this.manager = manager;
	}

	/**
	 * Only stored here. When createWebView next runs, posX 10 and posY 20 become container padding
	 * and a width of 300 and height of 200 become the web view size.
	 */
	public void setLayout(int posX, int posY, int width, int height) {
		layout = new ViewRect(posX, posY, width, height);
	}

	/**
	 * The javascript: prefix makes loadUrl evaluate the script in the current page. Posting runs
	 * it on the view's thread, and nothing happens when no web view exists.
	 */
	public void executeScript(final String script) {
		String url = "javascript:" + script;
		if (webView != null) {
			webView.post(new LoadUrlTask(this, url));
		}
	}

	public void setCustomQuery(String url) {
		customQuery = url;
	}

	/**
	 * Requires an existing web view; each channel is 0-255, so (255, 0, 0, 0) gives opaque black.
	 */
	public void setBackgroundColor(int a, int r, int g, int b) {
		webView.setBackgroundColor(Color.argb(a, r, g, b));
	}

	/**
	 * Locale.US keeps a dot as the decimal separator; index 3 with value 0.5 gives
	 * onControllerEvent(3, 0.500000).
	 */
	public void sendEvent(int index, double value) {
		executeScript(String.format(Locale.US, "onControllerEvent(%d, %f)", index, value));
	}

	/**
	 * Takes the container out of the root layout before destroying the web view, and drops both
	 * references. The client reference is also cleared so createWebView builds a new one.
	 */
	private void removeWebView() {
		if (webView != null) {
			webView.setVisibility(View.GONE);

			manager.getRootLayout().removeView(container);

			container = null;

			webView.destroy();
			webView = null;
		}
		if (webViewClient != null) {
			webViewClient = null;
		}
	}

	/**
	 * Position and size last passed to setLayout, in pixels as used for padding and layout params.
	 */
	private class ViewRect {

		public int posX;
		public int posY;
		public int width;
		public int height;

		public ViewRect(int posX, int posY, int width, int height) {
			this.posX = posX;
			this.posY = posY;
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Forwards WebView callbacks to the outer component, passing itself so the handlers can set
	 * its per-load flags.
	 */
	private class PopUpsWebViewClient extends WebViewClient {

		/**
		 * loadFailed is set by onLoadError, and exitRequested by exit links or the back key.
		 * onPageStart clears both for each new load, and onPageLoaded shows nothing while either
		 * is set.
		 */
		public boolean loadFailed = false;
		public boolean exitRequested = false;

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return PopUpsViewComponent.this
					.handleUrl(PopUpsWebViewClient.this, view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			PopUpsViewComponent.this.onLoadError(PopUpsWebViewClient.this,
					view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Uses the default handling, which cancels the load on an SSL error.
			super.onReceivedSslError(view, handler, error);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			PopUpsViewComponent.this.onPageLoaded(PopUpsWebViewClient.this,
					view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			PopUpsViewComponent.this.onPageStart(PopUpsWebViewClient.this,
					view, url, favicon);
		}
	}

	/**
	 * Records the request first. A show rebuilds the web view and loads the file. A hide with an
	 * existing view swaps in a fresh hidden view, discarding the loaded page. A hide with no view
	 * only logs. Both hide paths return E_UNDEFINED, because no branch sets success for them.
	 */
	public PopUpsManager.PopUpsError showComponent(boolean isShow,
			String filePath, String customQueryString) {
		visibleRequested = isShow;
		PopUpsManager.PopUpsError error = PopUpsManager.PopUpsError.E_UNDEFINED;
		PopUpsBridgeClass.Log( 1,
				"PopUpsViewComponent.ShowComponent() start",
				"C:\\Project\\AGPHD_CN_Channel\\trunk\\sources\\libs\\popupslib\\src\\PopUpsLib\\os\\android\\PopUpsViewComponent.java",
				147);

		if (!isShow && webView == null) {
			PopUpsBridgeClass
					.Log(2,
							"PopUpsViewComponent.ShowComponent() error: (false == bShow && null == webView) is true",
							"C:\\Project\\AGPHD_CN_Channel\\trunk\\sources\\libs\\popupslib\\src\\PopUpsLib\\os\\android\\PopUpsViewComponent.java",
							151);

		} else {
			if (isShow) {
				PopUpsBridgeClass
						.Log( 1,
								"PopUpsViewComponent.ShowComponent() creating view",
								"C:\\Project\\AGPHD_CN_Channel\\trunk\\sources\\libs\\popupslib\\src\\PopUpsLib\\os\\android\\PopUpsViewComponent.java",
								158);

				// The old view and container are removed first, so only one container sits in the
				// root layout.
				removeWebView();

				createWebView();

				// Checked after the new view is built, so a missing file still leaves a fresh
				// hidden view in place.
				boolean validFile = (new File(filePath)).exists();

				if (!validFile) {
					PopUpsBridgeClass
							.Log( 3,
									"PopUpsViewComponent.ShowComponent() error: E_FILE_NOT_VALID",
									"C:\\Project\\AGPHD_CN_Channel\\trunk\\sources\\libs\\popupslib\\src\\PopUpsLib\\os\\android\\PopUpsViewComponent.java",
									182);
					PopUpsBridgeClass
							.OnErrorMessage(PopUpsManager.PopUpsError.E_FILE_NOT_VALID
									.getCode());
					// Clearing isShow makes the code below treat this as a hide, so the view is
					// rebuilt once more and stays hidden.
					isShow = false;
					visibleRequested = false;
					error = PopUpsManager.PopUpsError.E_FILE_NOT_VALID;
				} else {
					if (webView != null) {
						PopUpsBridgeClass
								.Log( 1,
										"PopUpsViewComponent.ShowComponent() loading file",
										"C:\\Project\\AGPHD_CN_Channel\\trunk\\sources\\libs\\popupslib\\src\\PopUpsLib\\os\\android\\PopUpsViewComponent.java",
										164);

						if (manager != null && validFile) {
							String lancnURLForMoreGames = "file:///"
									+ filePath
									+ "?OS=android&width="
									+ Integer.toString(layout.width)
									+ "&height="
									+ Integer.toString(layout.height);
							if (customQueryString != null && customQueryString.isEmpty() == false) { 
								PopUpsBridgeClass
										.Log( 1,
												"PopUpsViewComponent.ShowComponent() customQueryString: "
														+ customQueryString,
												"C:\\Project\\AGPHD_CN_Channel\\trunk\\sources\\libs\\popupslib\\src\\PopUpsLib\\os\\android\\PopUpsViewComponent.java",
												168);
								lancnURLForMoreGames += ("&" + customQueryString);								
							} else {
								PopUpsBridgeClass
								.Log(2,
										"PopUpsViewComponent.ShowComponent() customQueryString invalid",
										"C:\\Project\\AGPHD_CN_Channel\\trunk\\sources\\libs\\popupslib\\src\\PopUpsLib\\os\\android\\PopUpsViewComponent.java",
										171);
							}
							// The view is still GONE here; onPageLoaded makes it visible when the
							// page finishes, if visibleRequested still holds then.
							webView.loadUrl(lancnURLForMoreGames);
							error = PopUpsManager.PopUpsError.E_SUCCESSFUL;

						}
					} else {
						error = PopUpsManager.PopUpsError.E_FAILED_TO_CREATE_WEBVIEW;
					}
				}
			}

			webView.getVisibility();

			if (!isShow) {
				removeWebView();
				createWebView();
			}
			manager.getActivity().runOnUiThread(new Runnable() {
				public void run() {
				}
			});
		}

		return error;
	}

	/**
	 * Order matters: the container must exist before the view is added to it, and the client must
	 * exist before configureWebView attaches it. Depends on setLayout having run and on the
	 * manager's activity and root layout being set.
	 */
	private void createWebView() {
		
		createContainer();	
		
		webViewClient = new PopUpsWebViewClient();
		webView = new WebView(manager.getActivity());
		configureWebView(webView);
		this.layoutParams = createLayoutParams();
		container.addView(webView, layoutParams);
		
		TopLayer.Present(container);
		
		webView.bringToFront();

		PopUpsBridgeClass.Log( 1, 
                "Creating web view",
                "C:\\Project\\AGPHD_CN_Channel\\trunk\\sources\\libs\\popupslib\\src\\PopUpsLib\\os\\android\\PopUpsViewComponent.java",
                134);
		
	}
	
	/**
	 * The container fills the root layout, and its start and top padding offset the web view by
	 * posX and posY. Because the padding is relative, in right-to-left layouts the horizontal
	 * offset is taken from the right.
	 */
	private void createContainer() {
		container = new RelativeLayout(manager.getActivity());		
		container.setPaddingRelative(layout.posX, layout.posY, 0, 0);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		manager.getRootLayout().addView(container, layoutParams);
	}
	
	/**
	 * Size comes from the stored rectangle, and the view is pinned to the container's top-left
	 * corner, inside the padding.
	 */
	private RelativeLayout.LayoutParams createLayoutParams() {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				layout.width, layout.height);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		return layoutParams;
	}

	/**
	 * Enables JavaScript for page scripts and executeScript, hides scrollbars and zoom, and uses a
	 * transparent background so unpainted areas show what is beneath. The view starts GONE until a
	 * page loads. A software layer is set on API 11 and later; the WebChromeClient overrides only
	 * call the defaults.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void configureWebView(WebView view) {
		view.getSettings().setJavaScriptEnabled(true); 
        view.getSettings().setAppCacheEnabled(false); 
        view.getSettings().setSupportZoom(false);
        view.getSettings().setDefaultTextEncodingName("utf-8"); 
        view.getSettings().setLightTouchEnabled(true); 
        view.getSettings().setLoadsImagesAutomatically(true);
        view.setWebViewClient(webViewClient);		
		view.setWebChromeClient(new WebChromeClient() {
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

			public boolean onJsConfirm(WebView view, String url,
					String message, JsResult result) {
				return super.onJsConfirm(view, url, message, result);
			}

			public boolean onJsPrompt(WebView view, String url, String message,
					String defaultValue, JsPromptResult result) {
				return super.onJsPrompt(view, url, message, defaultValue,
						result);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}

		});

		view.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		view.setHorizontalScrollBarEnabled(false);
		view.setVerticalScrollBarEnabled(false);
		view.setBackgroundColor(Color.TRANSPARENT);
		view.setVisibility(View.GONE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
	}

	/**
	 * VISIBLE whenever a view exists and a show is requested, even before the page loads.
	 * Otherwise INVISIBLE if the view exists, the control is hidden and a page has loaded, or if a
	 * navigation has started, or if no page has loaded. UNDEFINED remains only when a page has
	 * loaded, no navigation was seen, and either no view exists or the control is visible.
	 */
	public int getViewState() {
		return (webView != null && visibleRequested) ? PopUpsManager.ViewState.E_VS_VISIBLE
				.getCode()
				: (webView != null && !controlVisible && pageLoaded) ? PopUpsManager.ViewState.E_VS_INVISIBLE
						.getCode()
						: ((navigating) ? PopUpsManager.ViewState.E_VS_INVISIBLE
								.getCode()
								: (!pageLoaded) ? PopUpsManager.ViewState.E_VS_INVISIBLE
										.getCode()
										: PopUpsManager.ViewState.E_VS_UNDEFINED
												.getCode());
	}

	/**
	 * Unlike removeWebView, also detaches the web view from its container. Flags and layout are
	 * kept, and nothing happens when no view exists.
	 */
	public void destroy() {
		if (webView != null) {
			webView.setVisibility(View.GONE);
			manager.getRootLayout().removeView(container);
			container.removeView(webView);
			webView.destroy();
			webView = null;
			container = null;			
		}

		if (webViewClient != null) {
			webViewClient = null;
		}
	}

	/**
	 * Acts only while a show is requested. It reports exit: for tracking and marks the client
	 * exit-requested so a page finishing later is not shown. It then posts the hide to the view's
	 * thread. The result tells handleBackKey whether the back key was consumed.
	 */
	public boolean exitIfVisible() {
		final String prefix = "exit:";
		boolean exited = false;
		if (webView != null && visibleRequested) {
			PopUpsBridgeClass.OnAssetTracking(prefix);
			webViewClient.exitRequested = true;
			webView.post(new Runnable() {
				public void run() {		
					hideComponent();
				}
			});
			exited = true;
		}
		return exited;
	}
	

	/**
	 * Goes through showComponent(false), which clears visibleRequested and swaps in a fresh hidden
	 * view when one exists. It then reports E_VS_INVISIBLE to the bridge every time, even when
	 * nothing was shown.
	 */
	public void hideComponent() {
		showComponent(false, "", "");
		try {
			if(container != null)
				container.setClickable(false);
		} catch (Exception e) {
			PopUpsBridgeClass
					.Log( 3,
							"HideComponent error: " + e.getMessage(),
							"C:\\Project\\AGPHD_CN_Channel\\trunk\\sources\\libs\\popupslib\\src\\PopUpsLib\\os\\android\\PopUpsViewComponent.java",
							300);
		}

		PopUpsBridgeClass
				.OnViewState(PopUpsManager.ViewState.E_VS_INVISIBLE.getCode());
	}

	/**
	 * Every link is tracked and the popup hidden before routing, and true is returned so the web
	 * view never loads the link itself. goto: only logs. exit:, autoexit: and unknown prefixes
	 * mark an exit. xpromo: opens the remainder externally, and http: and https: URLs open as they
	 * are. browser: and survey: open after the prefix is removed, with customQuery appended for
	 * survey:.
	 */
	private boolean handleUrl(final PopUpsWebViewClient client,
			final WebView view, String url) {
		final String prefixGoto = "goto:";
		final String prefixExit = "exit:";
		final String prefixExitAuto = "autoexit:";
		final String prefixXPromo = "xpromo:";
		final String prefixXPromoHttp = "http:";
		final String prefixXPromoHttps = "https:";
		final String prefixBrowser = "browser:";
		final String xPromoSurveyPrefix = "survey:";

		String redirect = "";

		PopUpsBridgeClass.OnAssetTracking(url);
		hideComponent();

		if (url.startsWith(prefixGoto)) {
			PopUpsBridgeClass
					.Log( 1, 
							"goto: prefix detected with url " + url,
							"C:\\Project\\AGPHD_CN_Channel\\trunk\\sources\\libs\\popupslib\\src\\PopUpsLib\\os\\android\\PopUpsViewComponent.java",
							310);

		} else if (url.startsWith(prefixExit)
				|| url.startsWith(prefixExitAuto)) {
			PopUpsBridgeClass.Log( 1, 
					"exit: prefix detected with url " + url,
					"C:\\Project\\AGPHD_CN_Channel\\trunk\\sources\\libs\\popupslib\\src\\PopUpsLib\\os\\android\\PopUpsViewComponent.java",
					313);

			client.exitRequested = true;

		} else if (url.startsWith(prefixXPromo)) {
			PopUpsBridgeClass
					.Log( 1, 
							"xpromo: prefix detected with url " + url,
							"C:\\Project\\AGPHD_CN_Channel\\trunk\\sources\\libs\\popupslib\\src\\PopUpsLib\\os\\android\\PopUpsViewComponent.java",
							316);

			// replace removes every occurrence of the prefix in the URL, not just the leading one.
			manager.openUrl(url.replace(prefixXPromo, ""));

		} else if (url.startsWith(prefixXPromoHttp)
				|| url.startsWith(prefixXPromoHttps))
		{
			PopUpsBridgeClass.Log( 1, 
					"http: prefix detected with url " + url,
					"C:\\Project\\AGPHD_CN_Channel\\trunk\\sources\\libs\\popupslib\\src\\PopUpsLib\\os\\android\\PopUpsViewComponent.java",
					319);

			manager.openUrl(url);

		} else if (url.startsWith(prefixBrowser)) {
			redirect = url.replace(prefixBrowser, "");

		} else if (url.startsWith(xPromoSurveyPrefix)) {
			redirect = url.replace(xPromoSurveyPrefix, "");
			// Example: survey:a?b=1 with customQuery &c=2 opens a?b=1&c=2.
			redirect = redirect + this.customQuery;
		} else {
			client.exitRequested = true;
		}

		if (redirect != "") {
			PopUpsBridgeClass.Log( 1, "Redirect url: " + redirect,
					"C:\\Project\\AGPHD_CN_Channel\\trunk\\sources\\libs\\popupslib\\src\\PopUpsLib\\os\\android\\PopUpsViewComponent.java",
					335);

			manager.openUrl(redirect);
		}

		return true;
	}

	/**
	 * Reports a generic E_UNDEFINED and drops the show request, as a missing file does, and hides
	 * only if the page had already been made visible.
	 */
	private void onLoadError(final PopUpsWebViewClient client, WebView view,
			int errorCode, String description, String failingUrl) {
		client.loadFailed = true;
		visibleRequested = false;

		pageLoaded = false;
		// With visibleRequested and pageLoaded both false, getViewState now reports INVISIBLE.
		loadStateFlag = false;
		loadDone = true;

		PopUpsBridgeClass.Log( 3,
				"failed loading url" + failingUrl,
				"C:\\Project\\AGPHD_CN_Channel\\trunk\\sources\\libs\\popupslib\\src\\PopUpsLib\\os\\android\\PopUpsViewComponent.java",
				351);
		PopUpsBridgeClass.OnErrorMessage(PopUpsManager.PopUpsError.E_UNDEFINED.getCode());

		if (controlVisible) {
			hideComponent();
		}
	}

	@SuppressLint("NewApi")
	private void onPageLoaded(final PopUpsWebViewClient client, WebView view,
			String url) {
		// Skipped after an exit request or a failed load, so a closing or error page is not shown.
		// onPageStart clears both flags, so only the current load counts.
		if (!client.exitRequested && !client.loadFailed) {
			PopUpsBridgeClass.Log( 1,
					"Page finished loading " + url,
					"C:\\Project\\AGPHD_CN_Channel\\trunk\\sources\\libs\\popupslib\\src\\PopUpsLib\\os\\android\\PopUpsViewComponent.java",
					363);

			int visibility = view.getVisibility();

			// visibleRequested can be cleared while the page loads, for example by a hide or the
			// back key, so it is read here at finish time.
			if (!visibleRequested) {
				PopUpsBridgeClass.Log( 2,
						"Control not visible",
						"C:\\Project\\AGPHD_CN_Channel\\trunk\\sources\\libs\\popupslib\\src\\PopUpsLib\\os\\android\\PopUpsViewComponent.java",
						368);
				visibility = View.GONE;
				controlVisible = false;
			} else {
				PopUpsBridgeClass.Log( 1, "Control visible",
						"C:\\Project\\AGPHD_CN_Channel\\trunk\\sources\\libs\\popupslib\\src\\PopUpsLib\\os\\android\\PopUpsViewComponent.java",
						372);
				visibility = View.VISIBLE;
				controlVisible = true;
				// Only the visible branch notifies the bridge; the hidden branch stays silent.
				PopUpsBridgeClass.OnViewState(PopUpsManager.ViewState.E_VS_VISIBLE.getCode());
			}
			pageLoaded = true;

			PopUpsBridgeClass.Log( 1, "Setting visibility "
					+ Integer.toString(visibility) + " expected "
					+ Integer.toString(View.VISIBLE),
					"C:\\Project\\AGPHD_CN_Channel\\trunk\\sources\\libs\\popupslib\\src\\PopUpsLib\\os\\android\\PopUpsViewComponent.java",
					378);
			view.setVisibility(visibility);
			loadStateFlag = true;
			loadDone = true;
		}
	}

	/**
	 * Runs for each navigation and resets the client's per-load flags, so an earlier exit or
	 * failure does not suppress this page. navigating stays true afterwards, since nothing clears
	 * it.
	 */
	private void onPageStart(final PopUpsWebViewClient client, WebView view,
			String url, Bitmap favicon) {
		PopUpsBridgeClass
				.Log( 1, "navigating to " + url,
						"C:\\Project\\AGPHD_CN_Channel\\trunk\\sources\\libs\\popupslib\\src\\PopUpsLib\\os\\android\\PopUpsViewComponent.java",
						385);
		client.loadFailed = false;
		client.exitRequested = false;
		navigating = true;
	}

	/**
	 * True from a show request until a hide, a missing file or a load error; drives getViewState,
	 * exitIfVisible and onPageLoaded.
	 */
	private boolean visibleRequested = false;
	/**
	 * Whether onPageLoaded last made the view visible; onLoadError hides the popup only when this
	 * is set.
	 */
	boolean controlVisible = false;
	private boolean navigating = false;
	boolean pageLoaded = false;
	private boolean loadDone = false;
	private boolean loadStateFlag = false;
	private final boolean initialized = true;

	private PopUpsWebViewClient webViewClient;
	WebView webView;	
	private RelativeLayout container;
	RelativeLayout.LayoutParams layoutParams;
	

	private PopUpsManager manager;
	private ViewRect layout;
	/**
	 * Appended to survey: redirects; set by setCustomQuery and kept apart from the per-show
	 * customQueryString.
	 */
	String customQuery;
	
}
