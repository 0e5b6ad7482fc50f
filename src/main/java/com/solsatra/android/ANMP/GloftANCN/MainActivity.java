/*
 * Hosts the game. The native library loads with the class; onCreate builds a full-screen
 * RelativeLayout root, sets up the pop-up manager over it, then starts the payment SDK and the IAP
 * library. Every lifecycle callback goes to the SDK's entry, and the IAP library also gets
 * destruction and activity results. A static reference to the current instance lets the game's
 * native thread reach the UI through the static entries at the end, which post their work with
 * runOnUiThread.
 */
package com.solsatra.android.ANMP.GloftANCN;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import brasaria.android.pay.Brasaria_Entry;
import com.solsatra.android2d.iap.IAPLib;

/**
 * The game's activity, started by the launcher: a full-screen root layout over which the SDK and
 * the pop-up layer show their views.
 */
public class MainActivity extends Activity
  {
    static
      {
        // Runs once per process before the class is first used, so the natives declared in the
        // helper and bridge classes can be resolved.
        System.loadLibrary("game");
      }

    /**
     * Set in onCreate and never cleared here; getActivityContext, SUtils and the static entries
     * read it.
     */
    private static MainActivity activity;

    RelativeLayout root;

    public static Context getActivityContext()
      {
        return activity;
      }

    @Override
    protected void onCreate(Bundle savedInstanceState)
      {
        super.onCreate(savedInstanceState);
        // Stored first, so code reached from the calls below can already get the context through
        // getActivityContext.
        activity = this;
        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        root = new RelativeLayout(this);
        setContentView(root);
        // The manager receives the root before its view is created and then laid out at the full
        // display size in pixels.
        PopUpsManager.GetInstance().init(this, root);
        PopUpsManager.GetInstance().createViewComponent();
        PopUpsManager.GetInstance().setLayout(0, 0, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        BrasaRiaHelper.Init(this);
        IAPLib.Init();
      }

    // The SDK's share of the activity's life.
    @Override
    protected void onStart()
      {
        super.onStart();
        Brasaria_Entry.getInstance(this).onStart();
      }

    @Override
    protected void onRestart()
      {
        super.onRestart();
        Brasaria_Entry.getInstance(this).onRestart();
      }

    @Override
    protected void onResume()
      {
        super.onResume();
        Brasaria_Entry.getInstance(this).onResume();
      }

    @Override
    protected void onPause()
      {
        // Pause and stop reach the SDK before the platform's own handling, while start and resume
        // reach it after.
        Brasaria_Entry.getInstance(this).onPause();
        super.onPause();
      }

    @Override
    protected void onStop()
      {
        Brasaria_Entry.getInstance(this).onStop();
        super.onStop();
      }

    @Override
    protected void onDestroy()
      {
        // The IAP library is released before the SDK, and the platform's onDestroy runs last.
        IAPLib.onDestroy();
        Brasaria_Entry.getInstance(this).onDestroy();
        super.onDestroy();
      }

    @Override
    protected void onNewIntent(Intent intent)
      {
        super.onNewIntent(intent);
        Brasaria_Entry.getInstance(this).onNewIntent(intent);
      }

    @Override
    protected void onSaveInstanceState(Bundle outState)
      {
        super.onSaveInstanceState(outState);
        // The SDK adds its state to the same bundle after the platform has written its own.
        Brasaria_Entry.getInstance(this).onSaveInstanceState(outState);
      }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
      {
        super.onActivityResult(requestCode, resultCode, data);
        Brasaria_Entry.getInstance(this).onActivityResult(requestCode, resultCode, data);
        // The SDK and then the IAP library are each given every activity result.
        IAPLib.handleActivityResult(requestCode, resultCode, data);
      }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
      {
        super.onConfigurationChanged(newConfig);
        Brasaria_Entry.getInstance(this).onConfigurationChanged(newConfig);
      }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
      {
        // The back key is always consumed: when handleBackKey returns false, the SDK's exit
        // confirmation is requested instead, and the platform's default finish never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK)
          {
            if (!PopUpsManager.handleBackKey())
                BrasaRiaHelper.Exit();
            return true;
          }
        return super.onKeyDown(keyCode, event);
      }

    /** Keeps the screen on while the game asks for it. */
    void setUiFlag(boolean flag)
      {
        if (flag)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }

    /** Hides the system bars again (full-screen, immersive). */
    void handleUiTask()
      {
        // With IMMERSIVE_STICKY, a swipe shows the bars only briefly and they hide again by
        // themselves.
        root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
      }

    // The game's entries, from its own thread.
    public static void SetUiFlag(boolean flag)
      {
        // These entries come from the native thread, so the work is posted to the UI thread;
        // activity must already be set by onCreate.
        activity.runOnUiThread(new SetUiFlagTask(activity, flag));
      }

    public static void HandleUiTask()
      {
        activity.runOnUiThread(new ActivityUiTask(activity));
      }

    public static void MoveToBack()
      {
        activity.runOnUiThread(new MoveToBackTask(activity));
      }
  }
