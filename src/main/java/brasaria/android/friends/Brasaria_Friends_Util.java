/*
 * Thin client for the friend and ranking routes: each public method names one route and its
 * parameter pairs and hands them to send. send packs them into a JSONObject of string values and
 * gives it to Brasaria_RankList_Util.getData. The result goes back only through the listener
 * passed in. No state is kept between calls except the context held by the singleton.
 */
package brasaria.android.friends;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import brasaria.android.ranklist.Brasaria_RankList_Util;

/**
 * The friends server's calls: the same DES-wrapped POST to the GSC host as the rank list, answered
 * on the UI thread (onSuccess when the server reports success, else onFail).
 */
public class Brasaria_Friends_Util {

	private static Brasaria_Friends_Util mFriends_Util;
	private Context mContext;

	private Brasaria_Friends_Util(Context context) {
		mContext = context;
	}

	/**
	 * The first caller's context is kept; later calls return the same instance and ignore the
	 * context they pass.
	 */
	public static synchronized Brasaria_Friends_Util getInstance(Context context) {
		if (mFriends_Util == null) {
			mFriends_Util = new Brasaria_Friends_Util(context);
		}
		return mFriends_Util;
	}

	// 查找好友
	public void getFriendData(Listener listener, String palmId, String searchPalmId) {
		send(listener, "/activity/sdk/friendLookUp.htm", "palmId", palmId, "searchPalmId", searchPalmId);
	}

	// 添加好友
	public void addFriend(Listener listener, String palmId, String friendPalmId) {
		send(listener, "/activity/sdk/friendAdd.htm", "palmId", palmId, "friendPalmId", friendPalmId);
	}

	// 好友添加信息
	public void getAddFriendInfo(Listener listener, String palmId) {
		send(listener, "/activity/sdk/friendAddInfo.htm", "palmId", palmId);
	}

	// 同意或拒绝对方添加
	public void getReplyAddFriend(Listener listener, String palmId, String friendPalmId, boolean isAgree) {
		// isAgree is sent as the text "true" or "false", since every value here is a string.
		send(listener, "/activity/sdk/friendReply.htm", "palmId", palmId, "friendPalmId", friendPalmId,
				"isAgree", String.valueOf(isAgree));
	}

	// 自己或好友回复结果
	public void getReplyResult(Listener listener, String palmId) {
		send(listener, "/activity/sdk/friendAddResult.htm", "palmId", palmId);
	}

	// 好友推荐
	public void friendRecommended(Listener listener, String palmId) {
		send(listener, "/activity/sdk/friendRecommended.htm", "palmId", palmId);
	}

	// 成绩上传
	public void uploadScore(Listener listener, String palmId, String score, String scoreDesc) {
		send(listener, "/activity/sdk/friendUploadScore.htm", "palmId", palmId, "score", score,
				"scoreDesc", scoreDesc);
	}

	// 所有排行榜列表
	public void getALLRankListData(Listener listener, String palmId, String rankType) {
		send(listener, "/activity/sdk/friendAllRankList.htm", "palmId", palmId, "rankType", rankType);
	}

	// 好友排行榜列表
	public void getFriendsRankListData(Listener listener, String palmId) {
		send(listener, "/activity/sdk/friendRankList.htm", "palmId", palmId);
	}

	// 修改昵称
	public void updateNickName(Listener listener, String userToken, String nickName) {
		send(listener, "/activity/sdk/friendNickName.htm", "userToken", userToken, "nickName", nickName);
	}

	// 获奖名单
	public void getWinningList(Listener listener, String activityId) {
		send(listener, "/activity/sdk/friendWinningList.htm", "activityId", activityId);
	}

	private void send(final Listener listener, String route, String... keyValues) {
		JSONObject params = new JSONObject();
		try {
			// keyValues alternate key and value, e.g. ("palmId", "7", "score", "90") gives
			// {"palmId":"7","score":"90"}. An odd count makes keyValues[i + 1] throw
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < keyValues.length; i += 2) {
				params.put(keyValues[i], keyValues[i + 1]);
			}
		} catch (JSONException e) {
			// A JSONException is only printed; the request still goes out with the pairs put so
			// far.
			e.printStackTrace();
		}
		// A new Brasaria_RankList_Util is made for each request. Its GetSuccess and GetFail are
		// relayed one to one to the caller's onSuccess and onFail.
		new Brasaria_RankList_Util(mContext).getData(params, new Brasaria_RankList_Util.Listener() {
			@Override
			public void GetSuccess(JSONObject result) {
				listener.onSuccess(result);
			}

			@Override
			public void GetFail(JSONObject result) {
				listener.onFail(result);
			}
		}, route);
	}

	public interface Listener {
		void onSuccess(JSONObject msg);

		void onFail(JSONObject msg);
	}
}
