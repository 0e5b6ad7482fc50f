/*
 * Reads the limit server's answer from the result Bundle, where key a6 is the HTTP status and a4
 * the body. On a limit status the game is told the code, and IAPLib keeps the message and the two
 * timing values.
 */
package com.solsatra.android2d.iap;

import android.os.Bundle;

import com.solsatra.android2d.iap.utils.ResponseCallback;
import com.solsatra.android2d.iap.utils.SUtils;

// The limit server answers 403 or 429 when a limit is reached, with the same fields
// CheckFreemiumLimitation reads; any other answer leaves the limitation fields as they are.
class LimitsValidationCallback extends ResponseCallback {

  LimitsValidationCallback() {
  }

  @Override
  public void onResult(Bundle bundle) {
    int code = bundle.getInt("a6");
    if ((code == 403) || (code == 429)) {
      String response = bundle.getString("a4");
      // The game is called before the message and times are stored, so anything it reads from
      // IAPLib during this call still sees the earlier values.
      IAP_CallBack.IAP_OnLimitRequestCallback(SUtils.getJSONValue(response, "code"));
      IAPLib.SetLimitationMessage(SUtils.getJSONValue(response, "message"));
      IAPLib.SetLimitationNextTransactionTime(SUtils.getJSONValue(response, "next_transaction_time"));
      IAPLib.SetLimitationSecondsBeforeNextTransaction(SUtils.getJSONValue(response, "seconds_before_next_transaction"));
    }
  }
}
