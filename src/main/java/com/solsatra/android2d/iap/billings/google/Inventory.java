/*
 * Holds purchases keyed by SKU, plus a map of extra values; only code in this package can
 * construct it and fill the maps.
 */
package com.solsatra.android2d.iap.billings.google;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	Map<String, Object> extras	  = new HashMap<String, Object>();
	Map<String, PurchaseData> purchasesBySku = new HashMap<String, PurchaseData>();

	Inventory() {}
	
	public PurchaseData getPurchase(String s) {
		return purchasesBySku.get(s);
	}

	public List<String> getAllSkus() {
		// Returns a new list, so callers can change it without touching the map; the order follows
		// HashMap iteration and is not fixed.
		return new ArrayList<String>(purchasesBySku.keySet());
	}
}
