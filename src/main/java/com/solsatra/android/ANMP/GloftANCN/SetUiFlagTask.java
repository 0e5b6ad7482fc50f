/*
 * A Runnable that hands one boolean to MainActivity.setUiFlag when run, so the call can be queued
 * and made later, for example on another thread.
 */
package com.solsatra.android.ANMP.GloftANCN;

/**
 * The flag is fixed at construction, so run applies that captured value.
 */
class SetUiFlagTask implements Runnable
  {
    final MainActivity activity;
    final boolean flag;

    SetUiFlagTask(final MainActivity activity, final boolean flag)
      {
        this.activity = activity;
        this.flag = flag;
      }

    public void run()
      {
        activity.setUiFlag(flag);
      }
  }
