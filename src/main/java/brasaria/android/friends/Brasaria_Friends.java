/*
 * Wraps the friends, ranking and score requests of Brasaria_Friends_Util behind one shared
 * instance that supplies the signed-in user's palmId to them. Every public method first checks its
 * Context and listener, logs and returns quietly when one is missing, then hands
 * Brasaria_Friends_Util a Listener adapter. On success most adapters pull one named field out of
 * the reply JSON and pass it on as a string to BrasariaFriendsListener; failure replies are passed
 * on as their full JSON text or as null. getInstance should run before a request so that the
 * static palmId, which most requests read, matches the current user.
 */
package brasaria.android.friends;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.tools.android.logs.Logs;

/**
 * Built only through getInstance, so the Context it holds is the one passed on the very first
 * call.
 */
public class Brasaria_Friends {
	/**
	 * Set once in the constructor; each request method checks it for null before passing it to
	 * Brasaria_Friends_Util.getInstance.
	 */
	private Context mContext;
	private static Brasaria_Friends mBrasaria_Friends = null;
	/**
	 * Static and shared by every caller; getInstance rewrites it on each call, and it keeps its
	 * previous value (null before any success) when the user JSON is absent or has no "palmId"
	 * key.
	 */
	private static String palmId;

	private Brasaria_Friends(Context mContext) {
		this.mContext = mContext;
	}

