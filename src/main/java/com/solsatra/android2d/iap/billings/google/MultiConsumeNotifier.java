/*
 * Runnable that ConsumeTask posts to its Handler; it hands the whole purchase list and the
 * matching result list to the multi-consume listener.
 */
package com.solsatra.android2d.iap.billings.google;

import java.util.List;

class MultiConsumeNotifier implements Runnable {
	final ConsumeTask task;
	final List results;

	MultiConsumeNotifier(ConsumeTask consumeTask, List list) {
		task = consumeTask;
		results = list;
	}

	@Override
	public void run() {
		task.multiListener.onConsumeMultiFinished(task.purchases, results);
	}
}
