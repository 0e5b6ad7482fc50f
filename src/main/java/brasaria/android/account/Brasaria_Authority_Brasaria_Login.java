/*
 * A login dialog that signs in with an account name and password. It also offers links to quick
 * registration, password recovery and a list of saved accounts. onCreate builds the views, creates
 * the network helper with mLogin_Net_callback, and fills the fields from the first saved account.
 * The login button runs Login_auth, which checks the input, shows a loading indicator and calls
 * mLoginAuthority_Net.Login. The callback then either saves the user and publishes it to
 * Brasaria_Entry_Model, or shows an error toast. Pressing back dismisses the dialog and reports
 * the login as failed to Brasaria_Statics.
 */
package brasaria.android.account;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import brasaria.android.info.Brasaria_UserInfo;
import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.android.view.Brasaria_Loading;
import brasaria.android.view.Brasaria_Toast;
import brasaria.tools.android.logs.Logs;

/******************************
 * 渠道(中文)登陆
 */
public class Brasaria_Authority_Brasaria_Login extends Dialog implements View.OnClickListener {
	private static final String Log_Tag = "Authority_Binding_Account  ==>";
	
	Context mContext;
	
	/**
	 * Full-screen dialog created in onCreate; it only appears when the find-password row is tapped
	 * and given a URL.
	 */
	private Brasaria_Authority_Webview mWebview;
	
	/**
	 * Created in onCreate. Every login result comes back through mLogin_Net_callback.
	 */
	private Brasaria_LoginAuthority_Net mLoginAuthority_Net;
	/**
	 * Replaced in onCreate. On success it is cleared, filled from the server reply and set as the
	 * entry model's current userInfo.
	 */
	Brasaria_UserInfo mBrasaria_UserInfo = null;
	
	private Button mQuick_Regist_btn,mLogin_btn;
	EditText mAccount_edit,mPwd_edit;
	private RelativeLayout mRemember_layout,mFindpwd_layout;
	private ImageView mPullImag,mRememberBox;
	/**
	 * Copied from the edit fields when a button is tapped. mPwd is kept because the success
	 * callback stores the typed password in the user info.
	 */
	String mAccount,mPwd;
	/**
	 * Flipped by the remember row. It is read only on a successful login, where true sets the
	 * login flag to 1 before saving.
	 */
	Boolean isRemember = true;
	
