package com.solsatra.android.ANMP.GloftANCN;

/**
 * Destroys the popup view and clears the manager's activity and layout, so a later show needs init
 * again.
 */
final class HidePopupTask implements Runnable
  {
    HidePopupTask()
      {
      }

    public void run()
      {
        PopUpsManager.GetInstance().destroy();
      }
  }
