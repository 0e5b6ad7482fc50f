/*
 * Runs the account dialog: a two-page pager holding a login view and a register view, switched
 * only by tapping the two title tabs. Results from those views come back through callbacks that
 * rebuild one shared Brasaria_UserInfo, publish it on Brasaria_Entry_Model, and then either open a
 * phone or email binding dialog or save the user and report success through Brasaria_Statics. The
 * binding dialogs report back through their own callbacks, which finish the same reporting. Call
 * setUserName_Pwd and setIsSwitch before the dialog is first shown, because onCreate consumes the
 * stored credentials and every report reads isSwitch.
 */
package brasaria.android.account;

import static brasaria.android.pay.Brasaria_GetResId.GetId;
import static brasaria.android.pay.Brasaria_GetResId.GetString;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import brasaria.android.info.Brasaria_UserInfo;
import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.android.view.Brasaria_Toast;
import brasaria.android.view.brasaria_ViewPage;
import brasaria.tools.android.logs.Logs;

public class Brasaria_Authority_Account extends Dialog implements OnClickListener {
	private static final String Log_Tag = "Authority_Login ==>";
	Context mContext;
	/**
	 * Page indices match the order views are added to viewList in onCreate: login first, register
	 * second.
	 */
	private static final int ViewPage_Login_Index = 0; // 登录
	private static final int ViewPage_Regist_Index = 1; // 注册
	private static final int ViewPage_Regist_Phone = 4; // 注册 手机注册
	/**
	 * Entrance types passed to the binding dialogs; they come back as mType in the binding
	 * callbacks and pick the branch there.
	 */
	private static final int Bind_Entrance_Type_Regist = 1; // 游客登陆下的注册
	private static final int Bind_Entrance_Type_BindAccount = 2; // 账号登陆下的注册
	private Brasaria_Authority_Login mLoginView;
	private Brasaria_Authority_Regist mRegistView;
	Brasaria_Authority_Binding_Email mBindingEmail;
	brasaria_ViewPage viewPager;
	private List<View> viewList;
	/**
	 * One object is reused for every result; each callback calls cleanUserInfo before parsing so
	 * fields from an earlier attempt do not leak into the next.
	 */
	Brasaria_UserInfo mBrasaria_UserInfo = null;
	private TextView mTitleLogin, mTitleRegist;
	private RelativeLayout mTitleLoginLay, mTitleRegistLay;
	private View mTitleLoginLine, mTitleRegistLine;
	Brasaria_Authority_Binding mBindingView;
	/**
	 * Latest userInfo JSON text from a register, login or binding result; it is the second
	 * argument of the success reports sent from the phone-register and binding callbacks.
	 */
	String RegistReq;
	Boolean isSwitch = false;
	/**
	 * Credentials held only from setUserName_Pwd until onCreate hands them to the login view and
	 * nulls them.
	 */
	private String UserName;
	private String UserPwd;

	/**
	 * The theme id goes straight to Dialog; no views exist until onCreate runs.
	 */
	public Brasaria_Authority_Account(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}

