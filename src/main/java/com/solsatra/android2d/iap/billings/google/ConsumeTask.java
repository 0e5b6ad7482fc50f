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

	ConsumeTask(IabHelper iabHelper, List list, IabHelper.OnConsumeFinishedListener consumeListener, Handler handler1, IabHelper.OnConsumeMultiFinishedListener multiConsumeListener) {
		helper = iabHelper;
		purchases = list;
		listener = consumeListener;
		handler = handler1;
		multiListener = multiConsumeListener;
	}

	@Override
	public void run() {
		List list = new ArrayList();
		for (Iterator it = ((List) purchases).iterator(); it.hasNext();)
		{
			PurchaseData purchase = (PurchaseData) it.next();
			try {
				helper.consume(purchase);
				list.add(new IabResult(0, (new StringBuilder()).append("Successful consume of sku ").append(purchase.getSku()).toString()));
			} catch (IabException ex) {
				list.add(ex.getResult());
			}
		}

		helper.flagEndAsync();
		if (listener != null)
			handler.post(new SingleConsumeNotifier(this, list));
		if (multiListener != null)
			handler.post(new MultiConsumeNotifier(this, list));
	}
}
