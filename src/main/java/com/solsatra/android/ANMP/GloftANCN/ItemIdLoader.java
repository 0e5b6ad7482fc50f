package com.solsatra.android.ANMP.GloftANCN;

/**
 * Calls BrasaRiaHelper.GetItemId and returns nothing to the caller.
 */
public class ItemIdLoader
{
	public void requestItemId() {
		BrasaRiaHelper.GetItemId();
	}
}
