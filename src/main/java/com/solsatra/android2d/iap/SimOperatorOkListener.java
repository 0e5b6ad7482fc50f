/*
 * OK button handler: the entered text becomes IAPLib.simOperatorOverride exactly as typed,
 * untrimmed, and empty input stores an empty string.
 */
package com.solsatra.android2d.iap;

import android.content.DialogInterface;
import android.widget.EditText;

class SimOperatorOkListener implements DialogInterface.OnClickListener {

  final EditText input;

  SimOperatorOkListener(EditText editText) {
    input = editText;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    IAPLib.simOperatorOverride = input.getText().toString();
  }
}
