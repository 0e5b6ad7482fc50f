/*
 * Lets a tourist set an account name and password, checked by the login page's rules, and posts
 * them to the user centre with the tourist's token. Whatever the outcome, the caller gets a
 * login-shaped JSON, always after the dialog is dismissed: the binding answer on success, or the
 * stored tourist answer on skip or back. setUserInfo must be called before the user presses bind.
 */
package brasaria.android.account;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.android.view.Brasaria_Loading;
import brasaria.android.view.Brasaria_Toast;

/******************************
 * 游客绑定帐号: gives the tourist account a name and password. The callback gets the user centre's
 * answer to the binding, or the tourist's own login answer when skipped; both have the login's shape.
 */
public class Brasaria_Authority_Binding_Account extends Dialog implements View.OnClickListener {
	Context mContext;
	BindingAccount_callback mBindingAccount_callback;
	private String mToken;
	private JSONObject mJson;
	private EditText mAccount_edit, mPwd_edit;
	private Button mBinding_btn, mSkip_btn;
	private Brasaria_LoginAuthority_Net mLoginAuthority_Net;

	public interface BindingAccount_callback {
		public void callback(JSONObject mjsonObject);
	}

	public Brasaria_Authority_Binding_Account(Context context, BindingAccount_callback callback, int theme) {
		super(context, theme);
		mContext = context;
		mBindingAccount_callback = callback;
	}

	public void setUserInfo(String token, JSONObject json) {
		mToken = token;
		mJson = json;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Brasaria_GetResId.GetId(mContext, "brasaria_binding_account_dialog", "layout"));
		setCanceledOnTouchOutside(false);
		mLoginAuthority_Net = new Brasaria_LoginAuthority_Net(mContext, mLogin_Net_callback);
		mAccount_edit = (EditText) findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_binding_account_editText", "id"));
		mPwd_edit = (EditText) findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_binding_account_pwd_editText", "id"));
		mBinding_btn = (Button) findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_binding_account_btn", "id"));
		mSkip_btn = (Button) findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_binding_account_skip", "id"));
		mBinding_btn.setOnClickListener(this);
		mSkip_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == mBinding_btn) {
			String account = mAccount_edit.getText().toString();
			String pwd = mPwd_edit.getText().toString();
			// checkInput shows its own toast on bad input, so a false result just returns with
			// nothing sent.
			if (Brasaria_Authority_Login.checkInput(mContext, account, pwd)) {
				Brasaria_Loading.show_Loading(mContext, Brasaria_GetResId.GetString(mContext, "brasaria_net_binding_loading"), false);
				mLoginAuthority_Net.BindAccount(mToken, account, pwd);
			}
		} else if (v == mSkip_btn) {
			dismiss();
			mBindingAccount_callback.callback(mJson);
		}
	}

	@Override
	public void onBackPressed() {
		dismiss();
		mBindingAccount_callback.callback(mJson);
	}

	private Brasaria_LoginAuthority_Net.Login_Net_callback mLogin_Net_callback = new Brasaria_LoginAuthority_Net.Login_Net_callback() {
		@Override
		public void LoginSuccess(int RequestCode, String token, JSONObject jsonObj) {
			Brasaria_Loading.stop_Loading();
			dismiss();
			// The binding answer replaces the tourist's answer as the result that is handed on.
			mBindingAccount_callback.callback(jsonObj);
		}

		@Override
		public void LoginFail(int RequestCode, int ErrorStatus, String ErrorMessage) {
			// A failed binding keeps the dialog open for another try; the caller hears nothing
			// until success, skip or back.
			Brasaria_Loading.stop_Loading();
			Brasaria_Toast.makeText(mContext, Brasaria_Statics.GetToast_Ucenter(mContext, ErrorStatus), Toast.LENGTH_SHORT);
		}
	};
}