	/**
	 * mLoginView is created in onCreate, so this must only be called after the dialog has been
	 * shown once; the shared authority dialog is hidden before the tourist login starts.
	 */
	public void Login_TouristQuick() {
		Logs.i("info", "Login_Quick ++++++++++");
		Brasaria_Authority.hideDialog();
		mLoginView.Login_TouristQuick();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logs.i("info", Log_Tag + "onCreate ");
		// Layout, ids, colours and drawables are all looked up by resource name through GetId
		// rather than through R constants.
		setContentView(GetId(mContext, "brasaria_account_login", "layout"));
		// Touches outside do not close the dialog; the back key is handled in dispatchKeyEvent
		// instead.
		setCanceledOnTouchOutside(false);
		mBrasaria_UserInfo = new Brasaria_UserInfo();

		mLoginView = new Brasaria_Authority_Login(mContext, mLogin_callback);
		// Forward the pending credentials, then clear them so this dialog no longer holds the
		// password.
		mLoginView.setUserName_Pwd(UserName, UserPwd);
		UserName = null;
		UserPwd = null;
		mRegistView = new Brasaria_Authority_Regist(mContext, mRegist_callback);
		// Both binding dialogs are built here but shown only later, from the register and
		// bind-account callbacks.
		mBindingView = new Brasaria_Authority_Binding(mContext,
				mBinding_callback);
		mBindingEmail = new Brasaria_Authority_Binding_Email(mContext, // 绑定邮箱
				mBindingEmail_callback);

		mTitleLogin = (TextView) findViewById(GetId(mContext,
				"brasaria_login_title_textView", "id"));
		mTitleRegist = (TextView) findViewById(GetId(mContext,
				"brasaria_regist_title_textView", "id"));
		mTitleLoginLine = findViewById(GetId(mContext,
				"brasaria_login_title_line", "id"));
		mTitleRegistLine = findViewById(GetId(mContext,
				"brasaria_regist_title_line", "id"));
		mTitleLoginLay = (RelativeLayout) findViewById(GetId(mContext,
				"brasaria_login_title", "id"));
		mTitleRegistLay = (RelativeLayout) findViewById(GetId(mContext,
				"brasaria_regist_title", "id"));

		// Both title tabs route to onClick, which is the only way pages change because paging is
		// disabled below.
		mTitleLoginLay.setOnClickListener(this);
		mTitleRegistLay.setOnClickListener(this);

		viewPager = (brasaria_ViewPage) findViewById(GetId(mContext,
				"brasaria_account_viewpage", "id"));

		viewList = new ArrayList<View>();// 将要分页显示的View装入数组中
		viewList.add(mLoginView);
		viewList.add(mRegistView);

		// With swiping off, setCurrentItem from onClick is the only page change, and the listener
		// below keeps the tab styling in step with it.
		viewPager.setPagingEnabled(false);// 左右滑动禁用
		viewPager.setAdapter(new MyPagerAdapter(viewList));
		viewPager.setCurrentItem(ViewPage_Login_Index);
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {

			/**
			 * This method will be invoked when the current page is scrolled,
			 * either as part of a programmatically initiated smooth scroll or
			 * a user initiated touch scroll.
			 * 
			 * @param position
			 *            Position index of the first page currently being
			 *            displayed. Page position+1 will be visible if
			 *            positionOffset is nonzero.
			 * @param positionOffset
			 *            Value from [0, 1) indicating the offset from the page
			 *            at position.
			 * @param positionOffsetPixels
			 *            Value in pixels indicating the offset from position.
			 */
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			/**
			 * This method will be invoked when a new page becomes selected.
			 * Animation is not necessarily complete.
			 * 
			 * @param position
			 *            Position index of the new selected page.
			 */
			@Override
			public void onPageSelected(final int position) {
				// Any position other than 0 gets the register styling.
				if (position == ViewPage_Login_Index) {
					Title_show_login();
				} else {
					Title_show_Regist();
				}
			}

			/**
			 * Called when the scroll state changes.
			 * 
			 * @param state
			 *            The new scroll state. one of SCROLL_STATE_IDLE,
			 *            SCROLL_STATE_DRAGGING or SCROLL_STATE_SETTLING.
			 */
			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	/**
	 * Takes effect only if called before onCreate; values set afterwards are stored but never read
	 * again.
	 */
	public void setUserName_Pwd(String userName, String userPwd) {
		UserName = userName;
		UserPwd = userPwd;
	}

	public void setIsSwitch(boolean b) {
		isSwitch = b;
	}

	/* 标题"登录" */
	final void Title_show_login() {
		// Selected tab gets white text, the login_button_bg underline and the pressed background;
		// the other tab gets grey text, the quick underline and the normal background.
		// Title_show_Regist is the exact mirror.
		mTitleLogin.setTextColor(mContext.getResources().getColor(
				GetId(mContext, "brasaria_color_white", "color")));
		mTitleRegist.setTextColor(mContext.getResources().getColor(
				GetId(mContext, "brasaria_login_titleline_grey", "color")));
		mTitleLoginLine.setBackgroundColor(mContext.getResources().getColor(
				GetId(mContext, "brasaria_login_button_bg", "color")));
		mTitleRegistLine.setBackgroundColor(mContext.getResources().getColor(
				GetId(mContext, "brasaria_login_button_bg_quick", "color")));
		mTitleLoginLay.setBackgroundResource(GetId(mContext,
				"brasaria_login_title_bg_press", "drawable"));
		mTitleRegistLay.setBackgroundResource(GetId(mContext,
				"brasaria_login_title_bg_normal", "drawable"));
	}

	/* 标题"注册" */
	final void Title_show_Regist() {
		mTitleLogin.setTextColor(mContext.getResources().getColor(
				GetId(mContext, "brasaria_login_titleline_grey", "color")));
		mTitleRegist.setTextColor(mContext.getResources().getColor(
				GetId(mContext, "brasaria_color_white", "color")));
		mTitleLoginLine.setBackgroundColor(mContext.getResources().getColor(
				GetId(mContext, "brasaria_login_button_bg_quick", "color")));
		mTitleRegistLine.setBackgroundColor(mContext.getResources().getColor(
				GetId(mContext, "brasaria_login_button_bg", "color")));
		mTitleLoginLay.setBackgroundResource(GetId(mContext,
				"brasaria_login_title_bg_normal", "drawable"));
		mTitleRegistLay.setBackgroundResource(GetId(mContext,
				"brasaria_login_title_bg_press", "drawable"));
	}

	@Override
	public void onClick(View v) {
		// Matches by view identity and only switches when not already on the target page, so
		// repeated taps on the active tab do nothing.
		if (v == mTitleLoginLay) {
			if (viewPager.getCurrentItem() == ViewPage_Regist_Index || viewPager.getCurrentItem() == ViewPage_Regist_Phone) {
				Title_show_login();
				viewPager.setCurrentItem(ViewPage_Login_Index);
			}
		} else if (v == mTitleRegistLay) {
			if (viewPager.getCurrentItem() == ViewPage_Login_Index) {
				Title_show_Regist();
				viewPager.setCurrentItem(ViewPage_Regist_Index);

			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Every path except the final fall-through returns true and consumes the event.
		boolean handled = true;
		Logs.i("info",
				"Brasaria_Authority_Account  dispatchKeyEvent event == " + event.getAction());
		// Back is acted on at key-up: the authority dialog is hidden and a cancellation is
		// reported, code 11 with the cancel string on the normal channel.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				Logs.i("info", "Brasaria_Authority_Account  dispatchKeyEvent Brasaria_Authority.hideDialog == ");
				Brasaria_Authority.hideDialog();
				if (viewPager.getCurrentItem() == ViewPage_Login_Index ||
					viewPager.getCurrentItem() == ViewPage_Regist_Index ||
					viewPager.getCurrentItem() == ViewPage_Regist_Phone) {
					// isSwitch picks the reporting channel, here and in every callback below:
					// false reports through the LoginFail/LoginSuccess pair, true through the
					// Switching pair.
					if(!isSwitch){
						Brasaria_Statics.LoginFail(11, GetString(
								mContext, "brasaria_LoginFail_Login_Cancel"));
					}else{
						Brasaria_Statics.SwitchingLoginFail();
					}
				}
				return handled;
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU
					|| event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
				return handled;
			}
		}
		// Key-down and repeat events for back, menu and search are swallowed, so Dialog's default
		// back handling never cancels this dialog.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				|| event.getAction() == KeyEvent.ACTION_MULTIPLE) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
					|| event.getKeyCode() == KeyEvent.KEYCODE_MENU
					|| event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
				return handled;
			}
		}
		// All other keys go to the normal Dialog dispatch.
		handled = super.dispatchKeyEvent(event);
		return handled;
	}

