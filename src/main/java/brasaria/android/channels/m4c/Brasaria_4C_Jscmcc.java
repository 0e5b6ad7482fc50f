/*
 * Lazily created singleton: init must run first to keep the activity and start the billing
 * library. Each pay call then starts one billing and maps its result onto Brasaria_Statics.
 * Success goes to PaymentSuccess, cancel to 103, and anything else to 102 after a toast showing
 * the raw result code.
 */
package brasaria.android.channels.m4c;

import android.app.Activity;
import android.widget.Toast;

import cn.cmgame.billing.api.GameInterface;

import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.pay.Brasaria_SendOrderLog;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.android.view.Brasaria_Toast;
import brasaria.tools.android.logs.Logs;

/**
 * China Mobile's billing (short name YOUXIJIDIDANJISDK): pays a consume code and reports the
 * result through Brasaria_Statics.
 */
public class Brasaria_4C_Jscmcc {

	private static Brasaria_4C_Jscmcc mInstance;
	private Activity mActivity;

	public static Brasaria_4C_Jscmcc getInstance() {
		if (mInstance == null)
			mInstance = new Brasaria_4C_Jscmcc();
		return mInstance;
	}

	/**
	 * The activity kept here is the one that pay bills against and that the failure toast uses.
	 */
	public void init(Activity activity) {
		mActivity = activity;
		GameInterface.initializeApp(activity);
	}

	public void pay(String consumecode, String chargeunitId) {
		Logs.i("info", "Jscmcc pay, consumecode == " + consumecode + ", chargeunitId == " + chargeunitId);
		GameInterface.doBilling(mActivity, consumecode, chargeunitId, new GameInterface.IPayCallback() {
			public void onResult(int resultCode, String billingIndex, Object obj) {
				Logs.i("info", "Jscmcc onResult, resultCode == " + resultCode + ", billingIndex == " + billingIndex);
				switch (resultCode) {
				case GameInterface.BILLING_RESULT_SUCCESS:
					Brasaria_Statics.PaymentSuccess();
					break;
				case GameInterface.BILLING_RESULT_CANCEL:
					Brasaria_Statics.PaymentFail(103);
					break;
				default:
					Brasaria_Toast.makeText(mActivity, Brasaria_GetResId.GetString(mActivity, "brasaria_pay_fail")
							+ "[" + resultCode + "]", Toast.LENGTH_SHORT);
					Brasaria_Statics.PaymentFail(102);
					break;
				}
			}
		});
		// Sent once per pay call, outside the result callback, so it goes out whatever resultCode
		// later turns out to be.
		new Brasaria_SendOrderLog().SendOrderLog();
	}
}
