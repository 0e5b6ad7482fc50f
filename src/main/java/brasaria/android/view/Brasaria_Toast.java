/*
 * Shows a platform toast from any thread, posting to the main looper when needed; makeText_ex uses
 * the game activity as the context.
 */
package brasaria.android.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import brasaria.android.pay.Brasaria_Entry_Model;

/**
 * Shows a toast at once, from any thread (it is posted to the main thread when called off it).
 */
public class Brasaria_Toast {

	public static void makeText(final Context context, final String text, final int duration) {
		// On the main thread the toast is shown before makeText returns; otherwise it is shown
		// when the main looper runs the posted task.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, text, duration).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(context, text, duration).show();
				}
			});
		}
	}

	/** With the game activity as the Context. */
	public static void makeText_ex(String text, int duration) {
		// mActivity must already be set, because the toast is built with it.
		makeText(Brasaria_Entry_Model.mActivity, text, duration);
	}
}
