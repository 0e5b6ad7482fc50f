/*
 * Drives the customer-service screen. openScreen starts the service activity from the intent the
 * entry produces. Tests then ask, answer and close questions over real HTTP on the local service
 * pages. Links from those pages are passed to the web view client's shouldOverrideUrlLoading as if
 * tapped. The checks cover the reply dialog the entry keeps in mReplyDialog, the rating dialog,
 * the web view's visibility and last URL, and the question state held in SocialPaths.questions.
 */
package brasaria.android.opservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import brasaria.android.pay.Brasaria_GetResId;
import stubserver.SocialPaths;
import stubserver.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpServiceTest {

	/**
	 * Every page and every link the tests follow are under this base on the local server.
	 */
	private static final String SERVICE = "http://localhost:18080/service";
	private Brasaria_OpService_Activity service;
	private WebView webView;

	@Before
	public void openScreen() throws Exception {
		Activity main = StartApp.launch();
		Brasaria_OpService_Entry.getInstance().OpenService(main);
		Intent intent = shadowOf(main).getNextStartedActivity();
		service = Robolectric.buildActivity(Brasaria_OpService_Activity.class, intent).setup().get();
		webView = service.mWebView;
	}

	/**
	 * With form null this is a GET. Otherwise setDoOutput makes it a POST carrying the form. The
	 * \A delimiter makes Scanner return the whole body as one token, and an empty body returns "".
	 */
	static String http(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(SERVICE + path).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
		}
		Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		return in.hasNext() ? in.next() : "";
	}

	/** A question asked by the player and answered once by the service; its qid. */
	static String answeredQuestion(String title) throws Exception {
		http("/ask.htm", "title=" + URLEncoder.encode(title, "UTF-8") + "&content=help");
		// Keeps only the digits after qid= in the question's link; for example,
		// "reply?qid=12&status=2" gives "12".
		String qid = linkOf(http("/index.htm", null), title).replaceAll(".*qid=(\\d+).*", "$1");
		http("/answer.htm", "qid=" + qid + "&content=" + URLEncoder.encode("Restart the game", "UTF-8"));
		return qid;
	}

	static String linkOf(String page, String text) {
		// The title is quoted so it matches literally. &amp; is undone so the link can be passed
		// on as a URL.
		Matcher m = Pattern.compile("<a href=\"([^\"]+)\">" + Pattern.quote(text) + "</a>").matcher(page);
		assertTrue(text + " in " + page, m.find());
		return m.group(1).replace("&amp;", "&");
	}

	/** Follows a link of the service page shown in the screen's web view. */
	void follow(String link) {
		// True means the client handled the link itself instead of letting the web view load it.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	Brasaria_OpService_Question_Reply openReplies(String title) throws Exception {
		follow(linkOf(http("/index.htm", null), title));
		// The entry creates the dialog when the link is followed. Its list view is set only once
		// the reply list has arrived, hence the wait.
		final Brasaria_OpService_Question_Reply dialog = Brasaria_OpService_Entry.getInstance().mReplyDialog;
		await(() -> dialog.mReplyListView != null);
		return dialog;
	}

	View view(Brasaria_OpService_Question_Reply dialog, String id) {
		// Ids are looked up by name at run time, not through R fields.
		return dialog.findViewById(Brasaria_GetResId.GetId(service, id, "id"));
	}

	@Test
	public void repliesListedOverTheHiddenPageUntilCancelled() throws Exception {
		answeredQuestion("Lost my gems");
		Brasaria_OpService_Question_Reply dialog = openReplies("Lost my gems");
		assertTrue(dialog.isShowing());
		// Two rows: the question itself and the single answer, which is row 1.
		assertEquals(2, dialog.mReplyListView.getAdapter().getCount());
		assertEquals("Restart the game",
				((org.json.JSONObject) dialog.mReplyListView.getAdapter().getItem(1)).getString("content"));
		assertEquals(View.GONE, webView.getVisibility());
		assertEquals(View.VISIBLE, view(dialog, "brasaria_reply_btn_layout").getVisibility());
		// A tap outside cancels the dialog and brings the page back.
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(Brasaria_OpService_Entry.getInstance().mReplyDialog);
		assertEquals(View.VISIBLE, webView.getVisibility());
	}

	@Test
	public void solvedClosesOnServerReloadsThePageThenTheRatingReachesTheServer() throws Exception {
		final String qid = answeredQuestion("Cannot log in");
		String page = SERVICE + "/index.htm";
		Brasaria_OpService_Question_Reply dialog = openReplies("Cannot log in");
		// "Yes" marks the question solved on the server, with status 3, closes the dialog and
		// reloads the index page.
		view(dialog, "brasaria_service_reply_yes_btn").performClick();
		await(() -> !dialog.isShowing());
		assertEquals(3, SocialPaths.questions.get(qid).optInt("status"));
		assertEquals(page, shadowOf(webView).getLastLoadedUrl());
		assertEquals(View.VISIBLE, webView.getVisibility());

		// The index page links the answered question's rating as "4". Following it opens the
		// rating dialog with that rating preset.
		follow(linkOf(http("/index.htm", null), "4"));
		Brasaria_OpService_Question_Reply_Evaluate evaluate = (Brasaria_OpService_Question_Reply_Evaluate) ShadowDialog.getLatestDialog();
		assertEquals(4f, evaluate.mRatingBar.getRating(), 0f);
		evaluate.mComment.setText("quick");
		evaluate.mSubmit_btn.performClick();
		// The rating is sent asynchronously, so the test waits for both the stored score and the
		// dialog closing.
		await(() -> SocialPaths.questions.get(qid).optInt("score") == 4 && !evaluate.isShowing());
		assertEquals("quick", SocialPaths.questions.get(qid).optString("comment"));
	}

	@Test
	public void notSolvedOpensTheFollowUpQuestion() throws Exception {
		String qid = answeredQuestion("Game freezes");
		Brasaria_OpService_Question_Reply dialog = openReplies("Game freezes");
		view(dialog, "brasaria_service_reply_no_btn").performClick();
		// "No" loads the follow-up form for the same qid with a back parameter. The server's page
		// for it shows the question as "Not solved: <title>", and the dialog is cleared at once.
		assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(SERVICE + "/addQuestion.htm?qid=" + qid + "&back="));
		assertTrue(http("/addQuestion.htm?qid=" + qid, null).contains("Not solved: Game freezes"));
		assertNull(Brasaria_OpService_Entry.getInstance().mReplyDialog);
	}

	@Test
	public void closedQuestionHidesTheButtonsAndBackReloadsThePage() throws Exception {
		String qid = answeredQuestion("Old question");
		http("/closeQuestion.htm", "qid=" + qid);
		Brasaria_OpService_Question_Reply dialog = openReplies("Old question");
		// For a closed question the answer buttons, the prompt text and the divider line are all
		// hidden.
		assertEquals(View.GONE, view(dialog, "brasaria_reply_btn_layout").getVisibility());
		assertEquals(View.GONE, view(dialog, "brasaria_reply_describe_text").getVisibility());
		assertEquals(View.GONE, view(dialog, "brasaria_reply_spiner_line").getVisibility());
		view(dialog, "brasaria_service_reply_back").performClick();
		assertNull(Brasaria_OpService_Entry.getInstance().mReplyDialog);
		assertEquals(SERVICE + "/index.htm", shadowOf(webView).getLastLoadedUrl());
		assertEquals(View.VISIBLE, webView.getVisibility());
	}

	@Test
	public void failedReplyListFallsBackToTheGivenUrl() throws Exception {
		// Loading this URL first makes it the page that must be restored. qid 999 was never asked,
		// so the reply list fails, the dialog is dropped and that same URL is loaded again.
		webView.loadUrl(SERVICE + "/index.htm?from=test");
		follow("brasaria-service://reply?qid=999&status=1");
		await(() -> Brasaria_OpService_Entry.getInstance().mReplyDialog == null);
		assertEquals(SERVICE + "/index.htm?from=test", shadowOf(webView).getLastLoadedUrl());
		assertEquals(View.VISIBLE, webView.getVisibility());
	}
}