	// 获取实例
	public static Brasaria_Friends getInstance(Context mContext) {
		// The palmId refresh runs before the instance check, so even a call that returns an
		// existing instance picks up a changed user.
		try {
			if (Brasaria_Entry_Model.getInstance().userInfo.getUserReturnJson() != null) {
				palmId = Brasaria_Entry_Model.getInstance().userInfo
						.getUserReturnJson().getString("palmId");
			}
			Logs.i("info", "palmId=" + palmId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// For example, a first call with context A creates the instance; a later call with context
		// B returns that same instance, still holding A. The second test inside the lock stops a
		// thread that waited on the lock from building another instance.
		if (mBrasaria_Friends == null) {
			synchronized (Brasaria_Friends.class) {
				if (mBrasaria_Friends == null) {
					mBrasaria_Friends = new Brasaria_Friends(mContext);
				}
			}
		}
		return mBrasaria_Friends;
	}

	/**
	 * Friends_查找好友
	 */
	public void Brasaria_FriendLookUp(final BrasariaFriendsListener listener,
			final String searchPalmId) {
		if (mContext == null) {
			Logs.i("info", " mContext is null!");
			return;
		}
		if (listener == null) {
			Logs.i("info", "friendsListener is null!");
			return;
		}
		// A null or empty id returns without calling either listener method, so the caller hears
		// nothing back.
		if (TextUtils.isEmpty(searchPalmId)) {
			Logs.i("info", "friendsListener is searchPalmId!");
			return;
		}
		// The current user's palmId goes in as the requester and searchPalmId as the user being
		// looked up.
		Brasaria_Friends_Util.getInstance(mContext).getFriendData(
				new Brasaria_Friends_Util.Listener() {

					@Override
					public void onSuccess(JSONObject msg) {
						try {
							// A null success reply is reported as success with null. A reply such
							// as {"users":[...]} passes on the array's text, while a reply without
							// "users" throws JSONException and ends in Brasaria_FriendsFal(null).
							if (msg != null) {
								listener.Brasaria_FriendsSuc(msg.getString("users"));
							} else {
								listener.Brasaria_FriendsSuc(null);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							listener.Brasaria_FriendsFal(null);
						}
					}

					@Override
					public void onFail(JSONObject msg) {
						if (msg != null) {
							listener.Brasaria_FriendsFal(msg.toString());
						} else {
							listener.Brasaria_FriendsFal(null);
						}
					}
				}, palmId, searchPalmId);
	}

	/**
	 * Friends_添加好友
	 */
	public void Brasaria_FriendsAdd(final BrasariaFriendsListener listener,
			String friendPalmId) {
		if (mContext == null) {
			Logs.i("info", " mContext is null!");
			return;
		}
		if (listener == null) {
			Logs.i("info", "friendsListener is null!");
			return;
		}
		if (TextUtils.isEmpty(friendPalmId)) {
			Logs.i("info", "friendsListener is friendPalmId!");
			return;
		}
		Brasaria_Friends_Util.getInstance(mContext).addFriend(
				new Brasaria_Friends_Util.Listener() {
					@Override
					public void onSuccess(JSONObject msg) {
						try {
							// Passes the whole reply text; a null reply throws
							// NullPointerException, which the catch of Exception turns into
							// Brasaria_FriendsFal(null).
							listener.Brasaria_FriendsSuc(msg.toString());
						} catch (Exception e) {
							e.printStackTrace();
							listener.Brasaria_FriendsFal(null);
						}
					}

					@Override
					public void onFail(JSONObject msg) {
						if (msg != null) {
							listener.Brasaria_FriendsFal(msg.toString());
						} else {
							listener.Brasaria_FriendsFal(null);
						}

					}
				}, palmId, friendPalmId);
	}

	/**
	 * Friends_好友添加信息
	 */
	public void Brasaria_FriendsAddInfo(
			final BrasariaFriendsListener listener) {
		if (mContext == null) {
			Logs.i("info", " mContext is null!");
			return;
		}
		if (listener == null) {
			Logs.i("info", "friendsListener is null!");
			return;
		}
		// Only the current user's palmId is sent; the request takes no other argument.
		Brasaria_Friends_Util.getInstance(mContext).getAddFriendInfo(
				new Brasaria_Friends_Util.Listener() {

					@Override
					public void onSuccess(JSONObject msg) {
						try {
							// Only the "messages" field is forwarded.
							listener.Brasaria_FriendsSuc(msg.getString("messages"));
						} catch (JSONException e) {
							e.printStackTrace();
							listener.Brasaria_FriendsFal(null);
						}
					}

					@Override
					public void onFail(JSONObject msg) {
						if (msg != null) {
							listener.Brasaria_FriendsFal(msg.toString());
						} else {
							listener.Brasaria_FriendsFal(null);
						}
					}
				}, palmId);
	}

	/**
	 * Friends_同意或拒绝对方添加
	 */
	public void Brasaria_ReplyAddFriends(final BrasariaFriendsListener listener,
			String friendPalmId, boolean isAgree) {
		if (mContext == null) {
			Logs.i("info", " mContext is null!");
			return;
		}
		if (listener == null) {
			Logs.i("info", "friendsListener is null!");
			return;
		}
		// Unlike the add request, friendPalmId is not checked for emptiness here, and isAgree is
		// forwarded unchanged.
		Brasaria_Friends_Util.getInstance(mContext).getReplyAddFriend(
				new Brasaria_Friends_Util.Listener() {

					@Override
					public void onSuccess(JSONObject msg) {
						try {
							listener.Brasaria_FriendsSuc(msg.toString());
						} catch (Exception e) {
							e.printStackTrace();
							listener.Brasaria_FriendsFal(null);
						}
					}

					@Override
					public void onFail(JSONObject msg) {
						if (msg != null) {
							listener.Brasaria_FriendsFal(msg.toString());
						} else {
							listener.Brasaria_FriendsFal(null);
						}
					}
				}, palmId, friendPalmId, isAgree);
	}

	/**
	 * Friends_自己或好友回复结果
	 */
	public void Brasaria_FriendsAddResult(
			final BrasariaFriendsListener listener) {
		if (mContext == null) {
			Logs.i("info", " mContext is null!");
			return;
		}
		if (listener == null) {
			Logs.i("info", "friendsListener is null!");
			return;
		}
		Brasaria_Friends_Util.getInstance(mContext).getReplyResult(
				new Brasaria_Friends_Util.Listener() {

					@Override
					public void onSuccess(JSONObject msg) {
						try {
							// Forwards the "callResults" field; the broad catch also covers a null
							// reply.
							listener.Brasaria_FriendsSuc(msg.getString("callResults"));
						} catch (Exception e) {
							e.printStackTrace();
							listener.Brasaria_FriendsFal(null);
						}
					}

					@Override
					public void onFail(JSONObject msg) {
						if (msg != null) {
							listener.Brasaria_FriendsFal(msg.toString());
						} else {
							listener.Brasaria_FriendsFal(null);
						}
					}
				}, palmId);
	}

	/**
	 * Friends_好友推荐
	 */
	public void Brasaria_FriendsRecommended(
			final BrasariaFriendsListener listener) {
		if (mContext == null) {
			Logs.i("info", " mContext is null!");
			return;
		}
		if (listener == null) {
			Logs.i("info", "friendsListener is null!");
			return;
		}
		Brasaria_Friends_Util.getInstance(mContext).friendRecommended(
				new Brasaria_Friends_Util.Listener() {

					@Override
					public void onSuccess(JSONObject msg) {
						try {
							// Catching Exception sends both a missing "users" key and a null reply
							// to Brasaria_FriendsFal(null).
							listener.Brasaria_FriendsSuc(msg.getString("users"));
						} catch (Exception e) {
							e.printStackTrace();
							listener.Brasaria_FriendsFal(null);
						}
					}

					@Override
					public void onFail(JSONObject msg) {
						if (msg != null) {
							listener.Brasaria_FriendsFal(msg.toString());
						} else {
							listener.Brasaria_FriendsFal(null);
						}
					}
				}, palmId);
	}

	/**
	 * Friends_成绩上传
	 */
	public void Brasaria_FriendsUploadScore(
			final BrasariaFriendsListener listener, String score,
			String scoreDesc) {
		if (mContext == null) {
			Logs.i("info", " mContext is null!");
			return;
		}
		if (listener == null) {
			Logs.i("info", "friendsListener is null!");
			return;
		}
		// score and scoreDesc are forwarded as strings with no check on format or emptiness.
		Brasaria_Friends_Util.getInstance(mContext).uploadScore(
				new Brasaria_Friends_Util.Listener() {

					@Override
					public void onSuccess(JSONObject msg) {
						try {
							listener.Brasaria_FriendsSuc(msg.toString());
						} catch (Exception e) {
							e.printStackTrace();
							listener.Brasaria_FriendsFal(null);
						}
					}

					@Override
					public void onFail(JSONObject msg) {
						if (msg != null) {
							listener.Brasaria_FriendsFal(msg.toString());
						} else {
							listener.Brasaria_FriendsFal(null);
						}
					}
				}, palmId, score, scoreDesc);
	}

	/**
	 * Friends_所有排行榜列表
	 */
	public void Brasaria_FriendsALLRankList(
			final BrasariaFriendsListener listener, String rankType) {
		if (mContext == null) {
			Logs.i("info", " mContext is null!");
			return;
		}
		if (listener == null) {
			Logs.i("info", "friendsListener is null!");
			return;
		}
		// rankType is passed as given; only the context and listener are checked.
		Brasaria_Friends_Util.getInstance(mContext).getALLRankListData(
				new Brasaria_Friends_Util.Listener() {
					@Override
					public void onSuccess(JSONObject msg) {
						try {
							listener.Brasaria_FriendsSuc(msg.getString("users"));
						} catch (JSONException e) {
							e.printStackTrace();
							listener.Brasaria_FriendsFal(null);
						}
					}

					@Override
					public void onFail(JSONObject msg) {
						if (msg != null) {
							listener.Brasaria_FriendsFal(msg.toString());
						} else {
							listener.Brasaria_FriendsFal(null);
						}
					}
				}, palmId, rankType);
	}

	/**
	 * Friends_好友排行榜列表
	 */
	public void Brasaria_FriendsRankList(final BrasariaFriendsListener listener) {
		if (mContext == null) {
			Logs.i("info", " mContext is null!");
			return;
		}
		if (listener == null) {
			Logs.i("info", "friendsListener is null!");
			return;
		}
		Brasaria_Friends_Util.getInstance(mContext).getFriendsRankListData(
				new Brasaria_Friends_Util.Listener() {
					@Override
					public void onSuccess(JSONObject msg) {
						try {
							// This list is read from "friends", not the "users" key used by the
							// all-players list.
							listener.Brasaria_FriendsSuc(msg.getString("friends"));
						} catch (JSONException e) {
							e.printStackTrace();
							listener.Brasaria_FriendsFal(null);
						}
					}

					@Override
					public void onFail(JSONObject msg) {
						if (msg != null) {
							listener.Brasaria_FriendsFal(msg.toString());
						} else {
							listener.Brasaria_FriendsFal(null);
						}
					}
				}, palmId);
	}

	/**
	 * Friends_修改昵称
	 */
	public void Brasaria_FriendsUpdateNickName(final BrasariaFriendsListener listener,
			String nickName) {
		if (mContext == null) {
			Logs.i("info", " mContext is null!");
			return;
		}
		if (listener == null) {
			Logs.i("info", "friendsListener is null!");
			return;
		}
		// Sends the user token from Brasaria_Entry_Model rather than palmId, so it does not depend
		// on the palmId refreshed in getInstance.
		Brasaria_Friends_Util.getInstance(mContext).updateNickName(
				new Brasaria_Friends_Util.Listener() {

					// The onFail and onSuccess overrides appear in the reverse order here; the
					// order has no effect.
					@Override
					public void onFail(JSONObject msg) {
						if (msg != null) {
							listener.Brasaria_FriendsFal(msg.toString());
						} else {
							listener.Brasaria_FriendsFal(null);
						}
					}

					@Override
					public void onSuccess(JSONObject msg) {
						// As in the lookup, a null success reply is reported as success with null
						// rather than as a failure.
						if (msg != null) {
							listener.Brasaria_FriendsSuc(msg.toString());
						} else {
							listener.Brasaria_FriendsSuc(null);
						}
					}
				}, Brasaria_Entry_Model.getInstance().userInfo.getUserToken(),
				nickName);
	}

	/**
	 * Friends_获奖名单
	 */
	public void Brasaria_FriendsWinningList(
			final BrasariaFriendsListener listener, String activityId) {
		if (mContext == null) {
			Logs.i("info", " mContext is null!");
			return;
		}
		if (listener == null) {
			Logs.i("info", "friendsListener is null!");
			return;
		}
		// Sends only activityId, with no user identity attached.
		Brasaria_Friends_Util.getInstance(mContext).getWinningList(
				new Brasaria_Friends_Util.Listener() {

					@Override
					public void onSuccess(JSONObject msg) {
						try {
							listener.Brasaria_FriendsSuc(msg.getString("users"));
						} catch (JSONException e) {
							e.printStackTrace();
							listener.Brasaria_FriendsFal(null);
						}
					}

					@Override
					public void onFail(JSONObject msg) {
						if (msg != null) {
							listener.Brasaria_FriendsFal(msg.toString());
						} else {
							listener.Brasaria_FriendsFal(null);
						}
					}
				}, activityId);
	}

	/**
	 * Brasaria_FriendsSuc gets either one extracted field or the whole reply text and can get
	 * null; Brasaria_FriendsFal gets the failure reply text, or null when the reply was absent or
	 * its field could not be read.
	 */
	public interface BrasariaFriendsListener {
		void Brasaria_FriendsSuc(String msg);

		void Brasaria_FriendsFal(String msg);
	}
}
