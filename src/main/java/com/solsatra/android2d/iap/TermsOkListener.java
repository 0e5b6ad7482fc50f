/*
 * OK closes the terms dialog and clears termsDialogShowing, so IAPLib sees the terms dialog as
 * closed.
 */
package com.solsatra.android2d.iap;

import android.content.DialogInterface;

class TermsOkListener implements DialogInterface.OnClickListener {

  TermsOkListener() {
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
    IAPLib.termsDialogShowing = false;
  }
}
