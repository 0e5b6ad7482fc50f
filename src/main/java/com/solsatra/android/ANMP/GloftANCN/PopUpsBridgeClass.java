/*
 * Gives the game's native code entry points into the pop-up manager, and declares the natives
 * through which the pop-up layer calls back. Show, hide, destroy and background colour are posted
 * to the UI thread, and ShowPopup alone blocks its caller until the show has run, then returns its
 * error code. The other entries call the manager directly on the caller's thread. All of them need
 * PopUpsManager to have an activity, which MainActivity.onCreate gives it.
 */
package com.solsatra.android.ANMP.GloftANCN;

import java.util.concurrent.FutureTask;

/**
 * The pop-up layer's bridge to the game: the natives call back into the game engine, the statics
 * are the game's entries, each run on the UI thread.
 */
public class PopUpsBridgeClass
  {
    static native void Log(int level, String message, String sourceFile, int line);

    static native void OnErrorMessage(int errorCode);

    static native void OnAssetTracking(String url);

    static native void OnViewState(int state);

    /**
     * Waits for the show on the UI thread and returns its PopUpsError code.
     */
    public static int ShowPopup(String filePath, String customQuery)
      {
        // With no activity there is no UI thread to post to, so the call answers
        // E_BRIDGE_CLASS_NEVER_INIT at once.
        if (PopUpsManager.GetInstance().getActivity() == null)
            return PopUpsManager.PopUpsError.E_BRIDGE_CLASS_NEVER_INIT.getCode();
        // The FutureTask runs the show and keeps its result so the waiting thread can read it.
        FutureTask<PopUpsManager.PopUpsError> task = new FutureTask<PopUpsManager.PopUpsError>(new ShowPopupTask(filePath, customQuery));
        PopUpsManager.GetInstance().getActivity().runOnUiThread(task);
        try
          {
            // get blocks until the task has run; if the show throws or the wait is interrupted,
            // the answer is E_UNDEFINED.
            return task.get().getCode();
          }
        catch (Exception e)
          {
            return PopUpsManager.PopUpsError.E_UNDEFINED.getCode();
          }
      }

    public static void HidePopup()
      {
        PopUpsManager.GetInstance().getActivity().runOnUiThread(new ClosePopupTask());
      }

    public static void DestroyPopup()
      {
        PopUpsManager.GetInstance().getActivity().runOnUiThread(new DestroyPopupTask());
      }

    /**
     * From here on the calls run on the caller's thread, except SetBackgroundColor, which is
     * posted.
     */
    public static int GetViewState()
      {
        return PopUpsManager.GetInstance().getViewState();
      }

    public static boolean IsPopupShow()
      {
        return PopUpsManager.IsPopupShow();
      }

    public static void ExecuteScript(String script)
      {
        PopUpsManager.GetInstance().executeScript(script);
      }

    public static void SendEvent(int index, double value)
      {
        PopUpsManager.GetInstance().sendEvent(index, value);
      }

    public static void SetUrl(String url)
      {
        PopUpsManager.GetInstance().setUrl(url);
      }

    /** On the UI thread, since it sets the WebView's colour. */
    public static void SetBackgroundColor(final int a, final int r, final int g, final int b)
      {
        PopUpsManager.GetInstance().getActivity().runOnUiThread(new Runnable()
          {
            public void run()
              {
                PopUpsManager.GetInstance().setBackgroundColor(a, r, g, b);
              }
          });
      }

    public static void ShowProgress(String message, boolean show)
      {
        PopUpsManager.GetInstance().showProgress(message, show);
      }
  }
