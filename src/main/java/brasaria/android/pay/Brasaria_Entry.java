/*
 * Front door the game calls. Brasaria_Init must run first, on the main thread: it stores the
 * listener and config keys, loads the config ids, detects the carrier, installs the crash handler,
 * loads the offline fee table, starts the channel and ends with an update check. Pay, login,
 * switch and exit then ask Brasaria_Channels_Manage first. When the channel does not handle them,
 * they fall back to the SDK's own account screens or to the game's exit callback.
 */
package brasaria.android.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import brasaria.android.account.Brasaria_Authority;
import brasaria.android.c.Brasaria_CrashHandler;
import brasaria.android.callback.Brasaria_CallBackListener;
import brasaria.android.callback.Brasaria_PaymentCallBack;
import brasaria.android.channels.Brasaria_Channels_Manage;
import brasaria.android.info.Brasaria_ChargeInfo;
import brasaria.android.servicecode.entry.Brasaria_ServiceCode_Entry_Model;
import brasaria.android.servicecode.info.Brasaria_ServiceCode_Info;
import brasaria.android.update.UpdateManager;
import brasaria.tools.android.logs.Logs;

/**
 * The SDK's entry for the game: init, pay, login, exit and the activity's lifecycle, handed on to
 * the channel through Brasaria_Channels_Manage.
 */
public class Brasaria_Entry {

	private static Brasaria_Entry mInstance;

	public Brasaria_Jni brasaria_jni = new Brasaria_Jni();

	public static Brasaria_Entry getInstance(Activity activity) {
		// Each call with a non-null activity replaces the shared activity in Brasaria_Entry_Model,
		// so later calls use the newest one; null keeps the previous one.
		if (mInstance == null)
			mInstance = new Brasaria_Entry();
		if (activity != null)
			Brasaria_Entry_Model.mActivity = activity;
		return mInstance;
	}

