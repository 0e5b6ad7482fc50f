/*
 * Keeps a per-user count of tourist logins in private shared preferences named
 * brasaria_quicklogin, keyed by the user id.
 */
package brasaria.android.account;

import android.content.Context;
import android.content.SharedPreferences;

import brasaria.android.pay.Brasaria_Entry_Model;

/******************************
 * 游客登录次数: counts each tourist login on the device, per user id.
 */
public class Brasaria_Account_QuickLogin_Data {
	private static final String Prefs_Name = "brasaria_quicklogin";

	/** Counts this login of the tourist and returns how many there have been, this one included. */
	public static int getLogin_num(String userId) {
		SharedPreferences prefs = Brasaria_Entry_Model.mActivity.getSharedPreferences(Prefs_Name, Context.MODE_PRIVATE);
		// An unknown user id reads as 0, so the first call returns 1; commit writes at once, so
		// the next call sees the new count.
		int num = prefs.getInt(userId, 0) + 1;
		prefs.edit().putInt(userId, num).commit();
		return num;
	}
}
