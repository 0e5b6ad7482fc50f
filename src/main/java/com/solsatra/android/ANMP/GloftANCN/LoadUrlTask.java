/*
 * Runnable that loads the given URL into the component's webView when run; executeScript posts it
 * with a javascript: URL.
 */
package com.solsatra.android.ANMP.GloftANCN;

class LoadUrlTask implements Runnable
  {
    final PopUpsViewComponent component;
	final String url;

    LoadUrlTask(final PopUpsViewComponent popUpsViewComponent, final String url)
      {
        this.component = popUpsViewComponent;
        this.url = url;
      }

    public void run()
      {
        component.webView.loadUrl(url);
      }
  }