	public Brasaria_Authority_Brasaria_Login(Context context , int theme) {
		super(context,theme);
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logs.i("info", Log_Tag + "onCreate ");
		
		setContentView(Brasaria_GetResId.GetId(mContext, "brasaria_account_ourpalmlogin", "layout"));
		setCanceledOnTouchOutside(false);
		
		mBrasaria_UserInfo = new Brasaria_UserInfo();
		// Field initializers run before the constructor body, so mLogin_Net_callback is already
		// set when it is passed here.
		mLoginAuthority_Net = new Brasaria_LoginAuthority_Net(mContext,mLogin_Net_callback);
		
		// All of the dialog's controls are looked up inside this container view, not the dialog
		// root.
		View view = findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_binding_account", "id"));
		
		mAccount_edit = (EditText)view.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_login_editText", "id"));
		mAccount_edit.requestFocus();
		mPwd_edit = (EditText)view.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_login_pwd_editText", "id"));
		mPwd_edit.requestFocus();
		
		mQuick_Regist_btn = (Button)view.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_login_quick_btn", "id"));
		mQuick_Regist_btn.setText(Brasaria_GetResId.GetString(mContext, "brasaria_dialog_quick_regist_btn"));
		mLogin_btn = (Button)view.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_login_btn", "id"));
		mRemember_layout = (RelativeLayout)view.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_login_remember_layout", "id"));
		mFindpwd_layout = (RelativeLayout)view.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_login_findpwd_layout", "id"));
		
		mRememberBox = (ImageView)view.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_login_remember_box", "id"));
		mPullImag = (ImageView)view.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_login_input_pull", "id"));
		
		mQuick_Regist_btn.setOnClickListener(Brasaria_Authority_Brasaria_Login.this);
		mLogin_btn.setOnClickListener(Brasaria_Authority_Brasaria_Login.this);
		mRemember_layout.setOnClickListener(Brasaria_Authority_Brasaria_Login.this);
		mFindpwd_layout.setOnClickListener(Brasaria_Authority_Brasaria_Login.this);
		mPullImag.setOnClickListener(Brasaria_Authority_Brasaria_Login.this);
		
		mWebview = new Brasaria_Authority_Webview(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

		
		//读取已保存的帐号，填入第一条
		List<Brasaria_UserInfo> mlist = Brasaria_UserInfo.getUserInfoList(mContext , false , true);
		if(mlist != null && mlist.size() > 0){
			Brasaria_UserInfo userinfo = mlist.get(0);
			mAccount_edit.setText(userinfo.getUserName());
			mPwd_edit.setText(userinfo.getUserPwd());
		}
		
	}

	@Override
	public void onClick(View v) {
		
		if(v== mQuick_Regist_btn){
			// This dialog is closed before the registration dialog opens, so the two are never
			// shown together.
			dismiss();
			new Brasaria_Authority_Brasaria_Regist(mContext,Brasaria_GetResId.GetId(mContext, "brasaria_LoginDialog", "style")).show();
		}
		else if(v == mLogin_btn)
		{
			Login_auth();
		}
		else if(v== mRemember_layout){
			// The checkbox image is swapped to match the new state on every tap.
			isRemember = !isRemember;
			mRememberBox.setImageDrawable(mContext.getResources().getDrawable(
					 isRemember? Brasaria_GetResId.GetId(mContext, "brasaria_checkbox_on", "drawable"):
						         Brasaria_GetResId.GetId(mContext, "brasaria_checkbox_off", "drawable")));
		}
		else if(v== mFindpwd_layout){
			mAccount = mAccount_edit.getText().toString();
			// The string's length differs from its byte count in the default charset (UTF-8 on
			// Android) when any character needs more than one byte. Example: "ab" gives 2 and 2,
			// so it passes; "a中" gives 2 and 4, so it is rejected with a toast.
			if(mAccount.length() != mAccount.getBytes().length){
				Brasaria_Toast.makeText(mContext, Brasaria_GetResId.GetString(mContext, "brasaria_tip_account_notchinese_error"), Toast.LENGTH_SHORT);
				return;
			}

			// The account is Base64-encoded and stored under "uname". The JSON text is then
			// URL-encoded as the jsonStr query parameter, appended to the user URL plus the
			// forgetPwd path. If put throws, the exception is only logged and the URL is built
			// without "uname".
			String number = Brasaria_Statics.base64encode(mAccount);
			JSONObject object = new JSONObject();
			try {
				object.put("uname", number);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String url = Brasaria_Entry_Model.getInstance().netInitData.getUser_url()+"/sdk/forgetPwd.do" + "?jsonStr=" +  Uri.encode(object.toString());
			mWebview.show_webview(url);
		}
		else if(v == mPullImag){
			// Choosing an entry in the pull list calls mTouch_callback, which overwrites both
			// fields with that saved account and password.
			new Brasaria_Authority_Account_PullList(mContext, mTouch_callback, Brasaria_GetResId.GetId(mContext, "brasaria_LoginDialog", "style")).show();
		}
	}
	
	/*****************
	 * 密码帐号列表监听
	 */
	private Brasaria_Authority_Account_PullList.PullList_Touch_callback mTouch_callback = new Brasaria_Authority_Account_PullList.PullList_Touch_callback() {
		
		@Override
		public void onTouch(int position,String Account,String Pwd) {
			Logs.i("info","========= mTouch_callback ====");
			mAccount_edit.setText(Account);
			mPwd_edit.setText(Pwd);
		}
	};

	@Override
    public boolean dispatchKeyEvent(KeyEvent keyevent)
    {
		// On key release, back dismisses the dialog and reports a failed login with code 11 and
		// the cancel message. Menu and search are swallowed.
		if (keyevent.getAction() == KeyEvent.ACTION_UP) {
			switch (keyevent.getKeyCode()) {
			case KeyEvent.KEYCODE_MENU:
				return true;
			case KeyEvent.KEYCODE_BACK:
				dismiss();
				String Loginfail = Brasaria_GetResId.GetString(mContext, "brasaria_LoginFail_Login_Cancel");
				Brasaria_Statics.LoginFail(11, Loginfail);
				return true;
			case KeyEvent.KEYCODE_SEARCH:
				return true;
			}
		}
		// Back, menu and search are also consumed on press and repeat. This keeps them from
		// reaching the default handling, so back acts only once, on release.
		if ( (keyevent.getAction() == KeyEvent.ACTION_DOWN 
			|| keyevent.getAction() == KeyEvent.ACTION_MULTIPLE) ) {
			switch (keyevent.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_MENU:
				return true;
			case KeyEvent.KEYCODE_SEARCH:
				return true;
			}
		}
		
		return super.dispatchKeyEvent(keyevent);
    }
	
	/***************************
	 * 渠道中文帐号登陆功能
	 */
	private void Login_auth() {
		// Checks run in order: empty account, empty password, multi-byte password, multi-byte
		// account. The first one that fails shows a toast and returns before any request is sent.
		mPwd = mPwd_edit.getText().toString();
		mAccount = mAccount_edit.getText().toString();
		if (Brasaria_Statics.IsNull(mAccount)) {
			Brasaria_Toast.makeText(mContext, Brasaria_GetResId.GetString(mContext, "brasaria_tip_regist_account_error"),Toast.LENGTH_SHORT);		
			return;
		}
		if (Brasaria_Statics.IsNull(mPwd)) {
			Brasaria_Toast.makeText(mContext, Brasaria_GetResId.GetString(mContext, "brasaria_tip_regist_pwd_error"),Toast.LENGTH_SHORT);
			return;
		}
		
		if(mPwd.length() != mPwd.getBytes().length){
			Brasaria_Toast.makeText(mContext, Brasaria_GetResId.GetString(mContext, "brasaria_tip_account_notchinese_error"), Toast.LENGTH_SHORT);
			return;
		}
		
		if(mAccount.length() != mAccount.getBytes().length){
			Brasaria_Toast.makeText(mContext, Brasaria_GetResId.GetString(mContext, "brasaria_tip_account_notchinese_error"), Toast.LENGTH_SHORT);
			return;
		}
		
		
		//网络请求
		showLoading();
		Logs.i("info", "  mAccount = " + mAccount);
		mLoginAuthority_Net.Login(mAccount, mPwd);
	}
	
	/********************
	 * 统一显示loging
	 */
	private void showLoading(){
		Brasaria_Loading.show_Loading(mContext,Brasaria_GetResId.GetString(mContext, "brasaria_net_login_loading"), false);
	}
	
	/*********************
	 * 网络回调
	 */
	private Brasaria_LoginAuthority_Net.Login_Net_callback mLogin_Net_callback = new Brasaria_LoginAuthority_Net.Login_Net_callback() {
		
		@Override
		public void LoginSuccess(int logintype ,String Result, JSONObject ResultData) {
			// The loading indicator is closed and the dialog dismissed before parsing. If the
			// reply has no "userInfo" object, failure code 10 is reported and nothing is saved.
			CloseLoading();
			dismiss();
			Brasaria_Toast.makeText(mContext,mContext.getString(Brasaria_GetResId.GetId(mContext, "brasaria_net_login_success", "string")), Toast.LENGTH_SHORT);
			String strJson = null;
			try {
				strJson = ResultData.getJSONObject("userInfo").toString();
			} catch (JSONException e) {
				e.printStackTrace();
				Brasaria_Statics.LoginFail(10, Brasaria_GetResId.GetString(mContext, "brasaria_LoginFail_Login_Error"));
				return ;
			}
			
			// The whole ResultData is parsed, not just userInfo. The password comes from the
			// field, because it is set after parsing.
			mBrasaria_UserInfo.cleanUserInfo();
			mBrasaria_UserInfo.parseToBaseInfo(ResultData);
			mBrasaria_UserInfo.setUserPwd(mPwd);
			// The object is published to the entry model before saving. The login flag is set to 1
			// only when remember is on; otherwise it keeps whatever parsing produced.
			Brasaria_Entry_Model.getInstance().userInfo = mBrasaria_UserInfo;
			if(isRemember){
				mBrasaria_UserInfo.setUserLoginFlag(1);
			}
			
			Brasaria_UserInfo.save(mContext, mBrasaria_UserInfo);
			// Success is reported with the parsed token and the raw "userInfo" JSON text taken
			// earlier.
			Brasaria_Statics.LoginSuccess(mBrasaria_UserInfo.getUserToken(), strJson);	
		}

		
		@Override
		public void LoginFail(int logintype,int msgid ,String msg) {//登录失败
			// The dialog stays open so the user can retry. The toast text is chosen from msgid
			// through GetToast_Ucenter.
			CloseLoading();
			String LoginFail = Brasaria_Statics.GetToast_Ucenter(mContext, msgid);
			Brasaria_Toast.makeText(mContext,LoginFail, Toast.LENGTH_SHORT);
		}
	};
	
	final void CloseLoading()
	{
		 Brasaria_Loading.stop_Loading();
	}
	
	

}
