package com.solsatra.android2d.iap.wrapper;

import android.app.Activity;
import android.content.Context;

/**
 * The context the game hands to the IAP library; the activity is the running game activity.
 */
public class Utils {
  private static Context context;

  public static void setContext(Context c) {
    context = c;
  }

  public static Activity getActivity() {
    return (Activity) context;
  }
}
