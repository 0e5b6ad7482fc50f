/*
 * Shows a modal, title-less confirmation dialog whose style, layout and views are all looked up by
 * resource name through Brasaria_GetResId, with the app's own launcher icon as its picture. The
 * constructor only stores the button texts, the hide-cancel flag and the listener. onCreate
 * applies them later, so they must be set before the dialog is first shown. Each button reports to
 * the optional OnTipClickListener and then dismisses the dialog, and dispatchKeyEvent swallows
 * back, menu and search so that only the buttons can close it.
 */
package brasaria.android.pay.gw.chargtype;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import brasaria.android.pay.Brasaria_GetResId;
import brasaria.tools.android.logs.Logs;

public class Brasaria_QueryResult extends Dialog {

	OnTipClickListener mOnTipClickListener;
	private Context mContext;
	private boolean mHideCancel;
	private String mConfirmText;
	private String mCancelText;

	public Brasaria_QueryResult(Context context, boolean hide_btn_cancel,
			String confirm, String cancel, String Title, OnTipClickListener lis) {
		super(context, Brasaria_GetResId.GetId(context,
				"brasaria_dialog_style_notitle", "style"));
		this.mContext = context;
		this.mHideCancel = hide_btn_cancel;
		this.mConfirmText = confirm;
		this.mCancelText = cancel;
		this.mOnTipClickListener = lis;
		// Together with the key filter in dispatchKeyEvent, this keeps the dialog open until one
		// of the two buttons is pressed.
		setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Brasaria_GetResId.GetId(mContext, "brasaria_queryresult", "layout"));
		ImageView icon = (ImageView) findViewById(Brasaria_GetResId.GetId(mContext,
				"brasaria_tip_title_img", "id"));
		icon.setBackgroundResource(mContext.getApplicationInfo().icon);
		Button btn_confirm = (Button) findViewById(Brasaria_GetResId.GetId(mContext,
				"brasaria_tip_queryresult_btn", "id"));
		// A null text keeps whatever label the layout defines.
		if (mConfirmText != null) {
			btn_confirm.setText(mConfirmText);
		}

		btn_confirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mOnTipClickListener != null) {
					mOnTipClickListener.onClickConfirm();
				}
				dismiss();
			}
		});
		Button btn_cancel = (Button) findViewById(Brasaria_GetResId.GetId(mContext,
				"brasaria_tip_cancel_btn", "id"));
		if (mCancelText != null) {
			btn_cancel.setText(mCancelText);
		}
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mOnTipClickListener != null) {
					mOnTipClickListener.onClickCancel();
				}
				dismiss();
			}
		});
		// GONE rather than INVISIBLE, so the hidden button takes no space and only the confirm
		// button remains.
		if (mHideCancel)
			btn_cancel.setVisibility(View.GONE);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int key_code = event.getKeyCode();
		Logs.i("info", "dispatchKeyEvent, KEYCODE == " + key_code);
		if ((key_code == KeyEvent.KEYCODE_BACK)
				|| (key_code == KeyEvent.KEYCODE_MENU)||key_code==KeyEvent.KEYCODE_SEARCH) {
			// Returning true marks these keys as handled, so the dialog's default back-key cancel
			// never runs.
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * Each method runs before the dialog dismisses itself, and a null listener simply skips the
	 * call.
	 */
	public static abstract interface OnTipClickListener {
		public abstract void onClickConfirm();

		public abstract void onClickCancel();
	}
}