	/** Runs on the main thread; the result reaches the listener. */
	public void Brasaria_Init(Brasaria_CallBackListener listener) {
		Activity activity = Brasaria_Entry_Model.mActivity;
		// Stored first, because the update callback below and the later payment and exit paths
		// call the game through it.
		Brasaria_Statics.mCallBackListener = listener;
		Brasaria_Statics.SecretKey = Brasaria_Statics.get_cfg_value("SecretKey");
		Brasaria_Statics.SecretDK = Brasaria_Statics.get_cfg_value("SecretDK");
		Brasaria_Statics.Brasaria_Authority_BindingMode = Brasaria_Statics.get_cfg_value("BindingMode");
		// Loads the config ids that getRequestParams later joins into pCode.
		Brasaria_Entry_Model.getInstance().localInitData.load();
		// getSimOperator gives the SIM's MCC+MNC, which simType maps to a carrier name or null.
		Brasaria_Statics.mSimType = simType(((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator());
		Logs.i("info", "Brasaria_Init, mSimType == " + Brasaria_Statics.mSimType);
		Brasaria_ServiceCode_Entry_Model.mActivity = activity;
		Brasaria_ServiceCode_Info.setPhoneInfo();
		Brasaria_Statics.mMapPhoneInfo = Brasaria_ServiceCode_Info.mMapPhoneInfo;
		Brasaria_CrashHandler.getInstance().init(activity);
		// Set before checkUpdate, so a Brasaria_Login that arrives during the update check is
		// recorded in Brasaria_IsUpdate_Login and deferred.
		Brasaria_Statics.Brasaria_IsUpdate = true;
		Brasaria_OfflineManager.getInstance().load(activity);
		Brasaria_Channels_Manage.getInstance().init();
		new UpdateManager(activity, new UpdateManager.UpdateCallback() {
			public void exit() {
				Brasaria_Statics.mCallBackListener.Brasaria_ExitGame();
			}
		}).checkUpdate(Brasaria_Statics.get_cfg_value("initUpdateUrl"));
	}

	/** China's mobile network codes of the three carriers. */
	static String simType(String operator) {
		if (operator == null)
			return null;
		// Examples: "46002" matches the first pattern and gives CMCC, "46001" gives CUM, "46011"
		// gives CTM, and a code matching none of the patterns gives null.
		if (operator.matches("4600[0278]"))
			return "CMCC";
		if (operator.matches("4600[169]"))
			return "CUM";
		if (operator.matches("4600[35]|46011"))
			return "CTM";
		return null;
	}

	/**
	 * Pays for one item of the offline fee table (price as the table keys it). The result reaches
	 * the callback; a price or item the table lacks fails at once (102).
	 */
	public void Brasaria_Pay(String propId, String propName, String price, String propCount, String orderId,
			Brasaria_PaymentCallBack callBack) {
		// The item and callback are stored first. Analysis_ChargrInfo is given null rather than
		// the item, and the 102 failure below goes out through Brasaria_Statics, not through
		// callBack directly.
		Brasaria_Entry_Model.getInstance().mChargeInfo = new Brasaria_ChargeInfo(propId, propName, price, propCount, orderId);
		Brasaria_Statics.mPaymentCallBack = callBack;
		if (Brasaria_Channels_Manage.getInstance().Analysis_ChargrInfo(null)) {
			Brasaria_Channels_Manage.getInstance().Pay();
		} else {
			Logs.i("info", "Brasaria_Pay, no charge point for " + propId + " at " + price);
			Brasaria_Statics.PaymentFail(102);
		}
	}

	/** Held back while the update dialog is open; UpdateManager calls it again when it closes. */
	public void Brasaria_Login() {
		if (Brasaria_Statics.Brasaria_IsUpdate) {
			Brasaria_Statics.Brasaria_IsUpdate_Login = true;
			return;
		}
		// When the channel's Login returns false, the SDK's own Brasaria_Authority login runs
		// instead.
		if (!Brasaria_Channels_Manage.getInstance().Login())
			Brasaria_Authority.Login(Brasaria_Entry_Model.mActivity);
	}

	/** The channel switches account itself, or the SDK's own account dialog does ("brasaria"). */
	public void Brasaria_SwitchAccount() {
		if ("brasaria".equals(Brasaria_Channels_Manage.getInstance().SwitchAccount()))
			Brasaria_Authority.SwitchAccount(Brasaria_Entry_Model.mActivity);
	}

	/** The channel's exit dialog; without a channel the game exits at once. */
	public void Brasaria_Exit() {
		if (!Brasaria_Channels_Manage.getInstance().Exit())
			Brasaria_Statics.mCallBackListener.Brasaria_ExitGame();
	}

	/**
	 * Each lifecycle method only passes the call on to the channel manager, so the channel gets
	 * these only if the game calls them from its activity.
	 */
	public void onStart() {
		Brasaria_Channels_Manage.getInstance().onStart();
	}

	public void onResume() {
		Brasaria_Channels_Manage.getInstance().onResume();
	}

	public void onPause() {
		Brasaria_Channels_Manage.getInstance().onPause();
	}

	public void onStop() {
		Brasaria_Channels_Manage.getInstance().onStop();
	}

	public void onRestart() {
		Brasaria_Channels_Manage.getInstance().onRestart();
	}

	public void onDestroy() {
		Brasaria_Channels_Manage.getInstance().Destroyed();
	}

	public void onNewIntent(Intent intent) {
		Brasaria_Channels_Manage.getInstance().onNewIntent(intent);
	}

	public void onSaveInstanceState(Bundle outState) {
		Brasaria_Channels_Manage.getInstance().onSaveInstanceState(outState);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		Brasaria_Channels_Manage.getInstance().ConfigurationChanged(newConfig);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwarded under the channel manager's pay-specific name; no result is handled here.
		Brasaria_Channels_Manage.getInstance().onActivityResultBrasariaPay(requestCode, resultCode, data);
	}
}
