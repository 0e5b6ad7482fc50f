package cn.egame.terminal.paysdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

/**
 * Stand-in for China Telecom's egame pay SDK. A payment answers unpaid (failed, code -1) on the
 * main thread unless a test sets answer to PAID or CANCEL; each pay is recorded in lastParams.
 */
public class EgamePay {

	public static final int FAIL = 0, PAID = 1, CANCEL = 2;
	public static int answer = FAIL;
	public static Map<String, String> lastParams;

	public static void init(Activity activity) {
	}

	public static void pay(Activity activity, final Map<String, String> params, final EgamePayListener listener) {
		lastParams = params;
		final int answer = EgamePay.answer;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (answer == PAID)
					listener.paySuccess(params);
				else if (answer == CANCEL)
					listener.payCancel(params);
				else
					listener.payFailed(params, -1);
			}
		});
	}
}
