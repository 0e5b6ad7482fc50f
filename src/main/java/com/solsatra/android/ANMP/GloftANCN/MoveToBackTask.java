/*
 * Runnable that sends the activity's whole task to the background with moveTaskToBack(true) when
 * run.
 */
package com.solsatra.android.ANMP.GloftANCN;

class MoveToBackTask implements Runnable
  {
    final MainActivity activity;

    MoveToBackTask(final MainActivity activity)
      {
        this.activity = activity;
      }

    public void run()
      {
        activity.moveTaskToBack(true);
      }
  }
