/*
 * Base for background jobs: execute saves the context, runs onPreExecute on the calling thread,
 * then starts a thread running BackgroundTask with these params.
 */
package com.solsatra.android2d.iap.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public abstract class IABAsyncTask {
	boolean running = false;
	private Context context = null;

	public IABAsyncTask(){
		running = false;		
	}
	
	// Initialisation code should go here.
	protected void onPreExecute() {}

	// Main background task goes here.
	protected abstract Integer doInBackground(Bundle params);

	// Handles the task's result.
	protected void onPostExecute(Integer result) {}

	// Tell the task that it has been cancelled.
	protected void onCancelled() {}

	// Posts the result to the UI thread when a context was given.
	final void publishResult(Integer result) {
		// Nothing is posted without a context, and the context must be an Activity.
		if (context != null)
			((Activity) context).runOnUiThread(new ResultPoster(this, result));
	}

	// This is the method that the client should call to kick off the task.
	public final void execute(Bundle params, Context context) {
		this.context = context;
		onPreExecute();
		new Thread(new BackgroundTask(this, params)).start();
		
	}
}
