/*
 * Builds each user-centre request as {"common":{"interfaceId":...},"options":{...}} from
 * name/value pairs. It sends the request on a new thread and hands the parsed answer back through
 * a main-looper handler. Each public method only picks the request code, interface id and fields,
 * then calls request. answer turns the decrypted response into LoginSuccess or LoginFail. Calls
 * never wait on one another, so overlapping requests answer in whatever order they finish, each
 * with its own code.
 */
package brasaria.android.account;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.tools.android.http.Brasaria_Go_Http;
import brasaria.tools.android.logs.Logs;
import brasaria.tools.android.secret.DK_CreateSecret;

/******************************
 * 用户中心网络请求: the request is DES-encrypted JSON posted as jsonStr=...&dk=..., the answer is
 * DES-encrypted {"status":0,"userInfo":{...}} (status other than 0 is an error). The callbacks come
 * on the UI thread, with the request code of the call.
 */
public class Brasaria_LoginAuthority_Net {
	private static final String Log_Tag = "Brasaria_LoginAuthority_Net ==>";
	public static final int Request_Login = 0;
	public static final int Request_Regist = 9;
	public static final int Request_RegistQuick = 10;
	public static final int Request_BindAccount = 11;
	public static final int Request_BindPhone = 12;
	public static final int Request_BindEmail = 13;
	/** status given to LoginFail when the user centre cannot be reached or answers nothing readable */
	public static final int Status_NetError = 1000;

	public interface Login_Net_callback {
		public void LoginSuccess(int RequestCode, String mToken, JSONObject jsonObj);

		public void LoginFail(int RequestCode, int ErrorStatus, String ErrorMessage);
	}

	private Context mContext;
	private Login_Net_callback mCallback;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public Brasaria_LoginAuthority_Net(Context context, Login_Net_callback callback) {
		mContext = context;
		mCallback = callback;
	}

	public void Login(String account, String pwd) {
		request(Request_Login, "login", new String[] { "uname", account, "pwd", pwd });
	}

	public void Regist(String phone, String account, String pwd, String code) {
		request(Request_Regist, "regist", new String[] { "phone", phone, "uname", account, "pwd", pwd, "code", code });
	}

	/** 游客注册/登录: an empty device id stands for this device's. */
	public void RegistQuick(String deviceId) {
		if (Brasaria_Statics.IsNull(deviceId)) {
			deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		request(Request_RegistQuick, "registQuick", new String[] { "deviceId", deviceId == null ? "" : deviceId });
	}

	public void BindAccount(String token, String account, String pwd) {
		request(Request_BindAccount, "bindAccount", new String[] { "token", token, "uname", account, "pwd", pwd });
	}

	public void BindPhone(String token, String phone) {
		request(Request_BindPhone, "bindPhone", new String[] { "token", token, "phone", phone });
	}

	public void BindEmail(String token, String email) {
		request(Request_BindEmail, "bindEmail", new String[] { "token", token, "email", email });
	}

	private void request(final int requestCode, String interfaceId, String[] options) {
		final JSONObject req = new JSONObject();
		try {
			JSONObject common = new JSONObject();
			common.put("interfaceId", interfaceId);
			JSONObject opts = new JSONObject();
			// options holds name, value, name, value and so on, and every method here passes
			// pairs; an odd length would read past the end.
			for (int i = 0; i < options.length; i += 2) {
				opts.put(options[i], options[i + 1]);
			}
			req.put("common", common);
			req.put("options", opts);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new Thread() {
			@Override
			public void run() {
				JSONObject resp = null;
				try {
					String body = "jsonStr=" + DK_CreateSecret.EncryptByDESFromStringKey(req.toString(), Brasaria_Statics.SecretKey)
							+ "&dk=" + Brasaria_Statics.SecretDK;
					String answer = new Brasaria_Go_Http(mContext).Get_HttpString(Brasaria_Entry_Model.getInstance().netInitData.getUser_url() + "/uMember/userLoginMgr.do",
							body, false, true, Brasaria_Statics.getHeader(), 0);
					// A null answer leaves resp null, and so does any exception from the network,
					// decryption or parsing; all of these end as Status_NetError.
					if (answer != null) {
						resp = new JSONObject(DK_CreateSecret.DecryptByDESFromStringKey(answer, Brasaria_Statics.SecretKey));
					}
				} catch (Exception e) {
					Logs.e(Log_Tag, "request " + requestCode + " failed: " + e);
				}
				final JSONObject result = resp;
				// Posting to the main looper lets the callbacks touch views directly.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						answer(requestCode, result);
					}
				});
			}
		}.start();
	}

	private void answer(int requestCode, JSONObject resp) {
		if (resp == null) {
			mCallback.LoginFail(requestCode, Status_NetError, "");
		} else if (resp.optInt("status", Status_NetError) != 0) {
			mCallback.LoginFail(requestCode, resp.optInt("status", Status_NetError), resp.optString("desc"));
		} else {
			JSONObject user = resp.optJSONObject("userInfo");
			// A success without userInfo still succeeds, with an empty token. The whole response,
			// not just userInfo, goes to the callback.
			mCallback.LoginSuccess(requestCode, user == null ? "" : user.optString("token"), resp);
		}
	}
}
