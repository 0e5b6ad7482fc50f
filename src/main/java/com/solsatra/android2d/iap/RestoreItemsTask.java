/*
 * Picks the restore path from the type of the purchase profile's billing.
 */
package com.solsatra.android2d.iap;

import com.solsatra.android2d.iap.billings.Billing;
import com.solsatra.android2d.iap.billings.google.GoogleBilling;

// A Google purchase profile restores from the Play inventory; any other asks the managed-items
// server. Both end in IAPLib.GetListItemsRestoreCB().
class RestoreItemsTask implements Runnable {

  RestoreItemsTask() {
  }

  @Override
  public void run() {
    try {
      Billing billing = IAPLib.instance.serverInfo.getPurchaseProfile().billing;
      if (billing instanceof GoogleBilling) {
        // restoreMode is set before initForRestore, so the Google flow and later code that reads
        // IAPLib.restoreMode see this as a restore.
        IAPLib.restoreMode = true;
        billing.initForRestore();
        return;
      }
    } catch (Exception e) {
      IAPLib.GetListItemsRestoreCB();
      return;
    }
    // Reached only when the billing is not a GoogleBilling.
    IAPLib.downloadManagedPurchedItems();
  }
}
