/*
 * Runnable that ConsumeTask posts to its Handler; it reports only the first purchase and the first
 * result to the single-consume listener.
 */
package com.solsatra.android2d.iap.billings.google;

import java.util.List;

class SingleConsumeNotifier implements Runnable {
	final ConsumeTask task;
	final List results;

	SingleConsumeNotifier(ConsumeTask consumeTask, List list) {
		task = consumeTask;
		results = list;
	}

	@Override
	public void run() {
		// Index 0 is read from both lists, so the purchase list must hold at least one entry.
		task.listener
				.onConsumeFinished((PurchaseData) task.purchases.get(0), (IabResult) results
						.get(0));
	}
}
