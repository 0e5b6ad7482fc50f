/*
 * A looping thread that sleeps and then, if a feed is loaded, runs a CachedFeedTask inline on this
 * same thread. IAPLib.syncRunning is true for as long as the loop lives.
 */
package com.solsatra.android2d.iap;

/**
 * While background sync is on, checks the loaded feed with the shop server every few minutes.
 */
class BackgroundSyncThread extends Thread {
  /**
   * 5 × 60 × 1000 = 300000 ms, which is five minutes. The L suffix keeps the product in long.
   */
  static final long SYNC_INTERVAL = 5 * 60 * 1000L;

  BackgroundSyncThread() {
  }

  public void run() {
    IAPLib.syncRunning = true;
    try {
      // backgroundSync is read only between sleeps, so clearing it ends the loop up to five
      // minutes later unless the thread is interrupted.
      while (IAPLib.backgroundSync) {
        Thread.sleep(SYNC_INTERVAL);
        if (IAPLib.feedLoaded) {
          new CachedFeedTask().run();
        }
      }
    } catch (InterruptedException e) {
    }
    // Reached both when the loop ends normally and after an interrupt.
    IAPLib.syncRunning = false;
  }
}
