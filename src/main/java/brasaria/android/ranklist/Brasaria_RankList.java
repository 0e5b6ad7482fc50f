/*
 * Gives the app one shared object for leaderboard calls: submitting a score, setting a nickname or
 * phone, and reading a board's type or top entries. Each call builds a JSON request and hands it,
 * together with a server path, to a new Brasaria_RankList_Util. The caller's
 * Brasaria_RankList_CallBack is wrapped in a listener that turns the reply into a success or
 * failure string. Write calls also carry userId, a millisecond time and a reqkey, which is the hex
 * digest of selected fields joined in a fixed order. The userId is a random UUID created once per
 * install and kept in SharedPreferences, read when the class is first initialized from
 * Brasaria_Entry_Model.mActivity.
 */
package brasaria.android.ranklist;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.tools.android.logs.Logs;

public class Brasaria_RankList {

	/**
	 * Built during class initialization, so the constructor's getUDID runs on first use of the
	 * class and needs Brasaria_Entry_Model.mActivity to be non-null by then.
	 */
	private static final Brasaria_RankList brasaria_RankList = new Brasaria_RankList();
	private static final String PREFS_FILE = "brasaria_device_id.xml";
	private static final String PREFS_DEVICE_ID = "brasaria_device_id";
	/**
	 * Static cache of the stored id, and getUDID reads preferences only while it is null.
	 */
	private static String uuid;
	private Context mContext;
	private String udid = null;

	private Brasaria_RankList() {
		udid = getUDID(Brasaria_Entry_Model.mActivity);
	}

	public static Brasaria_RankList getInstance() {
		return brasaria_RankList;
	}

	/**
	 * 提交某用户在排行榜中的分数
	 * 
	 * @param context
	 * @param rankListId
	 *            排行榜ID
	 * @param score
	 *            当前用户在排行榜的分数
	 * @param level
	 *            当前等级
	 * @param rankList_callBack
	 *            回调
	 */
	public synchronized final void Brasaria_submitRankScore(Context context,
			String rankListId, String score, String level,
			Brasaria_RankList_CallBack rankList_callBack) {
		// The context field is replaced on every call. Because the methods are synchronized, one
		// call cannot swap it while another is building its request.
		mContext = context;
		if (mContext == null) {
			Logs.i("info", "rankList_callBack mContext is null!");
			return;
		}
		// Without a callback the request is not sent, and only the log records it.
		if (rankList_callBack == null) {
			Logs.i("info", "rankList_callBack err Parameters!");
			return;
		}
		Brasaria_RankList_Util rankList_Util = new Brasaria_RankList_Util(
				mContext);
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("rankListId", rankListId);
			jsonObject.put("userId", udid);
			jsonObject.put("score", score);
			String time = String.valueOf(System.currentTimeMillis());
			jsonObject.put("time", time);
			jsonObject.put("level", level);
			// The key covers rankListId, userId, score and time in that order, but not level. For
			// example, 'r1' + 'u1' + '10' + '123' hashes the string 'r1u110123'.
			String reqkey = rankListId + udid + score + time;
			reqkey = encrypt(reqkey);
			jsonObject.put("reqkey", reqkey);
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		rankList_Util.getData(jsonObject, new SubmitRankScoreListener(
				rankList_callBack), "/activity/sdk/submitRankScore.htm");
	}

	/**
	 * 编辑某用户在排行榜中的昵称
	 * 
	 * @param context
	 * @param rankListId
	 *            排行榜ID
	 * @param nickName
	 *            昵称
	 * @param rankList_callBack
	 *            回调
	 */
	public synchronized final void Brasaria_editNickName(Context context,
			String rankListId, String nickName,
			Brasaria_RankList_CallBack rankList_callBack) {
		mContext = context;
		if (mContext == null) {
			Logs.i("info", "rankList_callBack mContext is null!");
			return;
		}
		if (rankList_callBack == null) {
			Logs.i("info", "rankList_callBack err Parameters!");
			return;
		}
		Brasaria_RankList_Util rankList_Util = new Brasaria_RankList_Util(
				mContext);
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("rankListId", rankListId);
			jsonObject.put("userId", udid);
			jsonObject.put("nickName", nickName);
			// Both edit calls use the same editRankUser path. This one sends an empty phone, while
			// Brasaria_editPhone sends an empty nickName.
			jsonObject.put("phone", "");
			String time = String.valueOf(System.currentTimeMillis());
			jsonObject.put("time", time);
			// Here the value hashed in the third slot is nickName, where the score call hashes
			// score.
			String reqkey = rankListId + udid + nickName + time;
			reqkey = encrypt(reqkey);
			jsonObject.put("reqkey", reqkey);
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		rankList_Util.getData(jsonObject, new EditNickNameListener(
				rankList_callBack), "/activity/sdk/editRankUser.htm");
	}

