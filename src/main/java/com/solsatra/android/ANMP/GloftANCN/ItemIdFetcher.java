package com.solsatra.android.ANMP.GloftANCN;

/**
 * Thin trigger for BrasaRiaHelper.GetItemId, with no return value.
 */
public class ItemIdFetcher
{
	public void requestItemId() {
		BrasaRiaHelper.GetItemId();
	}
}
