package com.unicom.dcLoader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for China Unicom's Unipay SDK. A payment answers unpaid (flag 2, failed) on the main
 * thread unless a test sets answer to PAID (1) or CANCEL (3); lastPayCode records the code paid.
 */
public class Utils {

	public static final int PAID = 1, FAIL = 2, CANCEL = 3;
	public static int answer = FAIL;
	public static String lastPayCode;

	private static Utils mInstance;

	public static Utils getInstances() {
		if (mInstance == null)
			mInstance = new Utils();
		return mInstance;
	}

	public void pay(Context context, final String payCode, final UnipayPayResultListener listener) {
		lastPayCode = payCode;
		final int answer = Utils.answer;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.PayResult(payCode, answer, 0, answer == PAID ? "paid" : answer == CANCEL ? "cancelled" : "unavailable");
			}
		});
	}

	public interface UnipayPayResultListener {
		void PayResult(String paycode, int flag1, int flag2, String desc);
	}
}
