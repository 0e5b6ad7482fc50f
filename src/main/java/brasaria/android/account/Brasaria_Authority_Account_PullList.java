/*
 * Lists the saved accounts' names in a dialog. On a tap it dismisses itself and hands the chosen
 * entry's index, name and password to the callback given at construction.
 */
package brasaria.android.account;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import brasaria.android.info.Brasaria_UserInfo;
import brasaria.android.pay.Brasaria_GetResId;

/******************************
 * 已保存帐号下拉列表: picking one reports its account and password.
 */
public class Brasaria_Authority_Account_PullList extends Dialog {
	Context mContext;
	PullList_Touch_callback mTouch_callback;

	public interface PullList_Touch_callback {
		public void onTouch(int position, String Account, String Pwd);
	}

	public Brasaria_Authority_Account_PullList(Context context, PullList_Touch_callback callback, int theme) {
		super(context, theme);
		mContext = context;
		mTouch_callback = callback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Brasaria_GetResId.GetId(mContext, "brasaria_account_pulllist", "layout"));
		// The list is read once, when the dialog is created, and names is built in the same order,
		// so a tapped position indexes users directly.
		final List<Brasaria_UserInfo> users = Brasaria_UserInfo.getUserInfoList(mContext, false, true);
		List<String> names = new ArrayList<String>();
		for (Brasaria_UserInfo user : users) {
			names.add(user.getUserName());
		}
		ListView list = (ListView) findViewById(Brasaria_GetResId.GetId(mContext, "brasaria_pulllist_listview", "id"));
		list.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Dismissing before the callback means this list is already closed when the
				// callback runs.
				dismiss();
				mTouch_callback.onTouch(position, users.get(position).getUserName(), users.get(position).getUserPwd());
			}
		});
	}
}
