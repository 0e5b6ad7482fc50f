/*
 * Keeps the SDK's process-wide state in static fields, with the helpers around it: a config asset
 * read once and cached, the request header built from phone info and config, small text checks,
 * and the reports that turn login and payment results into calls on the game's listeners. The
 * payment reports read the current order from Brasaria_Entry_Model. mCallBackListener and
 * mPaymentCallBack must be set before any report, because the report methods call them without a
 * null check.
 */
package brasaria.android.pay;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Environment;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Random;

import org.json.JSONObject;

import brasaria.android.callback.Brasaria_CallBackListener;
import brasaria.android.callback.Brasaria_PaymentCallBack;
import brasaria.android.info.Brasaria_ChargeInfo;
import brasaria.android.servicecode.info.Brasaria_ServiceCode_Info;
import brasaria.tools.android.logs.Logs;

/**
 * The SDK's shared state and helpers: config, keys, the game's callbacks and the reports to them.
 */
public class Brasaria_Statics {

	/** The SDK config asset (key=value lines). */
	public static final String CFG_FILE = "brasaria_cfg.properties";

	/**
	 * Sent as sdkVer both in getHeader and in the statistics log body.
	 */
	public static String SDKVER = "";
	public static String SecretKey;
	public static String SecretDK;
	/** "CMCC", "CUM" or "CTM" from the SIM operator, null for any other. */
	public static String mSimType;
	public static HashMap<String, String> mMapPhoneInfo;
	public static Brasaria_CallBackListener mCallBackListener;
	public static Brasaria_PaymentCallBack mPaymentCallBack;
	public static String Brasaria_Authority_BindingMode;
	public static boolean Brasaria_IsUpdate;
	public static boolean Brasaria_IsUpdate_Login;

	/**
	 * Null until the first read succeeds; a failed read leaves it null, so the next call tries
	 * again.
	 */
	private static Properties mCfg;

	public static String get_cfg_value(String key) {
		// Reads through the game activity, so Brasaria_Entry_Model.mActivity must be set for the
		// first call unless the config is already cached.
		return get_cfg_value(Brasaria_Entry_Model.mActivity, key);
	}

	/** The same config read through any context (the crash reporter's, before SDK init). */
	public static String get_cfg_value(Context ctx, String key) {
		// Only the first successful load reads the asset; later calls answer from the cache,
		// whatever context they pass.
		if (mCfg == null) {
			try {
				Properties p = new Properties();
				InputStream in = ctx.getAssets().open(CFG_FILE);
				p.load(in);
				in.close();
				mCfg = p;
			} catch (Exception e) {
				Logs.e("info", "get_cfg_value is error, e == " + e);
				// Returning null here looks the same as a missing key, so callers cannot tell the
				// two apart.
				return null;
			}
		}
		return mCfg.getProperty(key);
	}

	public static HashMap<String, String> getHeader() {
		HashMap<String, String> header = new HashMap<String, String>();
		// Phone info goes in first, so sdkVer, serviceId and channelId always replace any phone
		// entries of the same name.
		if (mMapPhoneInfo != null)
			header.putAll(mMapPhoneInfo);
		header.put("sdkVer", SDKVER);
		// A value that IsNull rejects is sent as "" instead of null.
		header.put("serviceId", IsNull(get_cfg_value("serviceId")) ? "" : get_cfg_value("serviceId"));
		header.put("channelId", IsNull(get_cfg_value("channelId")) ? "" : get_cfg_value("channelId"));
		return header;
	}

	public static String GetEnableInterface(boolean userCenter, boolean floatFrame, boolean switchAccount) {
		JSONObject json = new JSONObject();
		// put is declared to throw JSONException; with these fixed keys the result always holds
		// the three flags.
		try {
			json.put("userCenter", userCenter);
			json.put("floatFrame", floatFrame);
			json.put("switchAccount", switchAccount);
		} catch (Exception e) {
		}
		return json.toString();
	}

