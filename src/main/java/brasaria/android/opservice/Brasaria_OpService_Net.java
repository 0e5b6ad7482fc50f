/*
 * Lazy singleton that builds service URLs from the brasaria_service_url string and sends
 * form-encoded bodies. Each request runs in a new AsyncTask. doInBackground sends the url and body
 * through Brasaria_Go_Http with the SDK header, and onPostExecute parses the answer and picks the
 * callback. Every string value in a body goes through encode.
 */
package brasaria.android.opservice;

import android.content.Context;
import android.os.AsyncTask;

import java.net.URLEncoder;

import org.json.JSONObject;

import brasaria.android.callback.Brasaria_OpServiceCallBack;
import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.tools.android.http.Brasaria_Go_Http;
import brasaria.tools.android.logs.Logs;

/**
 * The customer-service server (string brasaria_service_url): reply list, closing a question, rating.
 * Answers come on the UI thread after the call returns; status "0" means success.
 */
public class Brasaria_OpService_Net {

	private static Brasaria_OpService_Net mNet;
	private Context mContext;

	private Brasaria_OpService_Net(Context context) {
		// The application context is kept so the singleton does not hold on to the first caller's
		// activity.
		mContext = context.getApplicationContext();
	}

	public static synchronized Brasaria_OpService_Net getInstance(Context context) {
		if (mNet == null) {
			mNet = new Brasaria_OpService_Net(context);
		}
		return mNet;
	}

	final String getServiceUrl(String route) {
		return Brasaria_GetResId.GetString(mContext, "brasaria_service_url") + route;
	}

	final String getAddQuestionUrl(String qid, String backUrl) {
		// Both qid and backUrl are encoded, so a full page URL can travel inside the query.
		return getServiceUrl("/addQuestion.htm?qid=" + encode(qid) + "&back=" + encode(backUrl));
	}

	public void getReplyList(String qid, Brasaria_OpServiceCallBack callBack) {
		new NetTask(callBack).execute(getServiceUrl("/replyList.htm"), "qid=" + encode(qid));
	}

	public void closeQuestionReply(String qid, Brasaria_OpServiceCallBack callBack) {
		new NetTask(callBack).execute(getServiceUrl("/closeQuestion.htm"), "qid=" + encode(qid));
	}

	public void evaluateQuestion(String qid, int score, String comment, Brasaria_OpServiceCallBack callBack) {
		// score goes in as a plain number; only qid and comment are encoded.
		new NetTask(callBack).execute(getServiceUrl("/evaluate.htm"),
				"qid=" + encode(qid) + "&score=" + score + "&comment=" + encode(comment));
	}

	private static String encode(String value) {
		try {
			// null becomes an empty value. Example: "a b&c" encodes as a+b%26c.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	private class NetTask extends AsyncTask<String, Void, String> {
		private Brasaria_OpServiceCallBack mCallBack;

		NetTask(Brasaria_OpServiceCallBack callBack) {
			mCallBack = callBack;
		}

		@Override
		protected String doInBackground(String... params) {
			// params[0] is the url and params[1] the encoded body, as passed by the request
			// methods above.
			return new Brasaria_Go_Http(mContext).Get_HttpString(params[0], params[1], false, true,
					Brasaria_Statics.getHeader(), 0);
		}

		@Override
		protected void onPostExecute(String result) {
			Logs.i("info", "opservice result=" + result);
			JSONObject objResult = null;
			try {
				// A null answer, or text that is not a JSON object, lands in the catch, and
				// Brasaria_Fail then gets null instead of an object.
				objResult = new JSONObject(result);
			} catch (Exception e) {
				mCallBack.Brasaria_Fail(null);
				return;
			}
			// optString turns a numeric status into text too, so both "0" and 0 count as success.
			// A missing status reads as empty and fails.
			if ("0".equals(objResult.optString("status"))) {
				mCallBack.Brasaria_Success(objResult);
			} else {
				mCallBack.Brasaria_Fail(objResult);
			}
		}
	}
}
