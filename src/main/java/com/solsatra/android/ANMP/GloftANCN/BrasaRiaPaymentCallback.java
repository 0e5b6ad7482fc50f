/*
 * Bridges SDK payment results to BrasaRiaHelper: success calls NativePaySuccess and failure calls
 * NativePayFailed, dropping code, message and data; order success does nothing.
 */
package com.solsatra.android.ANMP.GloftANCN;

import brasaria.android.callback.Brasaria_PaymentCallBack;

final class BrasaRiaPaymentCallback extends Brasaria_PaymentCallBack
  {
    BrasaRiaPaymentCallback()
      {
      }

    public void Brasaria_OrderSuccess(int code, String message, String data)
      {
      }

    public void Brasaria_PaymentSuccess(int code, String message, String data)
      {
        BrasaRiaHelper.NativePaySuccess();
      }

    public void Brasaria_PaymentFail(int code, String message, String data)
      {
        BrasaRiaHelper.NativePayFailed();
      }
  }
