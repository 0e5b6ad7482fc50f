/*
 * Shows a registration dialog that checks an account name and password locally, submits them
 * through Brasaria_LoginAuthority_Net, and on success stores the returned user and reports the
 * login to Brasaria_Statics. onCreate must run first: it creates mBrasaria_UserInfo and
 * mLoginAuthority_Net and binds the widgets that onClick and the network callback later read.
 * onClick either toggles the agreement or remember flag, opens the agreement page, or runs the
 * validation chain. When every check passes it shows a loading indicator and then calls Regist.
 * The callback closes that indicator on every outcome, and the back key replaces this dialog with
 * the login dialog.
 */
package brasaria.android.account;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import brasaria.android.account.Brasaria_LoginAuthority_Net.Login_Net_callback;
import brasaria.android.info.Brasaria_UserInfo;
import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.android.view.Brasaria_Loading;
import brasaria.android.view.Brasaria_Toast;
import brasaria.tools.android.logs.Logs;

public class Brasaria_Authority_Brasaria_Regist extends Dialog implements
		OnClickListener {
	private static final String Log_Tag = "Authority_Binding_Account  ==>";
	private ImageView mAgreement_img;
	private ImageView mRemember_img;
	private EditText mAccount_edit;
	private EditText mPwd_edit;
	private String mAccount;
	String mPwd;
	private TextView mAgreement_Tip;
	/**
	 * Default true: the checkbox starts checked, the password field starts as plain visible text,
	 * and a successful registration sets the stored login flag to 1.
	 */
	Boolean isRemember = true;// 是否记住帐号密码
	/**
	 * Starts true, so the register button works until the user unticks the agreement box; while
	 * false, pressing it only shows the read-the-agreement toast.
	 */
	private Boolean isAgreement = true;// 是否选择阅读过游戏认证服务协议条款
	private Button mRegist_btn;// 提交
	/**
	 * Created in onCreate, so the callback depends on onCreate having run; it is filled from the
	 * server response and then handed to Brasaria_Entry_Model.
	 */
	Brasaria_UserInfo mBrasaria_UserInfo = null;// 用户信息
	Context mContext;

	/**
	 * Receives the result of the Regist call made in onClick; both paths first close the loading
	 * indicator opened just before that call.
	 */
	private Brasaria_LoginAuthority_Net.Login_Net_callback mRegist_Net_callback = new Login_Net_callback() {

		// Runs for any request code, and dismisses the dialog first, so the dialog is gone even if
		// the parsing below fails.
		@Override
		public void LoginSuccess(int RequestCode,String mToken, JSONObject jsonObj) {
			CloseLoading();

			// 注册成功
			Brasaria_Authority_Brasaria_Regist.this.dismiss();
			Brasaria_Toast.makeText(
					mContext,
					mContext.getString(Brasaria_GetResId.GetId(mContext,
							"brasaria_net_Regist_success", "string")), Toast.LENGTH_SHORT);
			String userInfo = null;
			// Extracts the userInfo object as a string before mBrasaria_UserInfo is touched; if
			// the object is missing, login is reported as failed with code 10 and nothing is
			// cleared, parsed or saved.
			try {
				userInfo = jsonObj.getJSONObject("userInfo").toString();
			} catch (JSONException e) {
				e.printStackTrace();
				
				Brasaria_Statics.LoginFail(10, Brasaria_GetResId.GetString(
						mContext, "brasaria_LoginFail_Login_Error"));
				return;
			}
			// Clears earlier data before parsing the whole response; the password is then set from
			// mPwd, which was captured when the register button was pressed.
			mBrasaria_UserInfo.cleanUserInfo();
			mBrasaria_UserInfo.parseToBaseInfo(jsonObj);
			mBrasaria_UserInfo.setUserPwd(mPwd);
			Brasaria_Entry_Model.getInstance().userInfo = mBrasaria_UserInfo;
			// Only a checked remember box sets the login flag to 1; otherwise this method leaves
			// the flag alone.
			if (isRemember)// 记住密码
			{
				mBrasaria_UserInfo
						.setUserLoginFlag(1);
			}
			// Saving comes before Brasaria_Statics.LoginSuccess, so the stored user is already in
			// place when success is reported with the token and the raw userInfo string.
			Brasaria_UserInfo.save(mContext, mBrasaria_UserInfo);
			Brasaria_Statics.LoginSuccess(mBrasaria_UserInfo.getUserToken(),
					userInfo);
		}

		@Override
		public void LoginFail(int RequestCode, int ErrorStatus, String ErrorMessage) {
			CloseLoading();
			// Only a registration failure shows a toast, with its text chosen from ErrorStatus;
			// other request codes just close the loading indicator.
			switch (RequestCode) {
			case Brasaria_LoginAuthority_Net.Request_Regist:
				String ToastStr = Brasaria_Statics.GetToast_Ucenter(mContext,
						ErrorStatus);
				Brasaria_Toast.makeText(mContext, ToastStr, Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}
		}
	};

	private LinearLayout mAgreement_layout;
	private RelativeLayout mRemember_layout;
	private Brasaria_LoginAuthority_Net mLoginAuthority_Net;

	/**
	 * Only stores the context; the widgets and the network helper are created in onCreate, so they
	 * exist only once the dialog is shown.
	 */
	public Brasaria_Authority_Brasaria_Regist(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logs.i("info", Log_Tag + "onCreate ");
		setContentView(Brasaria_GetResId.GetId(mContext,
				"brasaria_account_ourpalmregist", "layout"));
		// Touching outside does not close the dialog; leaving it goes through the back-key
		// handling in dispatchKeyEvent.
		setCanceledOnTouchOutside(false);
		mBrasaria_UserInfo = new Brasaria_UserInfo();
		mLoginAuthority_Net = new Brasaria_LoginAuthority_Net(mContext,
				mRegist_Net_callback);

		// All widgets are looked up inside this container view, with their ids resolved by name at
		// run time through Brasaria_GetResId.
		View view = findViewById(Brasaria_GetResId.GetId(mContext,
				"brasaria_binding_account", "id"));

		//协议链接
		mAgreement_Tip = (TextView) view.findViewById(Brasaria_GetResId.GetId(mContext,
				"brasaria_regist_agreement_http", "id"));
		mAgreement_Tip.setOnClickListener(this);
		//是否阅读过游戏认证服务协议条款
		mAgreement_layout = (LinearLayout) view.findViewById(Brasaria_GetResId.GetId(mContext,
				"brasaria_regist_agreement_layout", "id"));
		mAgreement_layout.setOnClickListener(this);
		//是否记住帐号密码
		mRemember_layout = (RelativeLayout) view.findViewById(Brasaria_GetResId.GetId(mContext,
				"brasaria_regist_remember_layout", "id"));
		mRemember_layout.setOnClickListener(this);
		
		mAgreement_img = (ImageView) view.findViewById(Brasaria_GetResId.GetId(mContext,
				"brasaria_regist_agreement_box", "id"));
		
		//是否记住密码按钮
		mRemember_img = (ImageView) view.findViewById(Brasaria_GetResId.GetId(mContext,
				"brasaria_regist_remember_box", "id"));
		// The initial checkbox image follows isRemember; the agreement image keeps whatever the
		// layout sets until it is first toggled.
		mRemember_img.setImageDrawable(mContext.getResources().getDrawable(
				isRemember ? Brasaria_GetResId.GetId(mContext,
						"brasaria_checkbox_on", "drawable") : Brasaria_GetResId
						.GetId(mContext, "brasaria_checkbox_off", "drawable")));
		//用户名
		mAccount_edit = (EditText) view.findViewById(Brasaria_GetResId.GetId(mContext,
				"brasaria_regist_editText", "id"));
		mAccount_edit.requestFocus();
		//密码
		mPwd_edit = (EditText) view.findViewById(Brasaria_GetResId.GetId(mContext,
				"brasaria_regist_pwd_editText", "id"));
		// With remember on (the default) the password shows as plain text; with it off the
		// password variation masks it. onClick reapplies this on each toggle.
		mPwd_edit.setInputType(isRemember ? InputType.TYPE_CLASS_TEXT
				: (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
		// Called after the account field's requestFocus, so focus ends on the password field.
		mPwd_edit.requestFocus();
		//注册按钮
		mRegist_btn = (Button) view.findViewById(Brasaria_GetResId.GetId(mContext,
				"brasaria_regist_btn", "id"));
		mRegist_btn.setOnClickListener(this);

	}

	/** 加载loading **/
	private void showLoading() {
		Brasaria_Loading.show_Loading(mContext, Brasaria_GetResId.GetString(
				mContext, "brasaria_net_Regist_loading"), false);
	}

	/** 关闭loading **/
	final void CloseLoading() {
		Brasaria_Loading.stop_Loading();
	}

	@Override
	public void onClick(View v) {
		if (v == mRegist_btn) { // 点击注册按钮
			if (isAgreement) { //是否阅读过游戏认证服务协议条款
				// Both fields are read fresh on each press and kept in mPwd and mAccount, which
				// the success callback later uses.
				mPwd = mPwd_edit.getText().toString();
				mAccount = mAccount_edit.getText().toString();
				// Checks run in a fixed order: empty account, account under 6 chars, empty
				// password, password under 6 chars, spaces in either, then letters and digits
				// only. The first failure shows one toast and sends nothing.
				if (Brasaria_Statics.IsNull(mAccount)) {
					Brasaria_Toast
							.makeText(mContext, Brasaria_GetResId.GetString(
									mContext, "brasaria_regist_tip_null_username"), Toast.LENGTH_SHORT);
				} else if (mAccount.length() < 6) {
					Brasaria_Toast
							.makeText(mContext, Brasaria_GetResId.GetString(
									mContext, "brasaria_regist_tip_username_error"), Toast.LENGTH_SHORT);
				} else if (Brasaria_Statics.IsNull(mPwd)) {
					Brasaria_Toast.makeText(mContext, Brasaria_GetResId
							.GetString(mContext, "brasaria_regist_tip_null_pwd"),
							Toast.LENGTH_SHORT);
				} else if (mPwd.length() < 6) {
					Brasaria_Toast.makeText(mContext, Brasaria_GetResId
							.GetString(mContext, "brasaria_regist_tip_pwd_error"),
							Toast.LENGTH_SHORT);
					
				} else if (Brasaria_Statics.isSpaces(mAccount)) {
					Brasaria_Toast
							.makeText(mContext, Brasaria_GetResId.GetString(
									mContext, "brasaria_regist_tip_username_spaces"), Toast.LENGTH_SHORT);
				} else if (Brasaria_Statics.isSpaces(mPwd)) {
					Brasaria_Toast.makeText(mContext, Brasaria_GetResId
							.GetString(mContext, "brasaria_regist_tip_pwd_spaces"),
							Toast.LENGTH_SHORT);
				} else if (!mPwd.matches("[A-Za-z0-9]+")) { // 密码为大小写字母和数字
					Brasaria_Toast.makeText(mContext, Brasaria_GetResId
							.GetString(mContext, "brasaria_regist_tip_pwd_formaterror"),Toast.LENGTH_SHORT);
				}else if ((mPwd.length() != mPwd.getBytes().length) || (mAccount.length() != mAccount.getBytes().length)) {
					Brasaria_Toast.makeText(mContext, Brasaria_GetResId
							.GetString(mContext,"brasaria_tip_account_notchinese_error"), Toast.LENGTH_SHORT);
				} else {
					if(mAccount.matches("[^@]*@[^@]*")) { //判断账号是否为邮箱格式
						Logs.i("info", "邮箱格式");
						if(!Brasaria_Statics.isEmail(mAccount)) {
							Brasaria_Toast
							.makeText(mContext, Brasaria_GetResId.GetString(
									mContext, "brasaria_regist_tip_username_emailerror"), Toast.LENGTH_SHORT);	
							return;
						}
					}else { //账号为普通格式
						Logs.i("info", "不是邮箱格式");
						if(!Brasaria_Statics.isAccount(mAccount)) {
							Brasaria_Toast
							.makeText(mContext, Brasaria_GetResId.GetString(
									mContext, "brasaria_regist_tip_username_formaterror"), Toast.LENGTH_SHORT);	
							return;
						}
					}
					
					// The loading indicator has to be up before Regist, because both callback
					// paths close it.
					showLoading();
					mLoginAuthority_Net.Regist("", mAccount, mPwd,"");
					
				}
			} else {
				Brasaria_Toast.makeText(
						mContext,
						mContext.getString(Brasaria_GetResId.GetId(mContext,
								"brasaria_dialog_regist_readagreement", "string")),
						Toast.LENGTH_SHORT);
			}
		} else if (v == mAgreement_layout) { //是否同意协议
			// Toggling only flips the flag and its image; the flag is read the next time the
			// register button is pressed.
			isAgreement = !isAgreement;
			mAgreement_img.setImageDrawable(mContext.getResources()
					.getDrawable(
							isAgreement ? Brasaria_GetResId
									.GetId(mContext,
											"brasaria_checkbox_on", "drawable")
									: Brasaria_GetResId.GetId(
											mContext,
											"brasaria_checkbox_off", "drawable")));
		} else if (v == mRemember_layout) { //记住密码按钮
			isRemember = !isRemember;
			mPwd_edit
					.setInputType(isRemember ? InputType.TYPE_CLASS_TEXT
							: (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
			mRemember_img.setImageDrawable(mContext.getResources()
					.getDrawable(
							isRemember ? Brasaria_GetResId
									.GetId(mContext,
											"brasaria_checkbox_on", "drawable")
									: Brasaria_GetResId.GetId(
											mContext,
											"brasaria_checkbox_off", "drawable")));
		} else if (v == mAgreement_Tip) { //跳转到协议地址
			// Opens a full-screen web view on the protocol path under the user URL from
			// Brasaria_Entry_Model's init data, so that data must already be loaded when this is
			// tapped.
			Brasaria_Authority_Webview agreementDialog =new Brasaria_Authority_Webview(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			agreementDialog.show_webview(Brasaria_Entry_Model.getInstance().netInitData.getUser_url()+"/sdk/toProtocol.do");
		
		}
	}




	/**
	 * 拦截返回、菜单、搜索键；抬起返回键时关闭注册界面并回到登录界面
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// On key release, back closes this dialog and opens a new login dialog, while menu and
		// search are swallowed.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK: /* 监听按键 */
				Brasaria_Authority_Brasaria_Regist.this.dismiss();
				Brasaria_Authority_Brasaria_Login loginDialog = new Brasaria_Authority_Brasaria_Login(
						mContext,
						Brasaria_GetResId.GetId(mContext,
								"brasaria_LoginDialog", "style"));
				loginDialog.show();
					return true;
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_SEARCH:
				return true;
			}
		}

		// Press and repeat events for the same keys are consumed too, so the base Dialog never
		// sees a back press and cannot cancel itself; all other keys fall through to super.
		if ((event.getAction() == KeyEvent.ACTION_DOWN|| event.getAction() == KeyEvent.ACTION_MULTIPLE)) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK: /* 监听按键 */
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_SEARCH:
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
}
