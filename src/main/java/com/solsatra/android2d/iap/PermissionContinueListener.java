/*
 * Button handler for the permission prompt: it dismisses the dialog, then sets IAPLib result 3
 * with error -100.
 */
package com.solsatra.android2d.iap;

import android.content.DialogInterface;

// Without the permission the SMS is not sent, so the purchase ends as cancelled by the user.
class PermissionContinueListener implements DialogInterface.OnClickListener {

  PermissionContinueListener() {
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
    IAPLib.setResult(3);
    IAPLib.setError(-100);
  }
}
