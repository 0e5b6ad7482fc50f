/*
 * Only builds the dialog, as PreparePurchaseConfirmation does, and ShowRedeemConfirmation shows it
 * later. The button labels fall back to string resources when the stored texts are empty.
 */
package com.solsatra.android2d.iap;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.solsatra.android.ANMP.GloftANCN.R;
import com.solsatra.android2d.iap.billings.Billing;
import com.solsatra.android2d.iap.utils.RMS;

/**
 * Builds the redeem confirmation (IAPLib.dialog) from the stored resend texts: yes confirms the
 * purchase with the billing's redeem status, no ends the request as cancelled (3, error -100).
 */
class RedeemConfirmationTask implements Runnable {
  final Billing billing;

  RedeemConfirmationTask(Billing billing) {
    this.billing = billing;
  }

  /**
   * A null or empty stored text means the resource is used. For example, an empty resend_yes text
   * gives R.string.iap_ok's text.
   */
  private static String text(String stored, int fallback) {
    return TextUtils.isEmpty(stored) ? IAPLib.getMainActivity().getString(fallback) : stored;
  }

  public void run() {
    AlertDialog.Builder builder = new AlertDialog.Builder(IAPLib.getMainActivity());
    // The message has no fallback, unlike the two button labels.
    builder.setMessage(RMS.getTextResendConfirmation());
    builder.setCancelable(false);
    builder.setPositiveButton(text(RMS.getTextResendYes(), R.string.iap_ok), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // The AlertDialog dismisses itself on either button. Yes hands the confirmation to the
        // billing with getRedeemStatus, which in Billing reads RMS.isRedeemUnlocked.
        billing.confirmPurchase(billing.getRedeemStatus());
      }
    });
    builder.setNegativeButton(text(RMS.getTextResendNo(), R.string.iap_cancel), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // No game callback here, unlike the cancel on the purchase confirmation.
        IAPLib.setResult(3);
        IAPLib.setError(-100);
      }
    });
    IAPLib.instance.dialog = builder.create();
  }
}
