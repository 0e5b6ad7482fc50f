package brasaria.android.ranklist;

import org.json.JSONException;
import org.json.JSONObject;

// 编辑用户的联系方式
class Brasaria_RankList$3 implements Brasaria_RankList_Util.Lisner {
	private final Brasaria_RankList_CallBack callBack;
	final Brasaria_RankList rankList;

	Brasaria_RankList$3(Brasaria_RankList brasaria_RankList,
			Brasaria_RankList_CallBack callBack) {
		rankList = brasaria_RankList;
		this.callBack = callBack;
	}

	public void GetSuccess(JSONObject data) {
		try {
			if (data.get("status") != null && data.get("status").equals("0")) {
				callBack.Brasaria_Success(data.getJSONObject("data").toString());

			} else {
				callBack.Brasaria_Fail(null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			callBack.Brasaria_Fail(null);

		}
	}

	@Override
	public void GetFail(JSONObject data) {
		if (data == null)
			callBack.Brasaria_Fail(null);
		else
			callBack.Brasaria_Fail(data.toString());
	}
}
