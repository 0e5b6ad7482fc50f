package com.solsatra.android.ANMP.GloftANCN;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

/**
 * The game's activity, started by the launcher: a full-screen root layout over which the SDK and
 * the pop-up layer show their views.
 */
public class MainActivity extends Activity
  {
    static
      {
        System.loadLibrary("game");
      }

    private static Context activityContext;

    RelativeLayout root;

    public static Context getActivityContext()
      {
        return activityContext;
      }

    @Override
    protected void onCreate(Bundle savedInstanceState)
      {
        super.onCreate(savedInstanceState);
        activityContext = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        root = new RelativeLayout(this);
        setContentView(root);
      }
  }
