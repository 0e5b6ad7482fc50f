/*
 * Wraps one Billing in a public field. The constructor is package-private, so only classes of this
 * package create it.
 */
package com.solsatra.android2d.iap.utils;

import com.solsatra.android2d.iap.billings.Billing;

/**
 * The billing profile purchases run through.
 */
public class PurchaseProfile {
	public Billing billing;

	PurchaseProfile(Billing billing) {
		this.billing = billing;
	}
}