	/**
	 * 编辑某用户在排行榜中的联系方式
	 * 
	 * @param context
	 * @param rankListId
	 *            排行榜ID
	 * @param phone
	 *            手机
	 * @param rankList_callBack
	 *            回调
	 */
	public synchronized final void Brasaria_editPhone(Context context,
			String rankListId, String phone,
			Brasaria_RankList_CallBack rankList_callBack) {
		mContext = context;
		if (mContext == null) {
			Logs.i("info", "rankList_callBack mContext is null!");
			return;
		}
		if (rankList_callBack == null) {
			Logs.i("info", "rankList_callBack err Parameters!");
			return;
		}
		Brasaria_RankList_Util rankList_Util = new Brasaria_RankList_Util(
				mContext);
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("rankListId", rankListId);
			jsonObject.put("userId", udid);
			jsonObject.put("nickName", "");
			jsonObject.put("phone", phone);
			String time = String.valueOf(System.currentTimeMillis());
			jsonObject.put("time", time);
			String reqkey = rankListId + udid + phone + time;
			reqkey = encrypt(reqkey);
			jsonObject.put("reqkey", reqkey);
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		rankList_Util.getData(jsonObject, new EditPhoneListener(
				rankList_callBack), "/activity/sdk/editRankUser.htm");
	}

