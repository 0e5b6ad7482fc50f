/*
 * Runnable that forwards to the stored activity's handleUiTask whenever it is run, on whichever
 * thread runs it.
 */
package com.solsatra.android.ANMP.GloftANCN;

class ActivityUiTask implements Runnable
  {
    final MainActivity activity;

    ActivityUiTask(final MainActivity activity)
      {
        this.activity = activity;
      }

    public void run()
      {
        activity.handleUiTask();
      }
  }
