/*
 * Answers the inventory query that SetupListener starts before a purchase. A failed query sets
 * IAPLib result 3 and stops. A success either delivers an owned purchase through
 * GoogleBilling.processPurchaseResult or starts the purchase flow, whose answer goes to
 * billing.purchaseListener and so to PurchaseListener.
 */
package com.solsatra.android2d.iap.billings.google;

import android.app.Activity;

import com.solsatra.android.ANMP.GloftANCN.R;
import com.solsatra.android2d.iap.IAPLib;
import com.solsatra.android2d.iap.utils.RMS;
import com.solsatra.android2d.iap.utils.SUtils;
import com.solsatra.android2d.iap.utils.XXTEA;

/**
 * In a restore (or a pending check) the first owned item the shop knows is delivered. Otherwise an
 * owned but undelivered purchase of the requested sku is delivered, and a new one is launched.
 */
class InventoryListener implements IabHelper.OnQueryInventoryFinishedListener {
	static final int PURCHASE_REQUEST = 10001;

	final GoogleBilling billing;

	InventoryListener(GoogleBilling googleBilling) {
		billing = googleBilling;
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		if (result.isFailure()) {
			IAPLib.setResult(3);
			return;
		}
		if (IAPLib.restoreMode) {
			for (String sku : inv.getAllSkus()) {
				if (billing.saveProfileItem(sku)) {
					billing.processPurchaseResult(inv.getPurchase(sku), true);
					return;
				}
			}
			// When saveProfileItem accepts no sku, nothing is delivered and no result is set here.
			return;
		}
		String sku = RMS.getSku();
		// An owned, undelivered purchase of the requested sku is delivered instead of bought
		// again, because buying an unconsumed item a second time would be answered as already
		// owned.
		if (inv.getPurchase(sku) != null) {
			billing.processPurchaseResult(inv.getPurchase(sku), true);
			return;
		}
		String extraKey = SUtils.getStringRS((int) R.string.k_ExtraKey3);
		// The developer payload is the sku joined to the resource string, encrypted by XXTEA with
		// that same string as its key.
		GoogleBilling.helper.launchPurchaseFlow((Activity) SUtils.getContext(), sku, PURCHASE_REQUEST, billing.purchaseListener, XXTEA.EncryptString(sku + extraKey, extraKey));
	}
}
