/*
 * Asks for a phone number, checks its form and sends it to the user centre with the user's token,
 * and the net callback then reports to the caller. The layout, view ids and tip strings are looked
 * up by names built from mKind. isValid and bind are the two steps a subclass replaces.
 * setUserinfo must come before the bind click, since bind reads the token from it.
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

import brasaria.android.info.Brasaria_UserInfo;
import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.android.view.Brasaria_Loading;
import brasaria.android.view.Brasaria_Toast;

/******************************
 * 绑定手机号 (and, through Brasaria_Authority_Binding_Email, 绑定邮箱): the callback gets the entrance
 * type back, with result 1 when bound and 0 when skipped.
 */
public class Brasaria_Authority_Binding extends Dialog implements View.OnClickListener {
	Context mContext;
	Binding_callback mBinding_callback;
	private Brasaria_UserInfo mUserInfo;
	private int mType;
	/** what is bound: the part of the layout's, ids' and tip's names */
	String mKind = "phone";
	private EditText mEdit;
	private Button mBinding_btn, mSkip_btn;
	Brasaria_LoginAuthority_Net mLoginAuthority_Net;

	public interface Binding_callback {
		public void callback(int mType, int mResult);
	}

	public Brasaria_Authority_Binding(Context context, Binding_callback callback) {
		super(context, Brasaria_GetResId.GetId(context, "brasaria_LoginDialog", "style"));
		mContext = context;
		mBinding_callback = callback;
	}

	public void setUserinfo(Brasaria_UserInfo userInfo, int type) {
		mUserInfo = userInfo;
		mType = type;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mKind is read here, on the first show, so a subclass must set it in its constructor for
		// its own layout and ids to be found.
		setContentView(Brasaria_GetResId.GetId(mContext, "brasaria_binding_" + mKind, "layout"));
		setCanceledOnTouchOutside(false);
		mLoginAuthority_Net = new Brasaria_LoginAuthority_Net(mContext, mLogin_Net_callback);
		mEdit = (EditText) findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_binding_" + mKind + "_editText", "id"));
		mBinding_btn = (Button) findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_binding_" + mKind + "_btn", "id"));
		mSkip_btn = (Button) findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_binding_" + mKind + "_skip", "id"));
		mBinding_btn.setOnClickListener(this);
		mSkip_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == mBinding_btn) {
			String text = mEdit.getText().toString();
			if (!isValid(text)) {
				Brasaria_Toast.makeText(mContext, Brasaria_GetResId.GetString(mContext, "brasaria_binding_tip_" + mKind + "_error"), Toast.LENGTH_SHORT);
				return;
			}
			Brasaria_Loading.show_Loading(mContext, Brasaria_GetResId.GetString(mContext, "brasaria_net_binding_loading"), false);
			bind(text);
		} else if (v == mSkip_btn) {
			// Skip and back both report result 0. This class never dismisses itself; reporting
			// through the callback is all it does.
			mBinding_callback.callback(mType, 0);
		}
	}

	boolean isValid(String phone) {
		// The whole string must match: a 1 followed by ten digits, eleven in all. For example
		// 13800000000 passes, while +8613800000000 or a ten-digit number fails.
		return phone.matches("1[0-9]{10}");
	}

	void bind(String phone) {
		mLoginAuthority_Net.BindPhone(mUserInfo.getUserToken(), phone);
	}

	@Override
	public void onBackPressed() {
		mBinding_callback.callback(mType, 0);
	}

	private Brasaria_LoginAuthority_Net.Login_Net_callback mLogin_Net_callback = new Brasaria_LoginAuthority_Net.Login_Net_callback() {
		@Override
		public void LoginSuccess(int RequestCode, String mToken, JSONObject jsonObj) {
			Brasaria_Loading.stop_Loading();
			Brasaria_Toast.makeText(mContext, Brasaria_GetResId.GetString(mContext, "brasaria_binding_success"), Toast.LENGTH_SHORT);
			mBinding_callback.callback(mType, 1);
		}

		@Override
		public void LoginFail(int RequestCode, int ErrorStatus, String ErrorMessage) {
			Brasaria_Loading.stop_Loading();
			Brasaria_Toast.makeText(mContext, Brasaria_Statics.GetToast_Ucenter(mContext, ErrorStatus), Toast.LENGTH_SHORT);
		}
	};
}