	/** Now as "yyyy-MM-dd HH:mm:ss". */
	public static String getTimeDate() {
		// A new formatter is made on each call and uses the device's default time zone and locale.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * Each character is drawn evenly from 26 lowercase letters and 10 digits; a length of 0 or
	 * less gives "", and length 4 might give "a7k0".
	 */
	public static String CreateRandomString(int length) {
		String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
		Random random = new Random();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++)
			sb.append(chars.charAt(random.nextInt(chars.length())));
		return sb.toString();
	}

	public static boolean IsNull(String str) {
		return Brasaria_ServiceCode_Info.IsNull(str);
	}

	public static String base64encode(String str) {
		return Brasaria_ServiceCode_Info.base64encode(str);
	}

	public static String GetSDCardPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	public static boolean IsLANDSCAPE() {
		return Brasaria_Entry_Model.mActivity.getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_LANDSCAPE;
	}

	public static boolean isSpaces(String str) {
		// True when str holds at least one ordinary space; tabs do not count, and null throws.
		return str.contains(" ");
	}

	public static boolean isAccount(String str) {
		// matches tests the whole string, so it needs at least one character and only letters,
		// digits or '_': "a_1" passes, while "a-1" and "" fail.
		return str.matches("[A-Za-z0-9_]+");
	}

	public static boolean isEmail(String str) {
		return str.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}

	public static boolean isNumeric(String str) {
		// Only ASCII digits, at least one; signs, decimal points and "" fail.
		return str.matches("[0-9]+");
	}

	/** The message for a user-centre error status: string brasaria_ucenter_<status>, else the status. */
	public static String GetToast_Ucenter(Context ctx, int status) {
		int id = Brasaria_GetResId.GetId(ctx, "brasaria_ucenter_" + status, "string");
		// GetId returns 0 when the string resource is absent, so status 7 without
		// brasaria_ucenter_7 gives "[7]".
		return id != 0 ? ctx.getString(id) : "[" + status + "]";
	}

	public static void LoginSuccess(String token, String userInfo) {
		// Calls the listener directly on the caller's thread.
		mCallBackListener.Brasaria_LoginSuccess(token, userInfo);
	}

	public static void LoginFail(int code, String msg) {
		Logs.i("info", "LoginFail, code == " + code + ", msg == " + msg);
		// Only the code reaches the game; the message is only logged.
		mCallBackListener.Brasaria_LoginFail(code);
	}

	public static void SwitchingLoginSuccess(String token, String userInfo) {
		mCallBackListener.Brasaria_SwitchingAccount(true, token, userInfo);
	}

	public static void SwitchingLoginFail() {
		// A failed switch is reported with an empty token and empty user info.
		mCallBackListener.Brasaria_SwitchingAccount(false, "", "");
	}

	public static void PaymentSuccess() {
		// The order JSON is built twice from the charge info as it is at that moment: once for the
		// log and once for the callback.
		Logs.i("info", "PaymentSuccess, order == " + order());
		// Success always reports code 0 with the text "success".
		mPaymentCallBack.Brasaria_PaymentSuccess(0, "success", order());
	}

	/** A carrier's success with its own result flags; they are only logged. */
	public static void PaymentSuccess(boolean sms, int code, int count) {
		Logs.i("info", "PaymentSuccess, sms == " + sms + ", code == " + code + ", count == " + count);
		PaymentSuccess();
	}

	/** 102 failed, 103 cancelled. */
	public static void PaymentFail(int code) {
		Logs.i("info", "PaymentFail, code == " + code + ", order == " + order());
		// Every code except 103 is reported as "fail": 102 gives "fail" and 103 gives "cancel".
		mPaymentCallBack.Brasaria_PaymentFail(code, code == 103 ? "cancel" : "fail", order());
	}

	private static String order() {
		// mChargeInfo must be set; the result carries the order and prop ids under orderId and
		// propId.
		Brasaria_ChargeInfo info = Brasaria_Entry_Model.getInstance().mChargeInfo;
		JSONObject json = new JSONObject();
		try {
			json.put("orderId", info.getOrderId());
			json.put("propId", info.getPropId());
		} catch (Exception e) {
		}
		return json.toString();
	}
}
