/*
 * Keeps at most one ProgressDialog in a static field: showing a new spinner first closes the
 * previous one, and stop_Loading works from any thread.
 */
package brasaria.android.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The SDK's one modal spinner.
 */
public class Brasaria_Loading {

	private static ProgressDialog mDialog;

	public static void show_Loading(Context context, String message, boolean cancelable) {
		stop_Loading();
		// Builds and shows a dialog, so show_Loading must run on the UI thread with an activity
		// context.
		mDialog = new ProgressDialog(context);
		mDialog.setMessage(message);
		mDialog.setCancelable(cancelable);
		mDialog.show();
	}

	/** Closes the spinner, if one shows; from any thread. */
	public static void stop_Loading() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					stop_Loading();
				}
			});
			return;
		}
		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();
		// Cleared even when the dialog was already gone, so a second stop does nothing.
		mDialog = null;
	}
}
