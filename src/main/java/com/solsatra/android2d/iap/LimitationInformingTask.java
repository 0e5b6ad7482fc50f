/*
 * Shows a modal alert with the given text and a single OK button. run builds and shows a dialog,
 * so it belongs on a thread that may touch views.
 */
package com.solsatra.android2d.iap;

import android.app.AlertDialog;

import com.solsatra.android2d.iap.utils.SUtils;

class LimitationInformingTask implements Runnable {

  final String text;

  LimitationInformingTask(String modalText) {
    text = modalText;
  }

  @Override
  public void run() {
    AlertDialog dialog = new AlertDialog.Builder(SUtils.getContext()).setMessage(text).setPositiveButton(android.R.string.ok, null).create();
    // Back and outside taps cannot close it. Only OK closes it, and OK's null listener just lets
    // the dialog dismiss itself.
    dialog.setCancelable(false);
    dialog.show();
  }
}
