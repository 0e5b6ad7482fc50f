/*
 * BaseAdapter over a list of JSON replies whose row count is set separately by refreshData. Rows
 * are inflated by resource name and reused. Each row shows replyer and time on one line and
 * content on another.
 */
package brasaria.android.opservice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import brasaria.android.pay.Brasaria_GetResId;

/**
 * One row per reply to a question: who answered and when, then the text.
 */
public class Brasaria_OpService_Question_Reply_Adapter extends BaseAdapter {

	private Context mContext;
	private List<JSONObject> mList = new ArrayList<JSONObject>();
	private int mSize;

	public Brasaria_OpService_Question_Reply_Adapter(Context context) {
		mContext = context;
	}

	/**
	 * Keeps the caller's list object itself, then tells attached views to redraw.
	 */
	public void refreshData(List<JSONObject> list, int size) {
		mList = list;
		mSize = size;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Uses size rather than mList.size(), so size must not exceed the list's length or get in
		// getView throws.
		return mSize;
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; only its texts are set again below.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					Brasaria_GetResId.GetId(mContext, "brasaria_service_reply_item", "layout"), parent, false);
		}
		// optString turns a missing replyer, time or content into empty text.
		JSONObject reply = mList.get(position);
		((TextView) convertView.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_reply_item_title", "id")))
				.setText(reply.optString("replyer") + "  " + reply.optString("time"));
		((TextView) convertView.findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_reply_item_content", "id")))
				.setText(reply.optString("content"));
		return convertView;
	}
}
