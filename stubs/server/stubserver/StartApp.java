package stubserver;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


import brasaria.android.channels.m4c.Brasaria_4C_LaunchActivity;
import brasaria.android.pay.Brasaria_Statics;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start as Android runs it, with Robolectric as the host and the stand-in server up:
 * the launcher's splash, China Mobile's splash stand-in, back to the launcher, then the game.
 * Run by the README's start command; tests use launch().
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
  {
    /** The game's activity as the host drives it (configuration changes). */
    public static ActivityController<? extends Activity> controller;

    public static Activity launch() throws Exception
      {
        StubServer.start();
        PlayStore.install();
        // A phone reports an empty SIM operator name where it has none (the host gives null).
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        if (phone.getSimOperatorName() == null)
            shadowOf(phone).setSimOperatorName("");
        // A phone has an Android id (the host gives none).
        ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();
        if (Settings.Secure.getString(settings, Settings.Secure.ANDROID_ID) == null)
            Settings.Secure.putString(settings, Settings.Secure.ANDROID_ID, "5f1c0d2e8a7b9c34");
        // A phone that runs the game has its external storage mounted (the host has it removed).
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Brasaria_4C_LaunchActivity.class);
        ActivityController<Brasaria_4C_LaunchActivity> launcher =
                Robolectric.buildActivity(Brasaria_4C_LaunchActivity.class, main).setup();
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        Intent splash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(Class.forName(splash.getComponent().getClassName()).asSubclass(Activity.class), splash).setup();
        // singleTask: the intent back to the launcher reaches the running instance.
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        launcher.newIntent(back);
        Intent game = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        controller = Robolectric.buildActivity(Class.forName(game.getComponent().getClassName()).asSubclass(Activity.class), game)
                .setup();
        Activity activity = controller.get();
        // SDK init's update check: until it answers (or its dialog shows) a login is held.
        for (int i = 0; i < 250 && Brasaria_Statics.Brasaria_IsUpdate && ShadowDialog.getLatestDialog() == shown; i++)
          {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
          }
        return activity;
      }

    @Test
    public void start() throws Exception
      {
        Activity activity = launch();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        System.out.println("On screen: " + activity.getClass().getName());
      }
  }
