/*
 * Dialog holding a rating bar, a comment box and two buttons, built by resource name in onCreate.
 * Submit sends qid, whole stars and comment through Brasaria_OpService_Net.evaluateQuestion. On
 * success the dialog closes and the service page reloads with the url given at construction; on
 * failure it only closes and shows a toast.
 */
package brasaria.android.opservice;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import org.json.JSONObject;

import brasaria.android.callback.Brasaria_OpServiceCallBack;
import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.view.Brasaria_Toast;

/**
 * The rating of a closed question: the stars chosen on the page (eval), changeable, and a comment.
 */
public class Brasaria_OpService_Question_Reply_Evaluate extends Dialog implements View.OnClickListener {

	private Context mContext;
	private String mQid;
	private String mEval;
	private String mReloadUrl;
	RatingBar mRatingBar;
	EditText mComment;
	Button mSubmit_btn, mCancel_btn;

	public Brasaria_OpService_Question_Reply_Evaluate(Context context, int theme, String qid, String eval,
			String reloadUrl) {
		super(context, theme);
		mContext = context;
		mQid = qid;
		mEval = eval;
		mReloadUrl = reloadUrl;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Brasaria_GetResId.GetId(mContext, "brasaria_service_evaluate", "layout"));
		mRatingBar = (RatingBar) findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_evaluate_rating", "id"));
		mComment = (EditText) findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_evaluate_comment", "id"));
		mSubmit_btn = (Button) findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_evaluate_submit_btn", "id"));
		mCancel_btn = (Button) findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_evaluate_cancel_btn", "id"));
		try {
			// Integer.parseInt throws NumberFormatException for a null or non-numeric eval, which
			// leaves the rating bar at its layout default.
			mRatingBar.setRating(Integer.parseInt(mEval));
		} catch (NumberFormatException e) {
		}
		mSubmit_btn.setOnClickListener(this);
		mCancel_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == mCancel_btn) {
			dismiss();
		} else if (v == mSubmit_btn) {
			// getRating is a float and the cast drops the fraction, e.g. 3.5 stars is sent as 3.
			Brasaria_OpService_Net.getInstance(mContext).evaluateQuestion(mQid, (int) mRatingBar.getRating(),
					mComment.getText().toString(), new Brasaria_OpServiceCallBack() {
						@Override
						public void Brasaria_Success(JSONObject jsonObject) {
							dismiss();
							// The page reloads only while a service activity is alive; otherwise
							// reloadWebView does nothing and only the toast shows.
							Brasaria_OpService_Entry.getInstance().reloadWebView(mReloadUrl);
							Brasaria_Toast.makeText(mContext,
									Brasaria_GetResId.GetString(mContext, "brasaria_service_evaluate_msg"),
									Toast.LENGTH_LONG);
						}

						@Override
						public void Brasaria_Fail(JSONObject jsonObject) {
							// mReloadUrl is not loaded on failure, so the page stays as it was.
							dismiss();
							Brasaria_Toast.makeText(mContext,
									Brasaria_GetResId.GetString(mContext, "brasaria_service_evaluate_fail"),
									Toast.LENGTH_LONG);
						}
					});
		}
	}
}
