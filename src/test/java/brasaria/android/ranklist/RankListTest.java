/*
 * Drives the rank-list API against the app started by StartApp.launch(), covering score
 * submission, the top list, nickname and phone edits, and server refusals. Every call is
 * asynchronous and reports through a Brasaria_RankList_CallBack. Answer records the outcome with
 * an "ok:" or "fail:" prefix, and await() runs the main looper until the outcome arrives. Tests
 * therefore strip three or five characters before parsing the JSON. The first test also submits a
 * score for a second user directly through Brasaria_RankList_Util, with a reqkey it builds itself.
 */
package brasaria.android.ranklist;

import android.app.Activity;
import android.os.Looper;

import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RankListTest {

	private Activity main;

	/** The rank list's answer: "ok:" or "fail:" then the text. */
	static class Answer implements Brasaria_RankList_CallBack {
		String text;

		public void Brasaria_Success(String result) {
			text = "ok:" + result;
		}

		public void Brasaria_Fail(String result) {
			text = "fail:" + result;
		}

		/**
		 * Polls up to 500 times at 10 ms, about five seconds. Each turn idles the main looper so
		 * callbacks posted there can run. The assertion fails the test if no answer came.
		 */
		String await() throws InterruptedException {
			for (int i = 0; i < 500 && text == null; i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertTrue(text != null);
			return text;
		}
	}

	@Before
	public void start() throws Exception {
		main = StartApp.launch();
	}

	/**
	 * Lower-case hex of the MD5 of the text's default-charset bytes, two digits per byte with
	 * leading zeros kept, so byte 0x0a gives "0a".
	 */
	static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes()))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	@Test
	public void submittedScoresComeBackInOrder() throws Exception {
		// Another device's player scores 500.
		JSONObject other = new JSONObject().put("rankListId", "weekly").put("userId", "other-device")
				.put("score", "500").put("time", "1").put("level", "3");
		// The key hashes rankListId, userId, score and time joined with nothing between: "weekly"
		// + "other-device" + "500" + "1".
		other.put("reqkey", md5("weeklyother-device5001"));
		final Answer otherAnswer = new Answer();
		// Adapts the util's JSON callbacks to Answer. String.valueOf keeps a fail result printable
		// even if it is null.
		new Brasaria_RankList_Util(main).getData(other, new Brasaria_RankList_Util.Listener() {
			public void GetSuccess(JSONObject result) {
				otherAnswer.Brasaria_Success(result.toString());
			}

			public void GetFail(JSONObject result) {
				otherAnswer.Brasaria_Fail(String.valueOf(result));
			}
		}, "/activity/sdk/submitRankScore.htm");
		assertTrue(otherAnswer.await().startsWith("ok:"));

		Answer first = new Answer(), second = new Answer(), top = new Answer();
		Brasaria_RankList.getInstance().Brasaria_submitRankScore(main, "weekly", "300", "1", first);
		// substring(3) drops "ok:", and the submitted score is echoed back under data.score.
		assertEquals("300", new JSONObject(first.await().substring(3)).getJSONObject("data").getString("score"));
		Brasaria_RankList.getInstance().Brasaria_submitRankScore(main, "weekly", "700", "2", second);
		assertTrue(second.await().startsWith("ok:"));

		Brasaria_RankList.getInstance().Brasaria_selectRankTopNN(main, "weekly", top);
		// Three scores were sent but two entries come back. 700 is first with rank 1 and the other
		// device's 500 is second, so this user's earlier 300 no longer appears.
		JSONArray list = new JSONArray(top.await().substring(3));
		assertEquals(2, list.length());
		assertEquals("700", list.getJSONObject(0).getString("score"));
		assertEquals(1, list.getJSONObject(0).getInt("rank"));
		assertEquals("other-device", list.getJSONObject(1).getString("userId"));
	}

	@Test
	public void nickNameAndPhoneEdited() throws Exception {
		Answer nick = new Answer(), phone = new Answer(), info = new Answer();
		Brasaria_RankList.getInstance().Brasaria_editNickName(main, "daily", "Ace", nick);
		assertEquals("Ace", new JSONObject(nick.await().substring(3)).getJSONObject("data").getString("nickName"));
		Brasaria_RankList.getInstance().Brasaria_editPhone(main, "daily", "13800000000", phone);
		JSONObject user = new JSONObject(phone.await().substring(3));
		assertEquals("Ace", user.getString("nickName"));
		assertEquals("13800000000", user.getString("phone"));
		Brasaria_RankList.getInstance().Brasaria_selectRankList(main, "daily", info);
		assertEquals("daily", new JSONObject(info.await().substring(3)).getString("rankListId"));
	}

	@Test
	public void serverRefusalsReachFail() throws Exception {
		Answer unknownList = new Answer(), unknownTop = new Answer(), badScore = new Answer();
		Brasaria_RankList.getInstance().Brasaria_selectRankList(main, "no-such-list", unknownList);
		// substring(5) drops "fail:", and the server's status "1" marks the refusal.
		assertEquals("1", new JSONObject(unknownList.await().substring(5)).getString("status"));
		Brasaria_RankList.getInstance().Brasaria_selectRankTopNN(main, "no-such-list", unknownTop);
		assertTrue(unknownTop.await().startsWith("fail:"));
		// A non-numeric score is refused with the same status.
		Brasaria_RankList.getInstance().Brasaria_submitRankScore(main, "weekly", "lots", "1", badScore);
		assertEquals("1", new JSONObject(badScore.await().substring(5)).getString("status"));
	}
}
