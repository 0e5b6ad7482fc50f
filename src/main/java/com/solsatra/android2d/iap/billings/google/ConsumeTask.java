/*
 * Consumes each purchase in the list in turn on whatever thread runs this task, collecting one
 * IabResult per purchase. It then ends the helper's async state and posts the results through the
 * Handler to the single listener, the multi listener, or both, whichever are non-null.
 */
package com.solsatra.android2d.iap.billings.google;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class ConsumeTask implements Runnable {
	final IabHelper helper;
	final List purchases;
	final IabHelper.OnConsumeFinishedListener listener;
	final Handler handler;
	final IabHelper.OnConsumeMultiFinishedListener multiListener;

	ConsumeTask(IabHelper iabHelper, List list, IabHelper.OnConsumeFinishedListener consumeListener, Handler resultHandler, IabHelper.OnConsumeMultiFinishedListener multiConsumeListener) {
		helper = iabHelper;
		purchases = list;
		listener = consumeListener;
		handler = resultHandler;
		multiListener = multiConsumeListener;
	}

	@Override
	public void run() {
		List results = new ArrayList();
		// Results line up with purchases by index. A failed consume adds the exception's own
		// result instead of stopping the loop, so later purchases are still tried.
		for (Iterator it = purchases.iterator(); it.hasNext();)
		{
			PurchaseData purchase = (PurchaseData) it.next();
			try {
				helper.consume(purchase);
				results.add(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
			} catch (IabException ex) {
				results.add(ex.getResult());
			}
		}

		// This runs before either notifier is posted, so the helper's async state has already
		// ended when a listener is called.
		helper.flagEndAsync();
		if (listener != null)
			handler.post(new SingleConsumeNotifier(this, results));
		if (multiListener != null)
			handler.post(new MultiConsumeNotifier(this, results));
	}
}
