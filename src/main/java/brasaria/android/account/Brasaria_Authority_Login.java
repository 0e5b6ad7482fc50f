/*
 * Builds the login tab from a layout, reads the typed account and password, and sends them, or a
 * tourist request, through its own Brasaria_LoginAuthority_Net. The answer arrives on the UI
 * thread and stops the loading indicator. It then either shows an error toast or passes type,
 * token, answer, a flag and a password to the Login_callback. An account login's password is kept
 * in mPwd between the click and the answer.
 */
package brasaria.android.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import org.json.JSONObject;

import brasaria.android.account.Brasaria_LoginAuthority_Net.Login_Net_callback;
import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.android.view.Brasaria_Loading;
import brasaria.android.view.Brasaria_Toast;

/******************************
 * 登录页 (the login tab of Brasaria_Authority_Account): account login, Type 0, and tourist login, Type 10.
 */
@SuppressLint("ViewConstructor")
public class Brasaria_Authority_Login extends LinearLayout implements OnClickListener {
	Context mContext;
	Login_callback mLogin_callback;
	private EditText mAccount_edit;
	private EditText mPwd_edit;
	private ImageView mRemember_img;
	private RelativeLayout mRemember_layout;
	private Button mLogin_btn;
	private Button mTourist_btn;
	private Boolean isRemember = true;// 是否记住帐号密码
	String mPwd;

	private Brasaria_LoginAuthority_Net mLoginAuthority_Net;

	public interface Login_callback {
		public void Login_Success(int Type, String result, JSONObject json, boolean IsMd5Model, String password);
	}

	public Brasaria_Authority_Login(Context context, Login_callback mLogin_callback) {
		super(context);
		this.mContext = context;
		this.mLogin_callback = mLogin_callback;

		View view = LayoutInflater.from(mContext).inflate(Brasaria_GetResId.GetId(mContext,
				"brasaria_login_dialog", "layout"), this);
		mLoginAuthority_Net = new Brasaria_LoginAuthority_Net(mContext, mLogin_Net_callback);

		mAccount_edit = (EditText) view.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_login_editText", "id"));
		mPwd_edit = (EditText) view.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_login_pwd_editText", "id"));
		mRemember_layout = (RelativeLayout) view.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_login_remember_layout", "id"));
		mRemember_img = (ImageView) view.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_login_remember_box", "id"));
		mLogin_btn = (Button) view.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_login_btn", "id"));
		mTourist_btn = (Button) view.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_login_tourist_btn", "id"));
		mRemember_layout.setOnClickListener(this);
		mLogin_btn.setOnClickListener(this);
		mTourist_btn.setOnClickListener(this);
	}

	/** 填入已保存的帐号密码 (null leaves a field empty) */
	public void setUserName_Pwd(String userName, String userPwd) {
		mAccount_edit.setText(userName);
		mPwd_edit.setText(userPwd);
	}

	/** 游客登录 */
	public void Login_TouristQuick() {
		showLoading();
		// An empty device id makes the request use this device's Android id.
		mLoginAuthority_Net.RegistQuick("");
	}

	@Override
	public void onClick(View v) {
		if (v == mLogin_btn) {
			// mPwd is stored before the request so that the success callback passes on exactly
			// what was sent.
			mPwd = mPwd_edit.getText().toString();
			String account = mAccount_edit.getText().toString();
			if (checkInput(mContext, account, mPwd)) {
				showLoading();
				mLoginAuthority_Net.Login(account, mPwd);
			}
		} else if (v == mTourist_btn) {
			Login_TouristQuick();
		} else if (v == mRemember_layout) {
			// Starts true; each tap on the remember row flips it and swaps the checkbox image to
			// match.
			isRemember = !isRemember;
			mRemember_img.setImageDrawable(mContext.getResources().getDrawable(
					Brasaria_GetResId.GetId(mContext, isRemember ? "brasaria_checkbox_on" : "brasaria_checkbox_off", "drawable")));
		}
	}

	/** 帐号密码检查 (also the tourist's account binding): both given, no Chinese; else a toast and false. */
	static boolean checkInput(Context context, String account, String pwd) {
		// The checks run in order, account first, so only the first problem is toasted.
		if (Brasaria_Statics.IsNull(account)) {
			Brasaria_Toast.makeText(context, Brasaria_GetResId.GetString(context, "brasaria_tip_regist_account_error"), Toast.LENGTH_SHORT);
		} else if (Brasaria_Statics.IsNull(pwd)) {
			Brasaria_Toast.makeText(context, Brasaria_GetResId.GetString(context, "brasaria_tip_regist_pwd_error"), Toast.LENGTH_SHORT);
		} else if ((pwd.length() != pwd.getBytes().length) || (account.length() != account.getBytes().length)) {
			Brasaria_Toast.makeText(context, Brasaria_GetResId.GetString(context, "brasaria_tip_account_notchinese_error"), Toast.LENGTH_SHORT);
		} else {
			return true;
		}
		return false;
	}

	private void showLoading() {
		Brasaria_Loading.show_Loading(mContext, Brasaria_GetResId.GetString(mContext, "brasaria_net_login_loading"), false);
	}

	private Login_Net_callback mLogin_Net_callback = new Login_Net_callback() {

		@Override
		public void LoginSuccess(int RequestCode, String mToken, JSONObject jsonObj) {
			Brasaria_Loading.stop_Loading();
			if (RequestCode == Brasaria_LoginAuthority_Net.Request_RegistQuick) {
				// A tourist success always passes type 10, the flag true and the fixed password
				// "123456", whatever the remember setting.
				mLogin_callback.Login_Success(Brasaria_LoginAuthority_Net.Request_RegistQuick, mToken, jsonObj, true, "123456");
			} else {
				// Every other answer is reported as an account login, with the remember flag and
				// the password typed at the click.
				mLogin_callback.Login_Success(Brasaria_LoginAuthority_Net.Request_Login, mToken, jsonObj, isRemember, mPwd);
			}
		}

		@Override
		public void LoginFail(int RequestCode, int ErrorStatus, String ErrorMessage) {
			Brasaria_Loading.stop_Loading();
			// On failure the form stays filled so the user can retry.
			Brasaria_Toast.makeText(mContext, Brasaria_Statics.GetToast_Ucenter(mContext, ErrorStatus), Toast.LENGTH_SHORT);
		}
	};
}
