package brasaria.android.ranklist;

import org.json.JSONException;
import org.json.JSONObject;

import brasaria.tools.android.logs.Logs;

// 或取排行榜前NN的列表
class Brasaria_RankList$5 implements Brasaria_RankList_Util.Lisner {
	private final Brasaria_RankList_CallBack callBack;
	final Brasaria_RankList rankList;

	Brasaria_RankList$5(Brasaria_RankList brasaria_RankList,
			Brasaria_RankList_CallBack callBack) {
		rankList = brasaria_RankList;
		this.callBack = callBack;
	}

	public void GetSuccess(JSONObject data) {
		Logs.i("info", "str=" + data);
		try {
			callBack.Brasaria_Success(data.getJSONArray("data").toString());
		} catch (JSONException e) {
			callBack.Brasaria_Fail(null);
			e.printStackTrace();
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
