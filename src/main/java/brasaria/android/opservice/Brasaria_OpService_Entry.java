/*
 * Eager singleton that starts the service activity, keeps at most one reply dialog, and drives
 * that activity's web view through its static mOpService_Activity. The web-view methods do nothing
 * when no service activity is alive.
 */
package brasaria.android.opservice;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import brasaria.android.pay.Brasaria_GetResId;

/**
 * Opens the customer-service screen and owns the reply dialog shown over it.
 */
public class Brasaria_OpService_Entry {

	private static final Brasaria_OpService_Entry mEntry = new Brasaria_OpService_Entry();
	Brasaria_OpService_Question_Reply mReplyDialog;

	public static Brasaria_OpService_Entry getInstance() {
		return mEntry;
	}

	public void OpenService(Activity activity) {
		activity.startActivity(new Intent(activity, Brasaria_OpService_Activity.class));
	}

	public void showReplyDialog(Activity activity, String qid, int status, String url) {
		// Closing any previous dialog first keeps at most one open at a time.
		hideReplyDialog();
		// The dialog's theme is looked up by resource name.
		mReplyDialog = new Brasaria_OpService_Question_Reply(activity, Brasaria_GetResId.GetId(activity,
				"brasaria_service_question_style", "style"), qid, status, url);
		mReplyDialog.show();
	}

	public void hideReplyDialog() {
		if (mReplyDialog != null) {
			mReplyDialog.dismiss();
			mReplyDialog = null;
		}
	}

	public void reloadWebView(String url) {
		Brasaria_OpService_Activity activity = Brasaria_OpService_Activity.mOpService_Activity;
		if (activity != null) {
			// Visibility is restored because hideWebview may have set the view to GONE; loading
			// alone would leave it hidden.
			activity.mWebView.setVisibility(View.VISIBLE);
			activity.mWebView.loadUrl(url);
		}
	}

	public void hideWebview() {
		Brasaria_OpService_Activity activity = Brasaria_OpService_Activity.mOpService_Activity;
		if (activity != null) {
			activity.mWebView.setVisibility(View.GONE);
		}
	}

	// 问题未解决: the follow-up question page for qid, which goes back to url when sent
	public void AddQuestion(Activity activity, String qid, String url) {
		// The reply dialog is closed, then the follow-up page is loaded into the service web view
		// with url as its back address.
		hideReplyDialog();
		reloadWebView(Brasaria_OpService_Net.getInstance(activity).getAddQuestionUrl(qid, url));
	}
}
