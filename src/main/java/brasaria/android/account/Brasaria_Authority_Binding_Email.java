package brasaria.android.account;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONObject;

import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.android.view.Brasaria_Loading;
import brasaria.android.view.Brasaria_Toast;

/******************************
 * 绑定邮箱 for the signed-in user (Brasaria_Entry_Model's): the callback gets the entrance type
 * back, with result 1 when bound and 0 when skipped.
 */
public class Brasaria_Authority_Binding_Email extends Dialog implements View.OnClickListener {
	Context mContext;
	BindingEmail_callback mBindingEmail_callback;
	private int mType;
	private EditText mEmail_edit;
	private Button mBinding_btn, mSkip_btn;
	private Brasaria_LoginAuthority_Net mLoginAuthority_Net;

	public interface BindingEmail_callback {
		public void callback(int mType, int mResult);
	}

	public Brasaria_Authority_Binding_Email(Context context, BindingEmail_callback callback) {
		super(context, Brasaria_GetResId.GetId(context, "brasaria_LoginDialog", "style"));
		mContext = context;
		mBindingEmail_callback = callback;
	}

	public void setType(int type) {
		mType = type;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Brasaria_GetResId.GetId(mContext, "brasaria_binding_email", "layout"));
		setCanceledOnTouchOutside(false);
		mLoginAuthority_Net = new Brasaria_LoginAuthority_Net(mContext, mLogin_Net_callback);
		mEmail_edit = (EditText) findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_binding_email_editText", "id"));
		mBinding_btn = (Button) findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_binding_email_btn", "id"));
		mSkip_btn = (Button) findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_binding_email_skip", "id"));
		mBinding_btn.setOnClickListener(this);
		mSkip_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == mBinding_btn) {
			String email = mEmail_edit.getText().toString();
			if (!Brasaria_Statics.isEmail(email)) {
				Brasaria_Toast.makeText(mContext, Brasaria_GetResId.GetString(mContext, "brasaria_binding_tip_email_error"), 0);
				return;
			}
			Brasaria_Loading.show_Loading(mContext, Brasaria_GetResId.GetString(mContext, "brasaria_net_binding_loading"), false);
			mLoginAuthority_Net.BindEmail(Brasaria_Entry_Model.getInstance().userInfo.getUserToken(), email);
		} else if (v == mSkip_btn) {
			mBindingEmail_callback.callback(mType, 0);
		}
	}

	@Override
	public void onBackPressed() {
		mBindingEmail_callback.callback(mType, 0);
	}

	private Brasaria_LoginAuthority_Net.Login_Net_callback mLogin_Net_callback = new Brasaria_LoginAuthority_Net.Login_Net_callback() {
		@Override
		public void LoginSuccess(int RequestCode, String mToken, JSONObject jsonObj) {
			Brasaria_Loading.stop_Loading();
			Brasaria_Toast.makeText(mContext, Brasaria_GetResId.GetString(mContext, "brasaria_binding_success"), 0);
			mBindingEmail_callback.callback(mType, 1);
		}

		@Override
		public void LoginFail(int RequestCode, int ErrorStatus, String ErrorMessage) {
			Brasaria_Loading.stop_Loading();
			Brasaria_Toast.makeText(mContext, Brasaria_Statics.GetToast_Ucenter(mContext, ErrorStatus), 0);
		}
	};
}
