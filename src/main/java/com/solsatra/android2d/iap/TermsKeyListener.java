/*
 * Back closes the terms dialog and clears termsDialogShowing, the same end as TermsOkListener.
 * Other keys return false and are left to the dialog.
 */
package com.solsatra.android2d.iap;

import android.content.DialogInterface;
import android.view.KeyEvent;

class TermsKeyListener implements DialogInterface.OnKeyListener {

  TermsKeyListener() {
  }

  @Override
  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    if (keyCode != KeyEvent.KEYCODE_BACK) {
      return false;
    }
    dialog.dismiss();
    IAPLib.termsDialogShowing = false;
    return true;
  }
}
