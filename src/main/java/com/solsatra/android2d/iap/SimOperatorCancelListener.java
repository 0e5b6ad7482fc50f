/*
 * Cancel button handler: cancelling the dialog leaves IAPLib.simOperatorOverride as it was.
 */
package com.solsatra.android2d.iap;

import android.content.DialogInterface;

class SimOperatorCancelListener implements DialogInterface.OnClickListener {

  SimOperatorCancelListener() {
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.cancel();
  }
}
