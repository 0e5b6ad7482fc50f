package cn.cmgame.billing.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for China Mobile's game billing: a billing answers unpaid (BILLING_RESULT_FAILED) on
 * the main thread unless a test sets answer; lastBillingIndex records the consume code billed.
 */
public class GameInterface {

	public static final int BILLING_RESULT_SUCCESS = 1, BILLING_RESULT_FAILED = 2, BILLING_RESULT_CANCEL = 3;
	public static int answer = BILLING_RESULT_FAILED;
	public static String lastBillingIndex;

	public static void initializeApp(Activity activity) {
	}

	public static void doBilling(Activity activity, final String billingIndex, String cpParam, final IPayCallback callback) {
		lastBillingIndex = billingIndex;
		final int answer = GameInterface.answer;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onResult(answer, billingIndex, null);
			}
		});
	}

	public interface IPayCallback {
		void onResult(int resultCode, String billingIndex, Object obj);
	}
}
