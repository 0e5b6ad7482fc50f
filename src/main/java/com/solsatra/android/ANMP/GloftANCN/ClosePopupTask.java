package com.solsatra.android.ANMP.GloftANCN;

/**
 * Hides the popup but keeps the component and the manager's activity, unlike DestroyPopupTask.
 */
final class ClosePopupTask implements Runnable
  {
    ClosePopupTask()
      {
      }

    public void run()
      {
        PopUpsManager.GetInstance().hideComponent();
      }
  }
