/*
 * Picks and shows the SDK's sign-in dialog from the saved accounts, keeping at most one of these
 * dialogs through a shared static field. Login and SwitchAccount both read the saved list and use
 * its first entry to prefill the account dialog. Both go through show, which dismisses the
 * previous dialog before the new one is shown.
 */
package brasaria.android.account;

import android.app.Dialog;
import android.content.Context;

import java.util.List;

import brasaria.android.info.Brasaria_UserInfo;
import brasaria.android.pay.Brasaria_GetResId;

/******************************
 * 登录管理: shows the SDK's own sign-in dialog (the chooser when the device has no saved account,
 * the login/register tabs otherwise) and hides it.
 */
public class Brasaria_Authority {
	private static Dialog mDialog;

	public static void Login(Context context) {
		List<Brasaria_UserInfo> list = Brasaria_UserInfo.getUserInfoList(context, false, false);
		// With no saved account the chooser opens instead of the prefilled tabs.
		if (list.size() == 0) {
			show(new Brasaria_Authority_Login_ex(context, Brasaria_GetResId.GetId(context, "brasaria_LoginDialog", "style")));
		} else {
			show(account(context, list.get(0), false));
		}
	}

	/** 切换帐号 */
	public static void SwitchAccount(Context context) {
		List<Brasaria_UserInfo> list = Brasaria_UserInfo.getUserInfoList(context, false, false);
		// Switching with no saved account passes null, so both fields stay empty.
		show(account(context, list.size() > 0 ? list.get(0) : null, true));
	}

	private static Brasaria_Authority_Account account(Context context, Brasaria_UserInfo user, boolean isSwitch) {
		Brasaria_Authority_Account dialog = new Brasaria_Authority_Account(context,
				Brasaria_GetResId.GetId(context, "brasaria_LoginDialog", "style"));
		if (user != null) {
			dialog.setUserName_Pwd(user.getUserName(), user.getUserPwd());
		}
		dialog.setIsSwitch(isSwitch);
		return dialog;
	}

	private static void show(Dialog dialog) {
		hideDialog();
		mDialog = dialog;
		mDialog.show();
	}

	/**
	 * Dismisses only a dialog that is showing; the field keeps its reference, and the next show
	 * replaces it.
	 */
	public static void hideDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}
}
