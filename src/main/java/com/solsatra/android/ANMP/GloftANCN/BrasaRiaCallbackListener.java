/*
 * Receives SDK lifecycle callbacks and routes them into BrasaRiaHelper. Init success or failure
 * sets its sdkInitialized flag and then re-checks more-games availability. The exit callback
 * either finishes the activity or reports the confirmed exit to native code and runs the destroy
 * hook. Login, logout and account-switch callbacks do nothing.
 */
package com.solsatra.android.ANMP.GloftANCN;

import brasaria.android.callback.Brasaria_CallBackListener;

final class BrasaRiaCallbackListener implements Brasaria_CallBackListener
  {
    BrasaRiaCallbackListener()
      {
      }

    public void Brasaria_InitSuccess()
      {
        // The flag is set before the check, so CheckMoreGamesAvailability sees the new state.
        BrasaRiaHelper.sdkInitialized = true;
        BrasaRiaHelper.CheckMoreGamesAvailability();
      }

    public void Brasaria_InitFail(int code)
      {
        BrasaRiaHelper.sdkInitialized = false;
        BrasaRiaHelper.CheckMoreGamesAvailability();
      }

    public void Brasaria_LoginSuccess(String userInfo, String extra)
      {
      }

    public void Brasaria_LoginFail(int code)
      {
      }

    public void Brasaria_LogoutSuccess()
      {
      }

    public void Brasaria_LogoutFail(int code)
      {
      }

    public void Brasaria_ExitGame()
      {
        // For the seven listed operator IDs the activity is only finished; any other ID reports
        // the confirmed exit and calls the destroy hook instead.
        if (BrasaRiaHelper.GetOPID() == 10007251 || BrasaRiaHelper.GetOPID() == 10006318 || BrasaRiaHelper.GetOPID() == 10006321 || BrasaRiaHelper.GetOPID() == 10006315 || BrasaRiaHelper.GetOPID() == 10006317
                || BrasaRiaHelper.GetOPID() == 10006316 || BrasaRiaHelper.GetOPID() == 10007420) BrasaRiaHelper.GetActivity().finish();
        else {
          BrasaRiaHelper.NativeOnExitConfirmed();
          BrasaRiaHelper.LifeCycle_onDestroy();
        }
      }

    public void Brasaria_SwitchingAccount(boolean success, String userInfo, String extra)
      {
      }
  }
