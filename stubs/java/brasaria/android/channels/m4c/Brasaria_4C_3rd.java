package brasaria.android.channels.m4c;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_Statics;

/**
 * Stand-in for the optional third-party pay channel that Brasaria_4C_Charging and
 * Brasaria_Channels_Application load by name. Its pay short name is THIRDPARTYSDK. StartPay
 * keeps the order (Brasaria_4C_Charging.saveOrderId) and answers unpaid (102) on the main thread
 * unless a test sets paid, which removes the order and reports success.
 */
public class Brasaria_4C_3rd {

	public static final String SHORT_NAME = "THIRDPARTYSDK";
	public static boolean paid;
	public static String lastChargeunitId;
	/** The lifecycle calls received, in order. */
	public static final java.util.List<String> calls = new java.util.ArrayList<String>();

	public static String channelattachBaseContext(Application app, Context base) {
		return "main";
	}

	public static void channelApplicationInit(Application app, Context context) {
	}

	/** Reports init to the game and gives the pay short names it serves. */
	public static String[] channelInit(Activity activity) {
		Brasaria_Statics.mCallBackListener.Brasaria_InitSuccess();
		return new String[] { SHORT_NAME };
	}

	public static void StartPay(String chargeunitId) {
		lastChargeunitId = chargeunitId;
		Brasaria_4C_Charging.saveOrderId();
		final boolean paid = Brasaria_4C_3rd.paid;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (paid) {
					Brasaria_4C_Charging.deleteOrderId(Brasaria_Entry_Model.getInstance().mChargeInfo.getOrderId());
					Brasaria_Statics.PaymentSuccess();
				} else {
					Brasaria_Statics.PaymentFail(102);
				}
			}
		});
	}

	public static void onStart(Activity activity) {
		calls.add("onStart");
	}

	public static void onResume(Activity activity) {
		calls.add("onResume");
	}

	public static void onPause(Activity activity) {
		calls.add("onPause");
	}

	public static void onStop(Activity activity) {
		calls.add("onStop");
	}

	public static void onRestart(Activity activity) {
		calls.add("onRestart");
	}

	public static void onDestroy(Activity activity) {
		calls.add("onDestroy");
	}

	public static void onConfigurationChanged(Activity activity, Configuration newConfig) {
		calls.add("onConfigurationChanged");
	}

	public static void onActivityResultBrasariaPay(Activity activity, int requestCode, int resultCode, Intent data) {
		calls.add("onActivityResult " + requestCode);
	}

	/** No exit UI of its own: the SDK's exit dialog shows. */
	public static boolean Exit(Activity activity) {
		return false;
	}
}
