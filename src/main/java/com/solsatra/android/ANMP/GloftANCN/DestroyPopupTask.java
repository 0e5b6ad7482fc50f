/*
 * Runnable that PopUpsBridgeClass.DestroyPopup posts, so the manager's destroy runs on the UI
 * thread.
 */
package com.solsatra.android.ANMP.GloftANCN;

/**
 * Destroys the popup view and clears the manager's activity and layout, so a later show needs init
 * again.
 */
final class DestroyPopupTask implements Runnable
  {
    DestroyPopupTask()
      {
      }

    public void run()
      {
        PopUpsManager.GetInstance().destroy();
      }
  }
