/*
 * A start dialog that offers either a quick guest login or a move to the account-and-password
 * dialog. The quick button calls Brasaria_Authority.hideDialog, shows a loading indicator and
 * sends a quick-register request. The login button opens Brasaria_Authority_Brasaria_Login
 * instead. The network callback handles only quick-register replies. It saves the guest user,
 * publishes it to Brasaria_Entry_Model, and then either finishes the login or, for a returning
 * guest, opens the binding dialog. The binding dialog's callback completes the login in that case.
 */
package brasaria.android.account;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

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
 * 游客登陆界面
 */
public class Brasaria_Authority_Login_ex extends Dialog implements View.OnClickListener {

	private static final String Log_Tag = "Brasaria_Authority_Login_ex ==>";
	
	private Button mQuickLogin;
	private Button mLogin;
	
	/**
	 * Created in onCreate with mLogin_Net_callback. Both success and failure of the quick login
	 * arrive there.
	 */
	private Brasaria_LoginAuthority_Net mLoginAuthority_Net;
	/**
	 * Filled and saved on a quick-login success. The binding callback later clears and re-parses
	 * the same object.
	 */
	Brasaria_UserInfo mBrasaria_UserInfo = null;
	
	Context mContext;
	
	public Brasaria_Authority_Login_ex(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logs.i("info", Log_Tag + "onCreate ");
		
		setContentView(Brasaria_GetResId.GetId(mContext, "brasaria_account_login_ex", "layout"));
		setCanceledOnTouchOutside(false);	
		mBrasaria_UserInfo = new Brasaria_UserInfo();
		
		mLoginAuthority_Net = new Brasaria_LoginAuthority_Net(mContext,mLogin_Net_callback);
		
		mQuickLogin = (Button)findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_login_ex_quick", "id"));
		mQuickLogin.setOnClickListener(this);
		
		mLogin = (Button)findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_login_ex_login", "id"));
		mLogin.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		
		if(v == mQuickLogin){
			Login_TouristQuick();
		}
		else if(v == mLogin){
			// Calls hideDialog before opening the account-and-password login dialog with the
			// LoginDialog style.
			Brasaria_Authority.hideDialog();
			new Brasaria_Authority_Brasaria_Login(mContext,Brasaria_GetResId.GetId(mContext, "brasaria_LoginDialog", "style")).show();
		}
	}
	
