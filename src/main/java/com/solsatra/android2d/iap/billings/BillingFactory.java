/*
 * Compares the type with two string resources. Anything else, including null, gives a base Billing
 * that keeps the type as its name for getBillingType.
 */
package com.solsatra.android2d.iap.billings;

import com.solsatra.android.ANMP.GloftANCN.R;
import com.solsatra.android2d.iap.billings.google.GoogleBilling;
import com.solsatra.android2d.iap.billings.vbgamer.VBGamerBilling;
import com.solsatra.android2d.iap.utils.SUtils;

/**
 * A new billing of a type: Google Play, VBGamer, or the base billing named by the type.
 */
public class BillingFactory {
	public static Billing CreateBilling(String billingType) {
		// The resource string is the receiver, so a null billingType just fails equals instead of
		// throwing.
		if (SUtils.getStringRS(R.string.k_GoogleBilling).equals(billingType))
			return new GoogleBilling();
		if (SUtils.getStringRS(R.string.k_VBGamerBilling).equals(billingType))
			return new VBGamerBilling();
		Billing billing = new Billing();
		billing.setName(billingType);
		return billing;
	}
}
