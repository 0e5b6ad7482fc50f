/*
 * The worker-thread body of an IABAsyncTask. It sets running to true, runs doInBackground, passes
 * the result to publishResult, and only then clears running, so the flag stays true until the
 * result has been handed on.
 */
package com.solsatra.android2d.iap.utils;

import android.os.Bundle;

/**
 * Runs a task's doInBackground on its worker thread, then publishes the result.
 */
class BackgroundTask implements Runnable {
	final IABAsyncTask task;
	final Bundle params;

	BackgroundTask(IABAsyncTask task, Bundle params) {
		this.task = task;
		this.params = params;
	}

	public void run() {
		task.running = true;
		task.publishResult(task.doInBackground(params));
		task.running = false;
	}
}
