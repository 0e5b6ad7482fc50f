/*
 * Captures a task and its boxed result, which may be null, so that onPostExecute can run later on
 * whichever thread this Runnable is posted to.
 */
package com.solsatra.android2d.iap.utils;

/**
 * Runs a task's onPostExecute on the UI thread.
 */
class ResultPoster implements Runnable {
	final IABAsyncTask task;
	final Integer result;

	ResultPoster(IABAsyncTask task, Integer result) {
		this.task = task;
		this.result = result;
	}

	public void run() {
		task.onPostExecute(result);
	}
}