	/* 注册的回调函数 */
	private Brasaria_Authority_Regist.Regist_callback mRegist_callback = new Brasaria_Authority_Regist.Regist_callback() {

		@Override
		public void Regist_Success(String userName, JSONObject json, boolean IsMd5Model, String password) {
			// Registration success: show a toast, rebuild the user from the response, and hand off
			// to a binding dialog. No success is reported here; that waits for the binding
			// callback.
			Brasaria_Toast.makeText(mContext,
					mContext.getString(GetId(mContext,
							"brasaria_net_Regist_success", "string")),
					Toast.LENGTH_SHORT);
			
			// If the response has no userInfo object, RegistReq keeps its previous value and
			// registration still continues.
			try {
				RegistReq = json.getJSONObject("userInfo").toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mBrasaria_UserInfo.cleanUserInfo();
			mBrasaria_UserInfo.parseToBaseInfo(json);
			mBrasaria_UserInfo.setUserPwd(password);
			Brasaria_Entry_Model.getInstance().userInfo = mBrasaria_UserInfo;
			// The flag is set after the object is published, but the model holds the same
			// instance, so it sees the flag; 1 marks MD5 mode, 0 otherwise.
			if (IsMd5Model) {
				mBrasaria_UserInfo.setUserLoginFlag(1);
			}else {
				mBrasaria_UserInfo.setUserLoginFlag(0);
			}
			// Mode "1" opens email binding; an unset mode or any other value opens phone binding.
			// Example: mode "2" takes the final else branch and shows mBindingView with entrance
			// type 1.
			if (Brasaria_Statics.IsNull(Brasaria_Statics.Brasaria_Authority_BindingMode)) {
				dismiss();
				mBindingView.setUserinfo(mBrasaria_UserInfo, Bind_Entrance_Type_Regist);
				mBindingView.show();
			} else if (Brasaria_Statics.Brasaria_Authority_BindingMode
					.equals("1")) {
				dismiss();
				mBindingEmail.setType(Bind_Entrance_Type_Regist);
				mBindingEmail.show();
			} else {
				dismiss();
				mBindingView.setUserinfo(mBrasaria_UserInfo, Bind_Entrance_Type_Regist);
				mBindingView.show();
			}
		};
	};
	
	/* 手机号注册的回调函数 */
	private Brasaria_Authority_Regist_phone.Regist_Phone_callback mRegist_Phone_callback = new Brasaria_Authority_Regist_phone.Regist_Phone_callback() {

		// Same user rebuild as the plain register callback, but with no binding step: it hides the
		// authority dialog, saves the user and reports success at once with the parsed user token.
		@Override
		public void Regist_Success(String userName, JSONObject json, boolean IsMd5Model, String password) {
			Brasaria_Toast.makeText(mContext,
					mContext.getString(GetId(mContext,
							"brasaria_net_Regist_success", "string")),
					Toast.LENGTH_SHORT);
			
			try {
				RegistReq = json.getJSONObject("userInfo").toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mBrasaria_UserInfo.cleanUserInfo();
			mBrasaria_UserInfo.parseToBaseInfo(json);
			mBrasaria_UserInfo.setUserPwd(password);
			Brasaria_Entry_Model.getInstance().userInfo = mBrasaria_UserInfo;
			if (IsMd5Model) {
				mBrasaria_UserInfo.setUserLoginFlag(1);
			}else {
				mBrasaria_UserInfo.setUserLoginFlag(0);
			}
			
			Brasaria_Authority.hideDialog();
			Brasaria_UserInfo.save(mContext, mBrasaria_UserInfo);
			if(!isSwitch){
				Brasaria_Statics.LoginSuccess(mBrasaria_UserInfo.getUserToken(), RegistReq);
			}else{
				Brasaria_Statics.SwitchingLoginSuccess(mBrasaria_UserInfo.getUserToken(), RegistReq);
			}
		};
	};

	// 登录的回调函数
	private Brasaria_Authority_Login.Login_callback mLogin_callback = new Brasaria_Authority_Login.Login_callback() {

		@Override
		public void Login_Success(int Type, String result, JSONObject json, boolean IsMd5Model, String password) {
			// obj is the userInfo object, and it is the second argument of every success report in
			// this callback.
			JSONObject obj = null;
			try {
				obj = json.getJSONObject("userInfo");
				RegistReq = json.getJSONObject("userInfo").toString();
			} catch (JSONException e) {
				// A response without userInfo shows an error toast and returns before any state
				// changes or reports, so the caller gets neither success nor failure from here.
				e.printStackTrace();
				Brasaria_Toast.makeText(mContext, GetString(mContext, "brasaria_LoginFail_Login_Error"), Toast.LENGTH_SHORT);
				return;
			}

			// Normal account login: rebuild and save the user, show the floating frame with the
			// user name, then report with result as the first argument rather than a token.
			if (Type == Brasaria_LoginAuthority_Net.Request_Login) {
				Brasaria_Toast.makeText(
						mContext,
						mContext.getString(GetId(mContext,
								"brasaria_net_login_success", "string")),
						Toast.LENGTH_SHORT);
				Brasaria_Authority.hideDialog();
				mBrasaria_UserInfo.cleanUserInfo();
				mBrasaria_UserInfo.parseToBaseInfo(json);
				mBrasaria_UserInfo.setUserPwd(password);
				Brasaria_Entry_Model.getInstance().userInfo.setUserPwd(password);
				if (IsMd5Model) {
					mBrasaria_UserInfo.setUserLoginFlag(1);
				}else {
					mBrasaria_UserInfo.setUserLoginFlag(0);
				}
				// The shared model's userInfo is replaced by this dialog's object, so later reads
				// through Brasaria_Entry_Model see this login.
				Brasaria_Entry_Model.getInstance().userInfo = mBrasaria_UserInfo;
				Brasaria_UserInfo.save(mContext, mBrasaria_UserInfo);
				Brasaria_Authority_FloatFrame.getInstance().Show(
						Brasaria_Entry_Model.mActivity,Brasaria_Entry_Model.getInstance().userInfo.getUserName());
				if(!isSwitch){
					Brasaria_Statics.LoginSuccess(result, obj.toString());
				}else{
					Brasaria_Statics.SwitchingLoginSuccess(result, obj.toString());
				}

			} else if (Type == Brasaria_LoginAuthority_Net.Request_RegistQuick) {
				// Quick tourist registration. num counts local logins for the returned id; if the
				// id lookup fails it stays 0.
				int num = 0;
				// 取本地帐号数据
				try {
					num = Brasaria_Account_QuickLogin_Data.getLogin_num(obj.getString("id"));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				mBrasaria_UserInfo.cleanUserInfo();
				mBrasaria_UserInfo.parseToBaseInfo(json);
				// Tourist accounts get user type 1 and a fixed password before being published and
				// saved.
				mBrasaria_UserInfo.setUserType(1);
				mBrasaria_UserInfo.setUserPwd("123456");
				if (IsMd5Model) {
					mBrasaria_UserInfo.setUserLoginFlag(1);
				}else {
					mBrasaria_UserInfo.setUserLoginFlag(0);
				}
				Brasaria_Entry_Model.getInstance().userInfo = mBrasaria_UserInfo;
				Brasaria_UserInfo.save(mContext, mBrasaria_UserInfo);
				// More than one local login offers account binding. For example, num 2 opens the
				// bind-account dialog and leaves reporting to mBindingAccount_callback, while num
				// 0 or 1 hides the dialog, shows the tourist tip and reports success directly.
				if (num > 1) {
					Brasaria_Authority_Binding_Account mBindingAccount = new Brasaria_Authority_Binding_Account(mContext, mBindingAccount_callback,
							GetId(mContext, "brasaria_LoginDialog", "style"));
					Logs.i("info11", " userinfo ==========　" + json.toString());
					mBindingAccount.setUserInfo(result, json);
					mBindingAccount.show();
				}else{
					Brasaria_Authority.hideDialog();
					Brasaria_Authority_FloatFrame.getInstance().Show(
							Brasaria_Entry_Model.mActivity,
							GetString(Brasaria_Entry_Model.mActivity,
									"brasaria_loginsuccess_tip_tourist"));
					if(!isSwitch){
						Brasaria_Statics.LoginSuccess(result, obj.toString());
					}else{
						Brasaria_Statics.SwitchingLoginSuccess(result, obj.toString());
					}
				}
			} 
		};
	};

	// 绑定账号的回调函数
		Brasaria_Authority_Binding_Account.BindingAccount_callback mBindingAccount_callback = new Brasaria_Authority_Binding_Account.BindingAccount_callback() {

			@Override
			public void callback(JSONObject mjsonObject) {
				// RegistReq becomes the whole JSON returned by the bind-account dialog, not just a
				// userInfo part.
				Logs.i("info", "mBindingAccount_callback ex1111  userinfo  == " + mjsonObject.toString());
				RegistReq = mjsonObject.toString();
				// Same choice as after registration: mode "1" opens email binding and anything
				// else opens phone binding, this time with entrance type 2.
				if (!Brasaria_Statics.IsNull(Brasaria_Statics.Brasaria_Authority_BindingMode)
						&& Brasaria_Statics.Brasaria_Authority_BindingMode.equals("1")) {
					Logs.i("info", "mBindingAccount_callback   绑定邮箱 ");
					dismiss();
					mBindingEmail.setType(Bind_Entrance_Type_BindAccount);
					mBindingEmail.show();
				} else {
					Logs.i("info", "mBindingAccount_callback   绑定手机号 viewPager = " + viewPager);
					dismiss();
					mBindingView.setUserinfo(mBrasaria_UserInfo, Bind_Entrance_Type_BindAccount);
					mBindingView.show();
				}
			}
		};
		
		private Brasaria_Authority_Binding.Binding_callback mBinding_callback = new Brasaria_Authority_Binding.Binding_callback() {

			@Override
			public void callback(int mType, int mResult) {
				// A result of 1 saves and reports for entrance type 1 (register), type 2 (bind
				// account) and type 3.
				if(mResult == 1){
					mBindingView.dismiss();
					// With result 1, an entrance type other than 1, 2 or 3 only dismisses the
					// binding view and reports nothing.
					if(mType == Bind_Entrance_Type_Regist){
						Brasaria_Authority.hideDialog();
						Brasaria_UserInfo.save(mContext, mBrasaria_UserInfo);
						if(!isSwitch){
							Brasaria_Statics.LoginSuccess(mBrasaria_UserInfo.getUserToken(), RegistReq);
						}else{
							Brasaria_Statics.SwitchingLoginSuccess(mBrasaria_UserInfo.getUserToken(), RegistReq);
						}
					}else if(mType == 3 || mType == Bind_Entrance_Type_BindAccount){
						Brasaria_Authority.hideDialog();
						Brasaria_UserInfo.save(mContext, mBrasaria_UserInfo);
						if(!isSwitch){
							Brasaria_Statics.LoginSuccess(mBrasaria_UserInfo.getUserToken(), RegistReq);
						}else{
							Brasaria_Statics.SwitchingLoginSuccess(mBrasaria_UserInfo.getUserToken(), RegistReq);
						}
					}
				}else{
					// Any result other than 1 skips saving and reports success from the shared
					// model's user, showing the floating frame with that user's name.
					mBindingView.dismiss();
					Brasaria_Authority.hideDialog();
					Brasaria_Authority_FloatFrame.getInstance().Show(
							Brasaria_Entry_Model.mActivity,Brasaria_Entry_Model
							.getInstance().userInfo.getUserName());
					if(!isSwitch){
						Brasaria_Statics.LoginSuccess(Brasaria_Entry_Model.getInstance().userInfo.getUserToken(), RegistReq);
					}else{
						Brasaria_Statics.SwitchingLoginSuccess(Brasaria_Entry_Model.getInstance().userInfo.getUserToken(), RegistReq);
					}
				}
			}
		};

		/*绑定邮箱的回调函数*/
		private Brasaria_Authority_Binding_Email.BindingEmail_callback mBindingEmail_callback = new Brasaria_Authority_Binding_Email.BindingEmail_callback() {

			@Override
			public void callback(int mType, int mResult) {
				// Same rules as the phone-binding callback: result 1 reports for entrance types
				// 1, 2 and 3, and any other result reports success from the shared model.
				if(mResult == 1){
					mBindingEmail.dismiss();
					if(mType == Bind_Entrance_Type_Regist){
						Brasaria_Authority.hideDialog();
						Brasaria_UserInfo.save(mContext, mBrasaria_UserInfo);
						if(!isSwitch){
							Brasaria_Statics.LoginSuccess(mBrasaria_UserInfo.getUserToken(), RegistReq);
						}else{
							Brasaria_Statics.SwitchingLoginSuccess(mBrasaria_UserInfo.getUserToken(), RegistReq);
						}
					}else if(mType == 3 || mType == Bind_Entrance_Type_BindAccount){
						Brasaria_Authority.hideDialog();
						Brasaria_UserInfo.save(mContext, mBrasaria_UserInfo);
						if(!isSwitch){
							Brasaria_Statics.LoginSuccess(mBrasaria_UserInfo.getUserToken(), RegistReq);
						}else{
							Brasaria_Statics.SwitchingLoginSuccess(mBrasaria_UserInfo.getUserToken(), RegistReq);
						}
					}
				}else{
					// Does not save the user, unlike the result-1 path; the token comes from the
					// shared model's current userInfo.
					mBindingEmail.dismiss();
					Brasaria_Authority.hideDialog();
					Brasaria_Authority_FloatFrame.getInstance().Show(
							Brasaria_Entry_Model.mActivity,Brasaria_Entry_Model
							.getInstance().userInfo.getUserName());
					if(!isSwitch){
						Brasaria_Statics.LoginSuccess(Brasaria_Entry_Model.getInstance().userInfo.getUserToken(), RegistReq);
					}else{
						Brasaria_Statics.SwitchingLoginSuccess(Brasaria_Entry_Model.getInstance().userInfo.getUserToken(), RegistReq);
					}
				}
			}
		};

	/**
	 * Serves the fixed view list built in onCreate; each page's view is its own key object.
	 */
	public class MyPagerAdapter extends PagerAdapter {

		public List<View> mListViews;

		public MyPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;// 构造方法，参数是我们的页卡，这样比较方便。
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes through the outer viewList, which is the same list passed into this adapter.
			container.removeView(viewList.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mListViews.get(position), 0);

			return mListViews.get(position);
		}

		@Override
		public int getCount() {
			// Two pages here; the list is not changed after the adapter is set, so
			// notifyDataSetChanged is never needed.
			return mListViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