	@Override
    public boolean dispatchKeyEvent(KeyEvent keyevent)
    {
		// On key release, back calls hideDialog and reports a failed login with code 11 and the
		// cancel message. Press and repeat events for back, menu and search are consumed without
		// action.
		if (keyevent.getAction() == KeyEvent.ACTION_UP) {
			switch (keyevent.getKeyCode()) {
			case KeyEvent.KEYCODE_MENU:
				return true;
			case KeyEvent.KEYCODE_BACK:
				Brasaria_Authority.hideDialog();
				String Loginfail = Brasaria_GetResId.GetString(mContext, "brasaria_LoginFail_Login_Cancel");
				Brasaria_Statics.LoginFail(11, Loginfail);	
				return true;
			case KeyEvent.KEYCODE_SEARCH:
				return true;
			}
		}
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
	
	/***********************************************
	 * 游客登陆
	 */
	
	public void Login_TouristQuick(){
		Logs.i("info", "Login_Quick ++++++++++");
		// The loading indicator started here is stopped on every callback path that handles a
		// quick-register reply.
		Brasaria_Authority.hideDialog();
		showLoading();
		
		mLoginAuthority_Net.RegistQuick("");
	}
	
	/********************
	 * 统一显示loging
	 */
	private void showLoading(){
		Brasaria_Loading.show_Loading(mContext, Brasaria_GetResId.GetString(mContext, "brasaria_net_login_loading"), false);
	}
	
	/*********************
	 * 网络回调
	 */
	private Brasaria_LoginAuthority_Net.Login_Net_callback mLogin_Net_callback = new Brasaria_LoginAuthority_Net.Login_Net_callback() {
		
		@Override
		public void LoginSuccess(int logintype ,String Result, JSONObject ResultData) {
			
			// Only quick-register replies are processed. Other login types fall through without
			// any action.
			if (logintype == Brasaria_LoginAuthority_Net.Request_RegistQuick) {
				//底下是游客登陆逻辑
				
				JSONObject object = null;
				try {
					// If the reply has no "userInfo" object, loading stops, failure code 10 is
					// reported and nothing is saved.
					object = ResultData.getJSONObject("userInfo");
				} catch (JSONException e) {
					e.printStackTrace();
					Brasaria_Loading.stop_Loading();
					Brasaria_Statics.LoginFail(10, Brasaria_GetResId.GetString(mContext, "brasaria_LoginFail_Login_Error"));
					return;
				}
				
				String id = "";
				int num = 0;
				
				// If "id" is missing, the exception is only logged and num stays 0, which leads to
				// the direct-success branch.
				try {
					id = object.getString("id");
					num = Brasaria_Account_QuickLogin_Data.getLogin_num(id);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
				// Guest users are stored as type 1 with the login flag always 1 and a fixed
				// password. They are saved and published before the branch below.
				mBrasaria_UserInfo.cleanUserInfo();
				mBrasaria_UserInfo.parseToBaseInfo(ResultData);
				mBrasaria_UserInfo.setUserType(1);
				mBrasaria_UserInfo.setUserLoginFlag(1);
				mBrasaria_UserInfo.setUserPwd("123456");
				Brasaria_UserInfo.save(mContext, mBrasaria_UserInfo);
				Brasaria_Entry_Model.getInstance().userInfo = mBrasaria_UserInfo;

				Brasaria_Loading.stop_Loading();
				
				// Example: num 2 opens the binding dialog with the reply, and success is reported
				// only through mBindingAccount_callback. A num of 0 or 1 shows the tourist tip in
				// the float frame and reports success at once.
				if(num > 1){
					Brasaria_Authority_Binding_Account binding = new Brasaria_Authority_Binding_Account(mContext, mBindingAccount_callback, Brasaria_GetResId.GetId(mContext, "brasaria_LoginDialog", "style"));
					binding.setUserInfo(Result, ResultData);
					binding.show();

				}else{
					Brasaria_Authority.hideDialog();
					Brasaria_Authority_FloatFrame.getInstance().Show(Brasaria_Entry_Model.mActivity,Brasaria_GetResId.GetString(Brasaria_Entry_Model.mActivity, "brasaria_loginsuccess_tip_tourist"));
					// Success is reported with Result as the first argument and the "userInfo"
					// JSON text.
					Brasaria_Statics.LoginSuccess(Result, object.toString());	
				}
				
				return;
			}
		}
		
		@Override
		public void LoginFail(int logintype,int msgid ,String msg) {
			// For every login type, loading is stopped and hideDialog is called. The toast and
			// failure code 10 are raised only for quick-register failures.
			Brasaria_Loading.stop_Loading();
			Brasaria_Authority.hideDialog();
			String LoginFail = Brasaria_Statics.GetToast_Ucenter(mContext, msgid);
			
			if (logintype == Brasaria_LoginAuthority_Net.Request_RegistQuick) {
				Brasaria_Toast.makeText(mContext, LoginFail, Toast.LENGTH_SHORT);
				Brasaria_Statics.LoginFail(10, LoginFail);
			}
		}
	};
	
	/*****************************
	 * 绑定界面回调
	 */
	Brasaria_Authority_Binding_Account.BindingAccount_callback mBindingAccount_callback = new Brasaria_Authority_Binding_Account.BindingAccount_callback() {
		
		@Override
		public void callback(JSONObject ResultData) {
			Brasaria_Loading.stop_Loading();
			Logs.i("info", "mBindingAccount_callback   ");
			Brasaria_Authority.hideDialog();
			mBrasaria_UserInfo.cleanUserInfo();
			mBrasaria_UserInfo.parseToBaseInfo(ResultData);
			Brasaria_Statics.LoginSuccess(mBrasaria_UserInfo.getUserToken(), ResultData.toString());
		}
	};
}
