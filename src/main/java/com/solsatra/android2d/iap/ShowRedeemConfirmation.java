package com.solsatra.android2d.iap;

/**
 * Shows the confirmation RedeemConfirmationTask built.
 */
class ShowRedeemConfirmation implements Runnable {
  ShowRedeemConfirmation() {
  }

  public void run() {
    IAPLib.instance.dialog.show();
  }
}
