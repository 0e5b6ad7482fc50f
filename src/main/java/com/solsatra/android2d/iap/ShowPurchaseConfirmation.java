/*
 * Reads IAPLib.instance.dialog when it runs, so it shows the last dialog stored there, whichever
 * task built it.
 */
package com.solsatra.android2d.iap;

/**
 * Shows the confirmation PreparePurchaseConfirmation built.
 */
class ShowPurchaseConfirmation implements Runnable {
  ShowPurchaseConfirmation() {
  }

  public void run() {
    IAPLib.instance.dialog.show();
  }
}
