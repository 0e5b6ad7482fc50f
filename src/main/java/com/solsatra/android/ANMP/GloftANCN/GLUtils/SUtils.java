/*
 * Returns MainActivity's stored activity as the context, so it is null until MainActivity.onCreate
 * has run.
 */
package com.solsatra.android.ANMP.GloftANCN.GLUtils;

import android.content.Context;

import com.solsatra.android.ANMP.GloftANCN.MainActivity;

/**
 * The game's context for the IAP library: the running game activity.
 */
public class SUtils
  {
    public static Context getApplicationContext()
      {
        return MainActivity.getActivityContext();
      }
  }
