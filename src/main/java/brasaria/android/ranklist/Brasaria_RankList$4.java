package brasaria.android.ranklist;

import org.json.JSONObject;

import brasaria.tools.android.logs.Logs;

// 或取排行榜的类型
class Brasaria_RankList$4 implements Brasaria_RankList_Util.Lisner {
	private final Brasaria_RankList_CallBack callBack;
	final Brasaria_RankList rankList;

	Brasaria_RankList$4(Brasaria_RankList brasaria_RankList,
			Brasaria_RankList_CallBack callBack) {
		rankList = brasaria_RankList;
		this.callBack = callBack;
	}

	public void GetSuccess(JSONObject data) {
		try {
			Logs.i("info", "str=" + data);
			callBack.Brasaria_Success(data.getJSONObject("data").toString());
		} catch (Exception e) {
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
