/*
 * Shows a dialog that lists the replies to one support question, fetched over the network as soon
 * as the dialog is created. onCreate starts getReplyList, which shows a loading indicator. On
 * success the callback inflates the layout through initReplyList, fills the adapter from the reply
 * array and scrolls to the newest entry. A failed request or any parse error hides the dialog and
 * reloads the web view with the fallback URL. The back key, the back image and a tap outside all
 * hide the dialog, clear image data and reload that URL; the yes button closes the question's
 * replies on the server and the no button starts the add-question flow.
 */
package brasaria.android.opservice;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import brasaria.android.callback.Brasaria_OpServiceCallBack;
import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.android.view.Brasaria_Loading;
import brasaria.android.view.Brasaria_Toast;
import brasaria.tools.android.logs.Logs;

public class Brasaria_OpService_Question_Reply extends Dialog implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Filled only by the success callback and never cleared, so each dialog instance loads its
	 * list once.
	 */
	List<JSONObject> mReplyList = new ArrayList<JSONObject>();
	ListView mReplyListView;
	private ImageView mReply_back;
	private Button mReply_no_btn, mReply_yes_btn;
	private LinearLayout mReply_btn_layout;
	Brasaria_OpService_Question_Reply_Adapter mMyAdapter;
	/**
	 * Static, so every instance and OpenEvaluateDialog share the question id from the most
	 * recently constructed dialog.
	 */
	private static String mQid;
	Context mContext;
	private int qStatus;
	/**
	 * Also static: the fallback URL that every exit path passes to reloadWebView.
	 */
	static String mReloadUrl;

	/**
	 * A status of 3 later makes initReplyList hide the divider, the description text and the
	 * yes/no buttons.
	 */
	public Brasaria_OpService_Question_Reply(Context context, int theme,
			String qid, int status, String FallBackUrl) {
		super(context, theme);
		mQid = qid;
		mContext = context;
		qStatus = status;
		mReloadUrl = FallBackUrl;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCanceledOnTouchOutside(true);
		// Cancelling (a tap outside) runs the same steps as tapping the back image.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Until the reply list loads, mReply_back is still null, and the null passed here
				// still equals it, so an early cancel also takes the back branch.
				onClick(mReply_back);
			}
		});
		getReplyList();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back key acts only on its up event, doing the same as the back image; menu and
		// search are consumed and do nothing.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				Brasaria_OpService_Entry.getInstance().hideReplyDialog();
				Brasaria_OpService_Update_Image.getInstance().clearImageData();
				Brasaria_OpService_Entry.getInstance()
						.reloadWebView(mReloadUrl);
				return true;
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU
					|| event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
				return true;
			}
		}

		// Down and repeat events for these three keys are swallowed, so each back press triggers
		// the exit steps once, on release.
		if (((event.getAction() == KeyEvent.ACTION_DOWN) || (event.getAction() == KeyEvent.ACTION_MULTIPLE))
				&& ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
						|| (event.getKeyCode() == KeyEvent.KEYCODE_MENU) || (event
						.getKeyCode() == KeyEvent.KEYCODE_SEARCH))) {
			return true;
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onClick(View v) {
		if (v == mReply_back) {
			Brasaria_OpService_Entry.getInstance().hideReplyDialog();
			Brasaria_OpService_Update_Image.getInstance().clearImageData();
			Brasaria_OpService_Entry.getInstance().reloadWebView(mReloadUrl);
		} else if (v == mReply_no_btn) {
			// Hands the question id and fallback URL to the entry point so the user can add a
			// follow-up question.
			Brasaria_OpService_Entry.getInstance().AddQuestion(
					Brasaria_OpService_Activity.mOpService_Activity, mQid,
					mReloadUrl);
		} else if (v == mReply_yes_btn) {
			// Both outcomes hide the dialog and reload the web view; only the message resource
			// chosen differs.
			Brasaria_OpService_Net.getInstance(mContext).closeQuestionReply(
					mQid, new Brasaria_OpServiceCallBack() {

						@Override
						public void Brasaria_Success(JSONObject jsonObject) {
							CloseLoading();
							Brasaria_OpService_Entry.getInstance()
									.hideReplyDialog();
							Brasaria_OpService_Entry.getInstance().reloadWebView(mReloadUrl);
							Brasaria_Toast
									.makeText(
											mContext,
											Brasaria_GetResId
													.GetString(
															Brasaria_OpService_Activity.mOpService_Activity,
															"brasaria_service_close_reply_msg"),
											Toast.LENGTH_LONG);
						}

						@Override
						public void Brasaria_Fail(JSONObject jsonObject) {
							CloseLoading();
							Brasaria_OpService_Entry.getInstance()
									.hideReplyDialog();
							Brasaria_OpService_Entry.getInstance().reloadWebView(mReloadUrl);
							Brasaria_Toast
									.makeText(
											mContext,
											Brasaria_GetResId
													.GetString(
															Brasaria_OpService_Activity.mOpService_Activity,
															"brasaria_service_close_reply_fail"),
											Toast.LENGTH_LONG);
						}
					});
		}

	}

	/**
	 * Static, so it relies on mQid and mReloadUrl set by the last constructor call.
	 */
	public static void OpenEvaluateDialog(String eval) {
		new Brasaria_OpService_Question_Reply_Evaluate(
				Brasaria_OpService_Activity.mOpService_Activity,
				Brasaria_GetResId.GetId(
						Brasaria_OpService_Activity.mOpService_Activity,
						"brasaria_service_question_style", "style"), mQid, eval, mReloadUrl).show();
	}

	/**
	 * Runs only from the success callback, so the views and adapter exist only after the request
	 * succeeds. The buttons and list are looked up under the binding_reply container.
	 */
	final void initReplyList() {
		setContentView(Brasaria_GetResId.GetId(mContext,
				"brasaria_service_reply", "layout"));
		mReply_back = (ImageView) findViewById(Brasaria_GetResId.GetId(mContext,
				"brasaria_service_reply_back", "id"));
		
		View rootView = findViewById(Brasaria_GetResId.GetId(mContext,"brasaria_service_binding_reply", "id"));
		
		mReply_no_btn = (Button) rootView.findViewById(Brasaria_GetResId.GetId(mContext,
				"brasaria_service_reply_no_btn", "id"));
		mReply_yes_btn = (Button) rootView.findViewById(Brasaria_GetResId.GetId(mContext,
				"brasaria_service_reply_yes_btn", "id"));
		mReply_back.setOnClickListener(this);
		mReply_no_btn.setOnClickListener(this);
		mReply_yes_btn.setOnClickListener(this);
		mReply_btn_layout = (LinearLayout) findViewById(Brasaria_GetResId
				.GetId(mContext, "brasaria_reply_btn_layout", "id"));
		// In landscape the button row gets 60 dp margins on both sides, converted to pixels for
		// the current screen density.
		if (Brasaria_Statics.IsLANDSCAPE()) {
			ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) mReply_btn_layout
					.getLayoutParams();
			int margin_left = dip2px(
					Brasaria_OpService_Activity.mOpService_Activity, 60);
			int margin_right = dip2px(
					Brasaria_OpService_Activity.mOpService_Activity, 60);
			margin.leftMargin = margin_left;
			margin.rightMargin = margin_right;
			mReply_btn_layout.requestLayout();
		}
		// Status 3 hides the controls for answering the reply, which leaves the list read-only.
		if (qStatus == 3) {
			ImageView spiner_line = (ImageView) rootView.findViewById(Brasaria_GetResId
					.GetId(mContext, "brasaria_reply_spiner_line", "id"));
			TextView describe_text = (TextView) rootView.findViewById(Brasaria_GetResId
					.GetId(mContext, "brasaria_reply_describe_text", "id"));
			LinearLayout btn_layout = (LinearLayout) rootView.findViewById(Brasaria_GetResId
					.GetId(mContext, "brasaria_reply_btn_layout", "id"));
			spiner_line.setVisibility(View.GONE);
			describe_text.setVisibility(View.GONE);
			btn_layout.setVisibility(View.GONE);
		}
		mReplyListView = (ListView) rootView.findViewById(Brasaria_GetResId.GetId(
				mContext, "brasaria_reply_spiner_listview", "id"));
		// Keeps the list scrolled to its bottom whenever data changes, so the newest reply stays
		// visible.
		mReplyListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		mReplyListView.setOnItemClickListener(this);
		mMyAdapter = new Brasaria_OpService_Question_Reply_Adapter(mContext);
		// The web view stays hidden while this dialog is up; each exit path reloads it.
		Brasaria_OpService_Entry.getInstance().hideWebview();
	}

	private void getReplyList() {
		Brasaria_OpService_Net
				.getInstance(Brasaria_OpService_Activity.mOpService_Activity)
				.getReplyList(mQid, new Brasaria_OpServiceCallBack() {

					@Override
					public void Brasaria_Success(JSONObject jsonObject) {
						CloseLoading();
						try {
							initReplyList();
							// The key is spelled "repalyList" and must match the response field
							// exactly, or getJSONArray throws and the catch closes the dialog.
							JSONArray replyArray = jsonObject
									.getJSONArray("repalyList");
							int size = replyArray.length();
							Logs.i("info", "question reply size ="
									+ size);
							// An empty array never sets an adapter, so the list shows nothing.
							if (size > 0) {
								for (int i = 0; i < size; i++) {
									JSONObject jsonReply = replyArray
											.getJSONObject(i);
									mReplyList.add(jsonReply);
								}
								mMyAdapter.refreshData(mReplyList, size);
								mReplyListView.setAdapter(mMyAdapter);
								// Selects the last index, for example 4 for five replies, to show
								// the newest reply.
								mReplyListView.setSelection(size - 1);
							}
						} catch (Exception e) {
							Logs.e("info",
									"question reply e =" + e);
							Brasaria_OpService_Entry.getInstance()
									.hideReplyDialog();
							Brasaria_OpService_Entry.getInstance().reloadWebView(mReloadUrl);
						}
					}

					@Override
					public void Brasaria_Fail(JSONObject jsonObject) {
						CloseLoading();
						Brasaria_OpService_Entry.getInstance().hideReplyDialog();
						Brasaria_OpService_Entry.getInstance().reloadWebView(mReloadUrl);
					}
				});
		// Shown after the request is issued; both callbacks call CloseLoading.
		showLoading();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}
	
	private void showLoading() {
		Brasaria_Loading.show_Loading(mContext, Brasaria_GetResId.GetString(
				mContext, "brasaria_tip_loading"), false);
	}

	final void CloseLoading() {
		Brasaria_Loading.stop_Loading();
	}

	/**
	 * Rounds to the nearest pixel: 60 dp at density 1.5 gives 60 * 1.5 + 0.5 = 90.5, which
	 * truncates to 90.
	 */
	private int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
