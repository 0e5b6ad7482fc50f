/*
 * The item is taken from the shop profile by the lower-cased tag and packageId. Every save comes
 * before the checks, so a refused purchase still leaves this item's data in RMS.
 */
package com.solsatra.android2d.iap;

import com.solsatra.android2d.iap.billings.Billing;
import com.solsatra.android2d.iap.utils.RMS;
import com.solsatra.android2d.iap.utils.ShopItem;

/**
 * The purchase worker: stores what the RMS slots hold for this purchase, runs the limit check and
 * the CRM pre-transaction where they are on, then starts the item's billing.
 */
class PurchaseRequestTask implements Runnable, Constants {
  final int packageId;
  final String itemTag;
  final long userId;

  PurchaseRequestTask(String itemTag, int packageId, long userId) {
    this.packageId = packageId;
    this.itemTag = itemTag;
    this.userId = userId;
  }

  public void run() {
    try {
      ShopItem si = IAPLib.getShopProfile().getItems(itemTag.toLowerCase()).get(packageId);
      Billing billing = si.getBilling();
      // Keys 2 and 6 are package_id and package_type. Slots 49 and 50 below take the formatted
      // price and the tracking uid.
      RMS.rmsSave(RMS_KEYS[2], String.valueOf(packageId));
      RMS.rmsSave(RMS_KEYS[6], itemTag);
      RMS.saveUserID(String.valueOf(userId));
      RMS.saveSku(si.getAttribute("sku"));
      RMS.saveVerificationInformation(billing);
      RMS.saveLastCurrency(billing.getCurrency());
      RMS.saveLastProfileID(billing.getProfileId());
      RMS.saveLastFlowType(billing.getSpecialFlow());
      RMS.saveLastPackOrderPurchased(IAPLib.getPackOrderPurchased(IAPLib.GetPricePoint(packageId, itemTag), itemTag));
      RMS.saveLastVirtualCurrency(String.valueOf(si.getVirtualCurrency()));
      RMS.saveLastOfflineItems(si.getOfflineItems());
      RMS.rms_SaveInfo(billing.getFormattedPrice(), 49);
      RMS.rms_SaveInfo(si.getTrackingUID(), 50);
      // The error codes tell the refusals apart: -1000 is the freemium limit and -5 the CRM
      // pre-transaction. Both set result 3 and start no billing.
      if (IAPLib.limitationEnabled && IAPLib.CheckFreemiumLimitation(si) != 0) {
        IAPLib.setResult(3);
        IAPLib.setError(-1000);
        return;
      }
      // Reached only when the limit check passed or is off. As in Billing, a sendPreTransaction
      // result of 0 lets the purchase go on.
      if (IAPLib.crmEnabled && billing.sendPreTransaction(si) != 0) {
        IAPLib.setResult(3);
        IAPLib.setError(-5);
        return;
      }
      // From here the billing reports its own outcome; the base Billing sets result 3.
      billing.startPurchase(si.getAttribute("sku"));
    } catch (Exception e) {
      IAPLib.setResult(3);
    }
  }
}
