/*
 * Holds only the callback that reports a phone registration's user name, answer, flag and
 * password.
 */
package brasaria.android.account;

import org.json.JSONObject;

/******************************
 * 手机注册: only its callback type is used (Brasaria_Authority_Account implements it).
 */
public class Brasaria_Authority_Regist_phone {
	public interface Regist_Phone_callback {
		public void Regist_Success(String userName, JSONObject json, boolean IsMd5Model, String password);
	}
}
