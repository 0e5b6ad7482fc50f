/*
 * Drives the friends calls against the local user centre. Each test launches the app and signs a
 * user in by putting a parsed userInfo into the Brasaria_Entry_Model singleton. It then calls a
 * Brasaria_Friends method with an Answer listener and idles the main looper until a callback fills
 * the answer. Switching the model's user between calls lets one test act as two players. The
 * server keeps accounts and scores across tests, so new account names are made unique.
 */
package brasaria.android.friends;

import android.app.Activity;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import brasaria.android.info.Brasaria_UserInfo;
import brasaria.android.pay.Brasaria_Entry;
import brasaria.android.pay.Brasaria_Entry_Model;
import com.solsatra.android.ANMP.GloftANCN.R;
import stubserver.StartApp;
import stubserver.UserCentrePaths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	/**
	 * A counter plus a nanoTime suffix give names such as friend1x12345, so registrations never
	 * collide with accounts kept by the server.
	 */
	private static int names;
	private Activity main;

	/** The friends call's answer: "ok:" or "fail:" then the text. */
	static class Answer implements Brasaria_Friends.BrasariaFriendsListener {
		/**
		 * Stays null until a callback runs; call polls for non-null.
		 */
		String text;

		public void Brasaria_FriendsSuc(String msg) {
			text = "ok:" + msg;
		}

		public void Brasaria_FriendsFal(String msg) {
			text = "fail:" + msg;
		}
	}

	@Before
	public void start() throws Exception {
		main = StartApp.launch();
	}

	/**
	 * Up to 500 rounds of 10 ms, about 5 s. Each round idles the main looper so callbacks posted
	 * there can run.
	 */
	static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Runs one call of the signed-in user's Brasaria_Friends and waits for its answer. */
	String call(java.util.function.BiConsumer<Brasaria_Friends, Answer> request) throws InterruptedException {
		final Answer answer = new Answer();
		// The call acts for whichever user switchTo or sign-in last stored in the model, which is
		// how the tests change sides.
		request.accept(Brasaria_Friends.getInstance(main), answer);
		idleUntil(() -> answer.text != null);
		return answer.text;
	}

	static JSONArray ok(String text) throws Exception {
		assertTrue(text, text.startsWith("ok:"));
		// The message includes the full text if it is a failure. "ok:" is three characters, and
		// the rest must parse as a JSON array.
		return new JSONArray(text.substring(3));
	}

	/** A new account signed in as the login dialog does with the user centre's answer; its userInfo. */
	static JSONObject signIn() throws Exception {
		// Registers through the server's answer directly instead of the login dialog. The returned
		// userInfo is then made the signed-in user.
		JSONObject answer = UserCentrePaths.answer("regist",
				new JSONObject().put("uname", "friend" + (++names) + "x" + System.nanoTime() % 100000).put("pwd", "pw123456"));
		switchTo(answer.getJSONObject("userInfo"));
		return answer.getJSONObject("userInfo");
	}

	static void switchTo(JSONObject userInfo) throws Exception {
		Brasaria_UserInfo user = new Brasaria_UserInfo();
		// parseToBaseInfo expects the userInfo wrapped in an object under the key "userInfo".
		user.parseToBaseInfo(new JSONObject().put("userInfo", userInfo));
		Brasaria_Entry_Model.getInstance().userInfo = user;
	}

	@Test
	public void requestFromOneUserAnsweredByAnother() throws Exception {
		// The tourist signs in through the app's chooser and scores.
		Brasaria_Entry.getInstance(main).Brasaria_Login();
		shadowOf(Looper.getMainLooper()).idle();
		// The quick-login button of the chooser dialog signs in a tourist account. The wait ends
		// once its return JSON is stored.
		ShadowDialog.getLatestDialog().findViewById(R.id.brasaria_login_ex_quick).performClick();
		idleUntil(() -> Brasaria_Entry_Model.getInstance().userInfo.getUserReturnJson() != null);
		JSONObject tourist = Brasaria_Entry_Model.getInstance().userInfo.getUserReturnJson();
		String touristId = tourist.getString("palmId");
		assertTrue(call((f, a) -> f.Brasaria_FriendsUploadScore(a, "900", "level 9")).startsWith("ok:"));

		JSONObject other = signIn();
		String otherId = other.getString("palmId");
		assertEquals(touristId, ok(call((f, a) -> f.Brasaria_FriendLookUp(a, touristId))).getJSONObject(0).getString("palmId"));
		assertTrue(call((f, a) -> f.Brasaria_FriendsAdd(a, touristId)).startsWith("ok:"));

		switchTo(tourist);
		// Messages come back oldest first, so the request just sent is the last entry.
		JSONArray messages = ok(call((f, a) -> f.Brasaria_FriendsAddInfo(a)));
		assertEquals(otherId, messages.getJSONObject(messages.length() - 1).getString("palmId"));
		assertTrue(call((f, a) -> f.Brasaria_ReplyAddFriends(a, otherId, true)).startsWith("ok:"));

		switchTo(other);
		JSONArray results = ok(call((f, a) -> f.Brasaria_FriendsAddResult(a)));
		assertEquals(touristId, results.getJSONObject(0).getString("palmId"));
		assertTrue(results.getJSONObject(0).getBoolean("isAgree"));
		call((f, a) -> f.Brasaria_FriendsUploadScore(a, "500", "level 5"));
		// The circle is ordered by score: the tourist's 900 comes before the other player's 500.
		// This shows the accepted friend is included.
		JSONArray circle = ok(call((f, a) -> f.Brasaria_FriendsRankList(a)));
		assertEquals(touristId, circle.getJSONObject(0).getString("palmId"));
		assertEquals(otherId, circle.getJSONObject(1).getString("palmId"));
	}

	@Test
	public void recommendedUsersAndScoreLists() throws Exception {
		String firstId = signIn().getString("palmId");
		call((f, a) -> f.Brasaria_FriendsUploadScore(a, "100000", "best"));
		String secondId = signIn().getString("palmId");
		call((f, a) -> f.Brasaria_FriendsUploadScore(a, "99999", "second"));
		// The first player, with the top score, is recommended, while the signed-in second player
		// is never recommended to itself.
		String recommended = ok(call((f, a) -> f.Brasaria_FriendsRecommended(a))).toString();
		assertTrue(recommended.contains(firstId));
		assertFalse(recommended.contains(secondId));

		call((f, a) -> f.Brasaria_FriendsAdd(a, firstId));
		// Once a friend request goes to the first player, that player is no longer recommended.
		assertFalse(ok(call((f, a) -> f.Brasaria_FriendsRecommended(a))).toString().contains(firstId));

		JSONArray all = ok(call((f, a) -> f.Brasaria_FriendsALLRankList(a, "0")));
		assertEquals(firstId, all.getJSONObject(0).getString("palmId"));
		assertEquals(secondId, all.getJSONObject(1).getString("palmId"));
		signIn();
		call((f, a) -> f.Brasaria_FriendsUploadScore(a, "1", "third"));
		JSONArray winners = ok(call((f, a) -> f.Brasaria_FriendsWinningList(a, "act1")));
		assertEquals(3, winners.length());
		assertEquals(firstId, winners.getJSONObject(0).getString("palmId"));
	}

	@Test
	public void refusalsReachFal() throws Exception {
		signIn();
		String unknown = call((f, a) -> f.Brasaria_FriendsAdd(a, "palm-nobody"));
		assertTrue(unknown.startsWith("fail:"));
		// A refusal arrives through the Fal callback with a JSON body whose "status" is "1".
		// "fail:" is five characters.
		assertEquals("1", new JSONObject(unknown.substring(5)).getString("status"));
		String noRequest = call((f, a) -> f.Brasaria_ReplyAddFriends(a, "palm-nobody", true));
		assertEquals("1", new JSONObject(noRequest.substring(5)).getString("status"));
		String nick = call((f, a) -> f.Brasaria_FriendsUpdateNickName(a, "Star"));
		// A nickname change succeeds, and the answer echoes the new nickName after the
		// three-character "ok:".
		assertEquals("Star", new JSONObject(nick.substring(3)).getString("nickName"));
	}
}
