/*
 * Refreshes the shop feed from the URL read through the JAD property named by a string resource,
 * then saves the new feed and announces it; it runs on whatever thread calls run, such as
 * BackgroundSyncThread's.
 */
package com.solsatra.android2d.iap;

import com.solsatra.android.ANMP.GloftANCN.R;
import com.solsatra.android2d.iap.utils.RMS;
import com.solsatra.android2d.iap.utils.SUtils;

/**
 * A feed is loaded: asks the shop server again with the ETag of the loaded feed. A 304 (or a
 * failure) keeps the profile; a new feed replaces it, is stored in RMS slot 48, and then the game
 * hears of the reload.
 */
class CachedFeedTask implements Runnable {
  CachedFeedTask() {
  }

  public void run() {
    try {
      // Set before the load and checked again after it, so if reloadFeedPending is cleared while
      // the load runs, nothing is saved and the game is not told.
      IAPLib.reloadFeedPending = true;
      if (IAPLib.instance.serverInfo.loadFeed(SUtils.getJADProperty(SUtils.getStringRS(R.string.k_FeedURLSHOP_CN))) && IAPLib.reloadFeedPending && !IAPLib.getShopProfile().isEmpty()) {
        RMS.rms_SaveInfo(IAPLib.getShopProfile().getFeedData(), 48);
        IAPLib.resumeLastModuleStateAfterRefreshFeed();
      }
    } catch (Exception e) {
    }
    // Cleared after every outcome, including an exception inside the try.
    IAPLib.reloadFeedPending = false;
  }
}
