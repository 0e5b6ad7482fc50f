/*
 * parse builds a fresh ShopProfile from a feed object and assigns it only after prepareItems has
 * run. So getShopProfile returns null before the first successful parse, and it keeps the previous
 * profile when a later parse throws part way.
 */
package com.solsatra.android2d.iap.utils;

import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the CRM's JSON feed into a profile: {"profile":{...}, "texts":{...}, "billings":{item id:
 * {type, price, ...}}, "items":[{type, index, id, ...}]}, the form ShopProfile.toFeedString writes.
 */
public class JsonFeedHandler {
	private ShopProfile profile = null;

	public ShopProfile getShopProfile() {
		return profile;
	}

	private static Hashtable<String, String> toTable(JSONObject o) throws JSONException {
		Hashtable<String, String> t = new Hashtable<String, String>();
		// A missing section comes back null from optJSONObject and becomes an empty table.
		// getString turns numbers and booleans into their text.
		if (o != null)
			for (Iterator<String> keys = o.keys(); keys.hasNext();) {
				String key = keys.next();
				t.put(key, o.getString(key));
			}
		return t;
	}

	public void parse(JSONObject feed) throws JSONException {
		ShopProfile p = new ShopProfile();
		p.values.putAll(toTable(feed.optJSONObject("profile")));
		p.texts.putAll(toTable(feed.optJSONObject("texts")));
		JSONObject billings = feed.optJSONObject("billings");
		if (billings != null)
			for (Iterator<String> keys = billings.keys(); keys.hasNext();) {
				String id = keys.next();
				p.billings.put(id, toTable(billings.getJSONObject(id)));
			}
		JSONArray items = feed.optJSONArray("items");
		// A missing items array skips the loop. Each element must be an object, or getJSONObject
		// throws and the whole parse fails.
		for (int i = 0; items != null && i < items.length(); i++) {
			ShopItem item = new ShopItem();
			// Every key of the element becomes an attribute. The element needs a "type", which
			// addItem lower-cases, and an "index", which keys the item.
			item.getAttributes().putAll(toTable(items.getJSONObject(i)));
			p.addItem(item);
		}
		p.prepareItems();
		profile = p;
	}
}
