/*
 * Reacts to a billing broadcast by asking BillingFactory for the billing named by the
 * k_GoogleBilling string resource and calling its onPurchasesUpdated. The listener keeps no state
 * of its own.
 */
package com.solsatra.android2d.iap.billings.google;

import com.solsatra.android.ANMP.GloftANCN.R;
import com.solsatra.android2d.iap.billings.BillingFactory;
import com.solsatra.android2d.iap.utils.SUtils;

public class PurchaseUpdateListener implements IabBroadcastReceiver.OnBroadcastListener{
	
	public PurchaseUpdateListener(){
		
	}
	
	@Override
	public void onBroadcast() {
			BillingFactory.CreateBilling(SUtils.getStringRS(R.string.k_GoogleBilling)).onPurchasesUpdated(); 		
	}
	
	
}
