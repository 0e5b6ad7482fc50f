/*
 * Shared helpers for the IAP tests: waiting while IAPLib's worker threads finish, checking what
 * the library told the game, and loading the feed that purchase tests need first.
 */
package com.solsatra.android2d.iap;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertTrue;

/** What the IAP tests share: waiting on the library's workers, the game's calls, a loaded feed. */
public class IapRun
  {
    /**
     * Polls every 20 ms, idling the main looper each time so work posted to the main thread
     * (callbacks, dialogs) can run. It fails with "timed out" after 20 seconds.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException
      {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
          {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
          }
      }

    public static boolean gameHeard(String call)
      {
        // Searches what was logged under the tag "game"; a contains match lets a prefix such as
        // "IAP_OnLimitRequestCallback" match any argument.
        return ShadowLog.getLogsForTag("game").stream().anyMatch(l -> l.msg.contains(call));
      }

    /** The feed loaded (result 10) and polled, as a game does before its shop opens. */
    public static void loadFeed() throws InterruptedException
      {
        IAPLib.GetFeed();
        waitFor(() -> IAPLib.getResult() == 10);
        IAPLib.Update();
      }
  }
