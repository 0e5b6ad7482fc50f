package com.solsatra.android.ANMP.GloftANCN;

/**
 * Only triggers BrasaRiaHelper.GetItemId. Nothing is returned here.
 */
public class ItemIdRequester
{
	public void requestItemId() {
		BrasaRiaHelper.GetItemId();
	}
}