	/**
	 * 或取排行榜的类型
	 * 
	 * @param context
	 * @param rankListId
	 *            排行榜ID
	 * @param rankList_callBack
	 *            回调
	 */
	public synchronized final void Brasaria_selectRankList(Context context,
			String rankListId, Brasaria_RankList_CallBack rankList_callBack) {
		mContext = context;
		if (mContext == null) {
			Logs.i("info", "rankList mContext is null!");
			return;
		}
		Brasaria_RankList_Util rankList_Util = new Brasaria_RankList_Util(
				mContext);
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("rankListId", rankListId);
			// Unlike the write calls, the request is sent inside the try, so a JSONException
			// reports Brasaria_Fail(null) instead of sending.
			rankList_Util.getData(jsonObject, new SelectRankListListener(
					rankList_callBack), "/activity/sdk/selectRankList.htm");
		} catch (JSONException e2) {
			e2.printStackTrace();
			rankList_callBack.Brasaria_Fail(null);
		}
	}

	/**
	 * 或取排行榜前NN的列表
	 * 
	 * @param context
	 * @param rankListId
	 *            排行榜ID
	 * @param rankList_callBack
	 *            回调
	 */
	public synchronized final void Brasaria_selectRankTopNN(Context context,
			String rankListId, Brasaria_RankList_CallBack rankList_callBack) {
		mContext = context;
		if (mContext == null) {
			Logs.i("info", "rankList mContext is null!");
			return;
		}
		Brasaria_RankList_Util rankList_Util = new Brasaria_RankList_Util(
				mContext);
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("rankListId", rankListId);
			// Unlike selectRankList, this request also sends the device userId.
			jsonObject.put("userId", udid);
			rankList_Util.getData(jsonObject, new SelectRankTopNNListener(
					rankList_callBack), "/activity/sdk/selectRankTopNN.htm");
		} catch (JSONException e2) {
			e2.printStackTrace();
			rankList_callBack.Brasaria_Fail(null);
		}
	}

	/**
	 * Returns 32 lowercase hex characters, computed from r's bytes in the platform default
	 * charset, or null if the digest cannot be created.
	 */
	final private static String encrypt(String r) { // MD5 十六进制摘要
		char strDigit[] = { // 小写十六进制字符表
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
				'e', 'f' 
		};
		try {
			byte strTemp[] = r.getBytes();
			MessageDigest mdTemp = MessageDigest.getInstance("MD5");
			mdTemp.update(strTemp);
			byte[] md = mdTemp.digest();
			int j = md.length;
			char str[] = new char[j * 2];
			int k = 0;
			for (int i = 0; i < j; i++) {
				byte byte0 = md[i];
				// Each byte yields two characters, high nibble first. The mask after >>> drops the
				// sign-extended bits, so byte -1 (0xff) gives 'ff'.
				str[k++] = strDigit[byte0 >>> 4 & 0xf];
				str[k++] = strDigit[byte0 & 0xf];
			}
			return new String(str);
		} catch (Exception e) {

			return null;
		}
	}

	/**
	 * Checks the static cache, then preferences, and only then makes a fresh UUID and commits it.
	 * The same id is therefore returned across restarts until the app's data is cleared.
	 */
	private synchronized String getUDID(Context mContext) {
		if (uuid == null) {
			final SharedPreferences prefs = mContext.getApplicationContext()
					.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
			final String id = prefs.getString(PREFS_DEVICE_ID, null);

			if (id != null) {
				// Use the ids previously computed and stored in the prefs file
				uuid = id;

			} else {
				// Generate a random UUID
				uuid = UUID.randomUUID().toString();
				// Write the value out to the prefs file
				prefs.edit().putString(PREFS_DEVICE_ID, uuid).commit();

			}
		}
		return uuid;
	}

	//提交用户的排行榜分数
	private static class SubmitRankScoreListener implements Brasaria_RankList_Util.Listener {
		private final Brasaria_RankList_CallBack callBack;

		SubmitRankScoreListener(Brasaria_RankList_CallBack callBack) {
			this.callBack = callBack;
		}

		/**
		 * Success needs status to equal the string "0", so a numeric 0 goes to Brasaria_Fail. A
		 * missing status makes get throw, which also ends in Brasaria_Fail(null).
		 */
		public void GetSuccess(JSONObject data) {
			try {
				if (data.get("status") != null && data.get("status").equals("0")) {
					// Passes the whole reply, status included.
					callBack.Brasaria_Success(data.toString());

				} else {
					callBack.Brasaria_Fail(null);
				}
			} catch (JSONException e) {

				e.printStackTrace();
				callBack.Brasaria_Fail(null);
			}
		}

		@Override
		public void GetFail(JSONObject data) {
			// Forwards the failure reply as a string when there is one, and null otherwise.
			if (data == null)
				callBack.Brasaria_Fail(null);
			else
				callBack.Brasaria_Fail(data.toString());
		}
	}

	// 编辑用户的昵称
	private static class EditNickNameListener implements Brasaria_RankList_Util.Listener {

		private final Brasaria_RankList_CallBack callBack;

		EditNickNameListener(Brasaria_RankList_CallBack callBack) {
			this.callBack = callBack;
		}

		public void GetSuccess(JSONObject data) {
			try {
				if (data.get("status") != null && data.get("status").equals("0")) {
					callBack.Brasaria_Success(data.toString());

				} else {
					callBack.Brasaria_Fail(null);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				callBack.Brasaria_Fail(null);

			}
		}

		@Override
		public void GetFail(JSONObject data) {
			if (data == null)
				callBack.Brasaria_Fail(null);
			else
				callBack.Brasaria_Fail(data.toString());
		}
	}

	// 编辑用户的联系方式
	private static class EditPhoneListener implements Brasaria_RankList_Util.Listener {
		private final Brasaria_RankList_CallBack callBack;

		EditPhoneListener(Brasaria_RankList_CallBack callBack) {
			this.callBack = callBack;
		}

		public void GetSuccess(JSONObject data) {
			try {
				if (data.get("status") != null && data.get("status").equals("0")) {
					// Unlike the other write listeners, success passes only the nested data
					// object, and a reply without one counts as a failure.
					callBack.Brasaria_Success(data.getJSONObject("data").toString());

				} else {
					callBack.Brasaria_Fail(null);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				callBack.Brasaria_Fail(null);

			}
		}

		@Override
		public void GetFail(JSONObject data) {
			if (data == null)
				callBack.Brasaria_Fail(null);
			else
				callBack.Brasaria_Fail(data.toString());
		}
	}

	// 或取排行榜的类型
	private static class SelectRankListListener implements Brasaria_RankList_Util.Listener {
		private final Brasaria_RankList_CallBack callBack;

		SelectRankListListener(Brasaria_RankList_CallBack callBack) {
			this.callBack = callBack;
		}

		public void GetSuccess(JSONObject data) {
			try {
				Logs.i("info", "str=" + data);
				// There is no status check here, so any reply with a data object is a success.
				// Exception is caught broadly, so a null reply also becomes Brasaria_Fail(null).
				callBack.Brasaria_Success(data.getJSONObject("data").toString());
			} catch (Exception e) {
				e.printStackTrace();
				callBack.Brasaria_Fail(null);
			}
		}

		@Override
		public void GetFail(JSONObject data) {
			if (data == null)
				callBack.Brasaria_Fail(null);
			else
				callBack.Brasaria_Fail(data.toString());
		}

	}

	// 或取排行榜前NN的列表
	private static class SelectRankTopNNListener implements Brasaria_RankList_Util.Listener {
		private final Brasaria_RankList_CallBack callBack;

		SelectRankTopNNListener(Brasaria_RankList_CallBack callBack) {
			this.callBack = callBack;
		}

		public void GetSuccess(JSONObject data) {
			Logs.i("info", "str=" + data);
			try {
				// Expects data to be an array; an object or a missing value throws JSONException
				// and reports failure.
				callBack.Brasaria_Success(data.getJSONArray("data").toString());
			} catch (JSONException e) {
				callBack.Brasaria_Fail(null);
				e.printStackTrace();
			}
		}

		@Override
		public void GetFail(JSONObject data) {
			if (data == null)
				callBack.Brasaria_Fail(null);
			else
				callBack.Brasaria_Fail(data.toString());
		}
	}
}
