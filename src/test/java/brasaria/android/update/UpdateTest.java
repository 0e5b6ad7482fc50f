/*
 * Tests the update check that SDK init starts, and how it holds back login. Before each
 * StartApp.launch(), UpdatePaths.offer chooses what the local update server answers: "none",
 * "optional" or "forced". The check's request bodies are collected in UpdatePaths.checks. A login
 * asked for while an update dialog or a pending check is out is held, and shows only once that
 * dialog or check resolves. The helpers poll the main looper, fetch the newest dialog, request a
 * login, click by resource id, read the muted version from default shared preferences and take a
 * started VIEW intent. @After resets the offer and the held-login flag.
 */
package brasaria.android.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;

import brasaria.android.account.Brasaria_Authority_Login_ex;
import brasaria.android.pay.Brasaria_Entry;
import brasaria.android.pay.Brasaria_Statics;
import com.solsatra.android.ANMP.GloftANCN.R;
import stubserver.StartApp;
import stubserver.UpdatePaths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update check SDK init starts, its dialog, and the login it holds back. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest
  {
    @After
    public void noOffer()
      {
        // Both are static and would otherwise carry over into the next test's launch.
        UpdatePaths.offer = "none";
        Brasaria_Statics.Brasaria_IsUpdate_Login = false;
      }

    private static Activity launch(String offer) throws Exception
      {
        // Set before launch because init's update check asks the server during start-up.
        UpdatePaths.offer = offer;
        return StartApp.launch();
      }

    private static void waitFor(Callable<Boolean> done) throws Exception
      {
        // Up to 250 tries at 20 ms, about five seconds, idling the main looper each turn. The last
        // call fails the test if the condition is still false.
        for (int i = 0; i < 250 && !done.call(); i++)
          {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
          }
        assertTrue(done.call());
      }

    private static Dialog dialog()
      {
        // Robolectric still returns a dialog after it is dismissed, so callers check isShowing
        // where that matters.
        return ShadowDialog.getLatestDialog();
      }

    private static void login(Activity activity)
      {
        // Idling runs whatever the login call posted to the main looper before the caller checks
        // dialogs.
        Brasaria_Entry.getInstance(activity).Brasaria_Login();
        ShadowLooper.idleMainLooper();
      }

    private static boolean loginShown()
      {
        // True only when the newest dialog is the login dialog and it is on screen.
        return dialog() instanceof Brasaria_Authority_Login_ex && dialog().isShowing();
      }

    private static void click(Dialog d, int id)
      {
        d.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
      }

    private static String mutedVersion()
      {
        // The version muted with the never-toast box, or null when nothing was muted.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("brasaria_not_toast_version", null);
      }

    private static Intent download()
      {
        // Each call removes the next started intent from Robolectric's queue. Only a VIEW intent
        // counts as a download; anything else gives null.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next != null && Intent.ACTION_VIEW.equals(next.getAction()) ? next : null;
      }

    /** As the app runs: an optional update's dialog shows after init and holds the login; "later" lets it go on, muted or not. */
    @Test
    public void optionalUpdateHoldsTheLoginUntilLater() throws Exception
      {
        // With this cleared, the sdkVer prefix checked below must have been set by init.
        Brasaria_Statics.SDKVER = ""; // as in a new process: the channel's init sets it
        Activity activity = launch("optional");
        Dialog d = dialog();
        assertTrue(d instanceof UpdateManager.UpdateDialog);
        assertTrue(d.isShowing());
        assertEquals("Version 2.0, size 12.5M", ((TextView) d.findViewById(R.id.version_size)).getText().toString());
        assertTrue(((TextView) d.findViewById(R.id.toast_text)).getText().toString().contains("New levels."));
        // The newest check body keeps interfaceId, appVer and sdkVer under "common".
        JSONObject check = new JSONObject(UpdatePaths.checks.get(UpdatePaths.checks.size() - 1));
        assertEquals("0001", check.getJSONObject("common").getString("interfaceId"));
        assertEquals("1.0", check.getJSONObject("common").getString("appVer"));
        assertTrue(check.getJSONObject("common").getString("sdkVer").startsWith("3.2.8."));

        login(activity);
        // The login is held: the newest dialog is still the update dialog and no login dialog has
        // appeared.
        assertSame(d, dialog());
        click(d, R.id.update_later);
        assertFalse(d.isShowing());
        assertTrue(loginShown());
        // Pressing later with the box unticked stores no muted version.
        assertNull(mutedVersion());

        // Offered again after a restart; muted this time.
        activity = launch("optional");
        d = dialog();
        assertTrue(d instanceof UpdateManager.UpdateDialog);
        ((CheckBox) d.findViewById(R.id.never_toast)).setChecked(true);
        login(activity);
        click(d, R.id.update_later);
        assertTrue(loginShown());
        assertEquals("2.0", mutedVersion());

        // The muted version shows nothing, and holds no login.
        Dialog before = dialog();
        activity = launch("optional");
        // No new dialog is made for the muted version, and the update flag stays off, so the next
        // login is not held.
        assertSame(before, dialog());
        assertFalse(Brasaria_Statics.Brasaria_IsUpdate);
        login(activity);
        assertTrue(loginShown());
        assertTrue(before != dialog());
      }

    /** With nothing offered, or a check that fails, a login asked while the check was out goes on. */
    @Test
    public void noUpdateOrAFailedCheckLetsTheHeldLoginGoOn() throws Exception
      {
        Activity activity = launch("none");
        assertNull(dialog());
        assertFalse(Brasaria_Statics.Brasaria_IsUpdate);

        // Setting the flag by hand makes the SDK treat a check as still out, so the login is held
        // and no dialog appears.
        Brasaria_Statics.Brasaria_IsUpdate = true;
        login(activity);
        assertNull(dialog());
        // A check that finds nothing on offer releases the held login; waitFor idles until the
        // login dialog shows.
        new UpdateManager(activity, null).checkUpdate(Brasaria_Statics.get_cfg_value("initUpdateUrl"));
        waitFor(() -> loginShown());
        dialog().dismiss();

        Brasaria_Statics.Brasaria_IsUpdate = true;
        login(activity);
        assertFalse(loginShown());
        // The check fails on an unknown path, yet the held login still goes on and the held-login
        // flag ends false.
        new UpdateManager(activity, null).checkUpdate("http://localhost:18080/update/nowhere");
        waitFor(() -> loginShown());
        assertFalse(Brasaria_Statics.Brasaria_IsUpdate_Login);
      }

    /** A forced update has no mute box and "later" reads exit; "update now" opens the download and ends the game. */
    @Test
    public void forcedUpdateOpensTheDownloadAndExits() throws Exception
      {
        Activity activity = launch("forced");
        Dialog d = dialog();
        assertTrue(d instanceof UpdateManager.UpdateDialog);
        assertEquals(View.GONE, d.findViewById(R.id.never_toast).getVisibility());
        assertEquals(activity.getString(R.string.brasaria_update_exit), ((Button) d.findViewById(R.id.update_later)).getText().toString());
        login(activity);
        click(d, R.id.update_now);
        assertEquals("http://localhost:18080/update/game-2.0.apk", download().getDataString());
        boolean exited = false;
        // The exit shows up as a message logged under the "game" tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("game"))
            exited |= item.msg.equals("NativeOnExitConfirmed");
        assertTrue(exited);
        // After a forced update the held login is never released.
        assertFalse(loginShown());
      }

    /** Off Wi-Fi an optional download is confirmed first; on Wi-Fi it starts at once. Either way the login goes on. */
    @Test
    public void optionalUpdateOffWifiAsksFirst() throws Exception
      {
        Activity activity = launch("optional");
        Dialog d = dialog();
        login(activity);
        click(d, R.id.update_now);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The active network is not yet Wi-Fi, so update now first shows this confirm alert.
        // Nothing is downloaded yet and the update dialog stays open.
        assertEquals(activity.getString(R.string.brasaria_update_tip_newworktype), shadowOf(confirm).getMessage().toString());
        assertNull(download());
        assertTrue(d.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("http://localhost:18080/update/game-2.0.apk", download().getDataString());
        assertFalse(d.isShowing());
        assertTrue(loginShown());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With Wi-Fi marked active before the next launch, update now downloads without asking.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        launch("optional");
        d = dialog();
        click(d, R.id.update_now);
        assertEquals("http://localhost:18080/update/game-2.0.apk", download().getDataString());
        assertFalse(d.isShowing());
      }
  }
