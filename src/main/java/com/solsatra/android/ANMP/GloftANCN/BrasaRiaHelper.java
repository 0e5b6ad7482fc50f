/*
 * Connects the game's native code to the payment SDK. The game calls Pay and Exit, which run the
 * SDK on the UI thread, and results return through the native methods by way of the listener and
 * payment callback objects made here. Init must run first, because every other call uses the
 * stored activity.
 */
package com.solsatra.android.ANMP.GloftANCN;

import android.app.Activity;

import brasaria.android.info.Brasaria_ChargeInfo;
import brasaria.android.pay.Brasaria_Entry;
import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_Statics;

/**
 * The game's bridge to the SDK: init, pay and exit for the game, and the SDK's answers handed to
 * the game's native side.
 */
public class BrasaRiaHelper
  {
    /**
     * Read by CheckMoreGamesAvailability; its default false keeps more games unavailable until it
     * is set.
     */
    static boolean sdkInitialized;

    private static Activity activity;

    static void Init(Activity activity)
      {
        BrasaRiaHelper.activity = activity;
        Brasaria_Entry.getInstance(activity).Brasaria_Init(new BrasaRiaCallbackListener());
      }

    static Activity GetActivity()
      {
        return activity;
      }

    /** The channel id of the SDK config, 0 when it has none. */
    static int GetOPID()
      {
        try
          {
            // parseInt throws NumberFormatException for a null or non-numeric value, which gives
            // 0; "1234" gives 1234.
            return Integer.parseInt(Brasaria_Statics.get_cfg_value("channelId"));
          }
        catch (NumberFormatException e)
          {
            return 0;
          }
      }

    /** "More games" (the pop-up layer) may be offered only once the SDK is initialized. */
    static void CheckMoreGamesAvailability()
      {
        NativeSetMoreGamesAvailable(sdkInitialized);
      }

    /** Hands the game the id of the item in the current charge ("" when none). */
    static void GetItemId()
      {
        Brasaria_ChargeInfo info = Brasaria_Entry_Model.getInstance().mChargeInfo;
        // mChargeInfo is null before any charge, and the native side then gets "" instead of a
        // crash.
        NativeSetItemId(info == null ? "" : info.getPropId());
      }

    /** Called by the game: pays for an item of the offline fee table; the answer comes native. */
    public static void Pay(final String propId, final String propName, final String price, final String count, final String orderId)
      {
        // The SDK call runs on the UI thread; Pay itself returns at once, before any result
        // exists.
        activity.runOnUiThread(new Runnable()
          {
            public void run()
              {
                // Each payment gets its own callback object.
                Brasaria_Entry.getInstance(activity).Brasaria_Pay(propId, propName, price, count, orderId, new BrasaRiaPaymentCallback());
              }
          });
      }

    /** Called by the game and by the back key: the SDK's exit confirmation. */
    public static void Exit()
      {
        activity.runOnUiThread(new Runnable()
          {
            public void run()
              {
                Brasaria_Entry.getInstance(activity).Brasaria_Exit();
              }
          });
      }

    /** Ends the activity; its onDestroy releases the SDK. */
    static void LifeCycle_onDestroy()
      {
        // finish leads the platform to call onDestroy, where the IAP library and the SDK are
        // released.
        activity.finish();
      }

    /**
     * These natives are implemented in the "game" library that MainActivity loads in its static
     * initializer; calling one before that load throws UnsatisfiedLinkError.
     */
    static native void NativePaySuccess();

    static native void NativePayFailed();

    static native void NativeOnExitConfirmed();

    static native void NativeSetItemId(String itemId);

    static native void NativeSetMoreGamesAvailable(boolean available);
  }
