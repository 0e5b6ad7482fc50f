/*
 * Answers the inventory query that RestoreSetupListener starts. It adds each owned sku that
 * isItemEnabled accepts to IAPLib's restore list. It hands at most one purchase to
 * processPurchaseResult, then always fires the restore-list callback.
 */
package com.solsatra.android2d.iap.billings.google;

import com.solsatra.android2d.iap.IAPLib;

import java.util.List;

/**
 * Lists every owned item the shop has enabled for the restore callback; in restore mode the first
 * one the shop knows is also delivered, the others on the next restore.
 */
class RestoreInventoryListener implements IabHelper.OnQueryInventoryFinishedListener {
	final GoogleBilling billing;

	RestoreInventoryListener(GoogleBilling googleBilling) {
		billing = googleBilling;
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		if (result.isSuccess()) {
			List<String> skus = inv.getAllSkus();
			boolean delivering = false;
			for (int i = 0; i < skus.size(); i++) {
				String sku = skus.get(i);
				if (billing.isItemEnabled(sku)) {
					IAPLib.addRestoreItem(sku);
					// Once delivering is true, the && skips saveProfileItem, so later skus are
					// still listed but never saved or delivered in this pass.
					if (!delivering && billing.saveProfileItem(sku)) {
						billing.processPurchaseResult(inv.getPurchase(sku), true);
						delivering = true;
					}
				}
			}
		}
		// This runs after a failed query too, so the caller is always answered; on failure the
		// list gains nothing.
		IAPLib.GetListItemsRestoreCB();
	}
}
