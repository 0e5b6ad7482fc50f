/*
 * Reuses the phone binding's dialog and flow with the resource names switched to email. It
 * replaces only the validation and the request.
 */
package brasaria.android.account;

import android.content.Context;

import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_Statics;

/******************************
 * 绑定邮箱 for the signed-in user (Brasaria_Entry_Model's): the phone binding dialog with an e-mail
 * address in place of the number.
 */
public class Brasaria_Authority_Binding_Email extends Brasaria_Authority_Binding {

	public interface BindingEmail_callback extends Binding_callback {
	}

	public Brasaria_Authority_Binding_Email(Context context, BindingEmail_callback callback) {
		super(context, callback);
		mKind = "email";
	}

	public void setType(int type) {
		// No user info is kept: bind takes the token from Brasaria_Entry_Model's user, so only the
		// entrance type matters here.
		setUserinfo(null, type);
	}

	@Override
	boolean isValid(String email) {
		return Brasaria_Statics.isEmail(email);
	}

	@Override
	void bind(String email) {
		mLoginAuthority_Net.BindEmail(Brasaria_Entry_Model.getInstance().userInfo.getUserToken(), email);
	}
}
