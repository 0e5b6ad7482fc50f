/*
 * Only builds the dialog and leaves it in IAPLib.instance.dialog without showing it;
 * ShowPurchaseConfirmation shows it later, so the two tasks must run in that order. The item's
 * chosen layout decides which text fields are present.
 */
package com.solsatra.android2d.iap;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.solsatra.android.ANMP.GloftANCN.R;
import com.solsatra.android2d.iap.utils.ShopItem;

/**
 * Builds the purchase confirmation (IAPLib.dialog) from the item's layout and flow texts. OK
 * sends the request; cancel ends it as cancelled by the user (3, error -100).
 */
class PreparePurchaseConfirmation implements Runnable {
  final int packageId;
  final String itemTag;
  final long userId;

  PreparePurchaseConfirmation(int packageId, String itemTag, long userId) {
    this.packageId = packageId;
    this.itemTag = itemTag;
    this.userId = userId;
  }

  /**
   * A view missing from the chosen layout is skipped rather than causing a failure, so one code
   * path serves every confirmation layout.
   */
  private static void setText(Dialog dialog, int id, String text) {
    TextView view = (TextView) dialog.findViewById(id);
    if (view != null) {
      view.setText(text);
    }
  }

  public void run() {
    // The item is looked up by the lower-cased tag and by packageId. A tag or id that matches
    // nothing fails here, before any dialog exists.
    ShopItem si = IAPLib.getShopProfile().getItems(itemTag.toLowerCase()).get(packageId);
    final Dialog dialog = new Dialog(IAPLib.getMainActivity());
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(IAPLib.getOSConfirmationLayout(si));
    dialog.setCancelable(false);
    // Flow texts 0, 1 and 5 fill the title, body and terms. The price comes from IAPLib.GetPrice,
    // not from the billing's formatted price.
    setText(dialog, R.id.iap_title, IAPLib.getFlowText(packageId, itemTag, 0));
    setText(dialog, R.id.iap_item, si.getName());
    setText(dialog, R.id.iap_price, IAPLib.GetPrice(packageId, itemTag));
    setText(dialog, R.id.iap_text, IAPLib.getFlowText(packageId, itemTag, 1));
    setText(dialog, R.id.iap_terms, IAPLib.getFlowText(packageId, itemTag, 5));
    setText(dialog, R.id.iap_special, si.getBilling().getSpecialFlowText());
    // The ok and cancel views are not null-checked, so every confirmation layout must contain
    // iap_ok and iap_cancel.
    dialog.findViewById(R.id.iap_ok).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        dialog.dismiss();
        // Dismissed before sending, so the request runs with no dialog open; userId is the one
        // captured when the task was made.
        IAPLib.SendRequestExec(packageId, itemTag, userId);
      }
    });
    dialog.findViewById(R.id.iap_cancel).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        dialog.dismiss();
        IAPLib.setResult(3);
        IAPLib.setError(-100);
        // Unlike the redeem confirmation's no button, this cancel also tells the game through the
        // native cancel callback.
        IAP_CallBack.IAP_OnPurchaseRequestCancelCallback();
      }
    });
    // Stored last, after both listeners are set; ShowPurchaseConfirmation reads this field when it
    // runs.
    IAPLib.instance.dialog = dialog;
  }
}
