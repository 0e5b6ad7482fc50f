/*
 * Drives the pop-up bridge as the game engine does, from a worker thread, against the launched
 * MainActivity, and checks the WebView layer, the back key, link handling, events, the progress
 * spinner and UI tasks. Helpers run bridge calls off the UI thread while idling the main looper,
 * fire the WebView's load callbacks by hand, and read the game's replies from log lines tagged
 * "game". Each test launches the app first, since the bridge puts its layer into MainActivity's
 * root.
 */
package com.solsatra.android.ANMP.GloftANCN;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import stubserver.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PopUpsTest
  {
    /** Runs a game entry on a thread of its own, as the engine does, while the UI thread works. */
    private static <T> T fromGame(Callable<T> call) throws Exception
      {
        // The test thread owns Robolectric's main looper, so UI work the call posts runs only when
        // this loop idles it; a call that waits on that work would otherwise never finish.
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task).start();
        while (!task.isDone())
          {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
          }
        // One last idle runs whatever the call posted just before returning; get then hands back
        // its value or rethrows its failure wrapped in ExecutionException.
        ShadowLooper.idleMainLooper();
        return task.get();
      }

    private static String page() throws Exception
      {
        // A fresh temp file per call, holding one link to exit:, so every show loads a page that
        // exists.
        File file = File.createTempFile("popup", ".html");
        Files.write(file.toPath(), "<html><a href='exit:'>x</a></html>".getBytes("UTF-8"));
        return file.getAbsolutePath();
      }

    private static WebView webView()
      {
        // Reads the current component's WebView; after DestroyPopup the component is null and this
        // throws.
        return PopUpsManager.GetInstance().getComponent().webView;
      }

    private static boolean gameLogged(String text)
      {
        // Matches the whole message exactly, so OnViewState(1) does not count as OnViewState(2).
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("game"))
            if (item.msg.equals(text))
                return true;
        return false;
      }

    /** The WebView's calls when its page has loaded. */
    private static void loaded(WebView view)
      {
        // Robolectric's WebView loads nothing, so the client's start and finish callbacks are
        // called by hand with the URL the bridge last loaded.
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, shadowOf(view).getLastLoadedUrl(), null);
        client.onPageFinished(view, shadowOf(view).getLastLoadedUrl());
      }

    private static void showLoaded(String path) throws Exception
      {
        assertEquals(0, (int) fromGame(() -> PopUpsBridgeClass.ShowPopup(path, "")));
        loaded(webView());
      }

    /** The game's entry shows a page file over MainActivity; back hides it. */
    @Test
    public void gameEntryShowsPageOverMainActivityAndBackHidesIt() throws Exception
      {
        Activity activity = StartApp.launch();
        String path = page();
        int code = fromGame(() -> PopUpsBridgeClass.ShowPopup(path, "lang=en"));
        assertEquals(PopUpsManager.PopUpsError.E_SUCCESSFUL.getCode(), code);
        DisplayMetrics size = activity.getResources().getDisplayMetrics();
        WebView view = webView();
        // The extra argument lang=en is appended after the screen size, so a 480 by 800 display
        // gives ?OS=android&width=480&height=800&lang=en.
        assertEquals("file:///" + path + "?OS=android&width=" + size.widthPixels + "&height=" + size.heightPixels + "&lang=en",
                shadowOf(view).getLastLoadedUrl());
        ViewGroup root = ((MainActivity) activity).root;
        // The WebView's parent is the root's last child, so the layer is drawn over everything
        // MainActivity added before it.
        assertSame(view.getParent(), root.getChildAt(root.getChildCount() - 1));
        // The layer is added hidden and turns visible only after the finish callback below.
        assertEquals(View.GONE, view.getVisibility());

        loaded(view);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(PopUpsBridgeClass.IsPopupShow());
        assertTrue(gameLogged("PopUpsBridgeClass.OnViewState(2)"));

        // The true result shows the pop-up consumed the back key instead of MainActivity; the idle
        // then runs the posted hide.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        ShadowLooper.idleMainLooper();
        assertFalse(PopUpsBridgeClass.IsPopupShow());
        assertEquals(PopUpsManager.ViewState.E_VS_INVISIBLE.getCode(), (int) fromGame(PopUpsBridgeClass::GetViewState));
        // Back does more than hide: the WebView is destroyed, exit: is reported as tracking, and
        // handleBackKey is free again for the activity.
        assertTrue(shadowOf(view).wasDestroyCalled());
        assertTrue(gameLogged("PopUpsBridgeClass.OnAssetTracking(exit:)"));
        assertFalse(PopUpsManager.handleBackKey());
      }

    @Test
    public void missingFileReportsFileNotValidAndLeavesBackKeyFree() throws Exception
      {
        StartApp.launch();
        // A path with no file fails at once with E_FILE_NOT_VALID, reported to the game as
        // OnErrorMessage(1), and nothing is shown.
        int code = fromGame(() -> PopUpsBridgeClass.ShowPopup("/no/such/popup.html", ""));
        assertEquals(PopUpsManager.PopUpsError.E_FILE_NOT_VALID.getCode(), code);
        assertTrue(gameLogged("PopUpsBridgeClass.OnErrorMessage(1)"));
        assertFalse(PopUpsBridgeClass.IsPopupShow());
        assertFalse(PopUpsManager.handleBackKey());
      }

    @Test
    public void failedPageLoadStaysHiddenAndLeavesBackKeyFree() throws Exception
      {
        StartApp.launch();
        assertEquals(0, (int) fromGame(() -> PopUpsBridgeClass.ShowPopup(page(), "")));
        WebView view = webView();
        String url = shadowOf(view).getLastLoadedUrl();
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, url, null);
        // An error between start and finish marks the load failed; the finish that follows must
        // not reveal the page, and the game gets OnErrorMessage(-1) instead of the visible state.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
        client.onPageFinished(view, url);
        assertTrue(gameLogged("PopUpsBridgeClass.OnErrorMessage(-1)"));
        assertEquals(View.GONE, view.getVisibility());
        assertFalse(gameLogged("PopUpsBridgeClass.OnViewState(2)"));
        assertFalse(PopUpsBridgeClass.IsPopupShow());
        assertFalse(PopUpsManager.handleBackKey());
      }

    @Test
    public void hideKeepsTheLayerAndDestroyClearsIt() throws Exception
      {
        Activity activity = StartApp.launch();
        assertEquals(0, (int) fromGame(() -> PopUpsBridgeClass.ShowPopup(page(), "")));
        WebView shown = webView();
        // HidePopup comes before the page finishes, while the layer is still hidden; the game is
        // told view state 1.
        fromGame(() -> { PopUpsBridgeClass.HidePopup(); return null; });
        assertFalse(PopUpsBridgeClass.IsPopupShow());
        assertTrue(gameLogged("PopUpsBridgeClass.OnViewState(1)"));
        // The page hidden while loading finishes late: it stays hidden and the game is not told visible.
        loaded(shown);
        assertEquals(View.GONE, shown.getVisibility());
        assertFalse(gameLogged("PopUpsBridgeClass.OnViewState(2)"));
        ViewGroup root = ((MainActivity) activity).root;
        // Hiding leaves the layer in the root; only DestroyPopup below removes it and clears the
        // component.
        assertEquals(1, root.getChildCount());

        fromGame(() -> { PopUpsBridgeClass.DestroyPopup(); return null; });
        assertEquals(0, root.getChildCount());
        assertNull(PopUpsManager.GetInstance().getComponent());
        // With the component gone, ShowPopup answers E_BRIDGE_CLASS_NEVER_INIT straight from the
        // test thread, without waiting for the UI thread.
        assertEquals(PopUpsManager.PopUpsError.E_BRIDGE_CLASS_NEVER_INIT.getCode(), PopUpsBridgeClass.ShowPopup(page(), ""));
      }

    private static Intent follow(String link) throws Exception
      {
        // Each link gets a freshly shown and loaded page, since following a link hides the pop-up.
        showLoaded(page());
        WebView view = webView();
        // true means the bridge handled the link itself rather than letting the WebView navigate.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link));
        assertFalse(PopUpsBridgeClass.IsPopupShow());
        assertTrue(gameLogged("PopUpsBridgeClass.OnAssetTracking(" + link + ")"));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      }

    @Test
    public void linksHideThePageAndOpenTheirTarget() throws Exception
      {
        StartApp.launch();
        // Empties the started-activity queue so the nulls below prove exit: and goto: open
        // nothing.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        assertNull(follow("exit:"));
        assertNull(follow("goto:shop"));
        assertEquals("http://localhost:18080/game", follow("xpromo:http://localhost:18080/game").getDataString());
        assertEquals("https://localhost:18080/a", follow("https://localhost:18080/a").getDataString());
        Intent browser = follow("browser:http://localhost:18080/b");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:18080/b", browser.getDataString());
        PopUpsBridgeClass.SetUrl("&id=7");
        assertEquals("http://localhost:18080/s?x=1&id=7", follow("survey:http://localhost:18080/s?x=1").getDataString());
      }

    @Test
    public void sendEventRunsOnControllerEventInAnyLocale() throws Exception
      {
        StartApp.launch();
        showLoaded(page());
        Locale locale = Locale.getDefault();
        // German formats 0.5 as 0,500000; the expected 0.500000 proves the event text ignores the
        // default locale, and the finally restores it for later tests.
        Locale.setDefault(Locale.GERMANY);
        try
          {
            fromGame(() -> { PopUpsBridgeClass.SendEvent(3, 0.5); return null; });
          }
        finally
          {
            Locale.setDefault(locale);
          }
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:onControllerEvent(3, 0.500000)", shadowOf(webView()).getLastLoadedUrl());
      }

    @Test
    public void progressSpinnerShowsAndGoes() throws Exception
      {
        StartApp.launch();
        // true shows a ProgressDialog with the text; false dismisses it.
        fromGame(() -> { PopUpsBridgeClass.ShowProgress("Loading", true); return null; });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog);
        assertTrue(dialog.isShowing());
        fromGame(() -> { PopUpsBridgeClass.ShowProgress("", false); return null; });
        assertTrue(shadowOf(dialog).hasBeenDismissed());
      }

    /** The game's activity tasks run on the UI thread. */
    @Test
    public void activityTasksRunOnTheUiThread() throws Exception
      {
        MainActivity activity = (MainActivity) StartApp.launch();
        // A plain thread, not fromGame, so nothing on the UI thread runs until the test idles the
        // looper below.
        Thread game = new Thread(() -> {
            MainActivity.SetUiFlag(true);
            MainActivity.HandleUiTask();
            MainActivity.MoveToBack();
        });
        game.start();
        game.join();
        // Right after the thread ends nothing has changed, which shows these three calls only post
        // their work to the UI thread.
        int flags = activity.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        ShadowLooper.idleMainLooper();
        flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((activity.root.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        // SetUiFlag(false) clears keep-screen-on again once its posted task runs.
        fromGame(() -> { MainActivity.SetUiFlag(false); return null; });
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
  }
