/*
 * Holds one user in memory and keeps a list of accounts in SharedPreferences as one JSON array
 * under a single key. parseToBaseInfo fills the fields from a server answer, and the setters add
 * what the answer lacks (password, tourist type, remember flag). save then writes the whole object
 * to the front of the stored list. getUserInfoList reads that list back into new objects, filtered
 * by the tourist and remembered-password flags.
 */
package brasaria.android.info;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user, parsed from the user centre's answer ({"userInfo":{"id","palmId","userName","token"}}),
 * and the accounts saved on the device, newest first.
 */
public class Brasaria_UserInfo {
	private static final String Prefs_Name = "brasaria_userinfo";
	private static final String Prefs_Key = "userlist";

	private String userToken;
	private String userID;
	private String userName;
	private String userPwd;
	private int userType;// 1 游客
	private int userLoginFlag;// 1 记住密码
	private JSONObject userReturnJson;

	public Brasaria_UserInfo() {
		cleanUserInfo();
	}

	/**
	 * Resets to empty strings and zeros rather than nulls, so the string getters start out
	 * non-null; only getUserReturnJson starts as null.
	 */
	public void cleanUserInfo() {
		userToken = "";
		userID = "";
		userName = "";
		userPwd = "";
		userType = 0;
		userLoginFlag = 0;
		userReturnJson = null;
	}

	/** Reads the user centre's answer: its "userInfo" object holds id, userName and token. */
	public void parseToBaseInfo(JSONObject resp) {
		// A null answer, or one without a userInfo object, leaves every field as it was rather
		// than clearing it. A missing id, userName or token becomes an empty string through
		// optString.
		JSONObject user = resp == null ? null : resp.optJSONObject("userInfo");
		if (user == null) {
			return;
		}
		userReturnJson = user;
		userID = user.optString("id");
		userName = user.optString("userName");
		userToken = user.optString("token");
	}

	public String getUserToken() {
		return userToken;
	}

	public String getUserID() {
		return userID;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserPwd() {
		return userPwd;
	}

	public void setUserPwd(String pwd) {
		userPwd = pwd;
	}

	public void setUserType(int type) {
		userType = type;
	}

	public void setUserLoginFlag(int flag) {
		userLoginFlag = flag;
	}

	public JSONObject getUserReturnJson() {
		return userReturnJson;
	}

	/** Puts the user first in the saved accounts, in place of an earlier entry of the same id. The password is kept only when remembered. */
	public static void save(Context context, Brasaria_UserInfo info) {
		JSONArray list = load(context);
		JSONArray saved = new JSONArray();
		try {
			JSONObject obj = new JSONObject();
			obj.put("id", info.userID);
			obj.put("userName", info.userName);
			obj.put("pwd", info.userLoginFlag == 1 ? info.userPwd : "");
			obj.put("token", info.userToken);
			// type and loginFlag are stored as numbers, so getUserInfoList reads them back with
			// optInt.
			obj.put("type", info.userType);
			obj.put("loginFlag", info.userLoginFlag);
			if (info.userReturnJson != null) {
				obj.put("userInfo", info.userReturnJson);
			}
			saved.put(obj);
			// Earlier entries keep their order behind the new one. Example: stored [A, B, C] and
			// saving B gives [B, A, C]; saving a new D gives [D, A, B, C].
			for (int i = 0; i < list.length(); i++) {
				JSONObject old = list.getJSONObject(i);
				if (!old.optString("id").equals(info.userID)) {
					saved.put(old);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// commit writes synchronously, so a getUserInfoList call right after sees the new list.
		context.getSharedPreferences(Prefs_Name, Context.MODE_PRIVATE).edit()
				.putString(Prefs_Key, saved.toString()).commit();
	}

	/**
	 * The saved accounts, newest first.
	 * @param withTourist also list tourist accounts
	 * @param rememberedOnly list only accounts whose password is remembered
	 */
	public static List<Brasaria_UserInfo> getUserInfoList(Context context, boolean withTourist, boolean rememberedOnly) {
		JSONArray list = load(context);
		List<Brasaria_UserInfo> users = new ArrayList<Brasaria_UserInfo>();
		for (int i = 0; i < list.length(); i++) {
			JSONObject obj = list.optJSONObject(i);
			Brasaria_UserInfo info = new Brasaria_UserInfo();
			info.userID = obj.optString("id");
			info.userName = obj.optString("userName");
			info.userPwd = obj.optString("pwd");
			info.userToken = obj.optString("token");
			info.userType = obj.optInt("type");
			info.userLoginFlag = obj.optInt("loginFlag");
			info.userReturnJson = obj.optJSONObject("userInfo");
			// Example: with withTourist false and rememberedOnly true, a tourist (type 1) is
			// skipped and so is a normal account with loginFlag 0; only remembered non-tourist
			// accounts remain.
			if ((withTourist || info.userType != 1) && (!rememberedOnly || info.userLoginFlag == 1)) {
				users.add(info);
			}
		}
		return users;
	}

	private static JSONArray load(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(Prefs_Name, Context.MODE_PRIVATE);
		try {
			// A missing key reads as "[]" and unparsable text is treated the same way, so callers
			// always get an array, possibly empty.
			return new JSONArray(prefs.getString(Prefs_Key, "[]"));
		} catch (JSONException e) {
			return new JSONArray();
		}
	}
}
