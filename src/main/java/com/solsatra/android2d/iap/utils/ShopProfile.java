/*
 * JsonFeedHandler in this package fills the profile's tables directly. addItem groups items by
 * lower-cased type and keys them by parsed index. prepareItems then builds one Billing per item
 * from the billing table of the item's id. Tag lookups lower-case their argument, except getItems,
 * which needs it already in lower case. toFeedString writes the tables back in the JSON form
 * JsonFeedHandler reads, so a profile can be saved and parsed again.
 */
package com.solsatra.android2d.iap.utils;

import com.solsatra.android2d.iap.billings.Billing;
import com.solsatra.android2d.iap.billings.BillingFactory;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The shop as the feeds give it: the operator profile (values, texts, terms, one billing per item
 * id) and the items by lower-case tag, keyed by their index. prepareItems gives each item its
 * billing and drops the items the profile sells no billing for.
 */
public class ShopProfile {
	/**
	 * Profile-level strings such as id, country, operator, promo and terms values, which the
	 * getters below read.
	 */
	final Hashtable<String, String> values = new Hashtable<String, String>();
	final Hashtable<String, String> texts = new Hashtable<String, String>();
	/**
	 * Billing attributes per item id; prepareItems copies each inner table into a Billing's
	 * values.
	 */
	final Hashtable<String, Hashtable<String, String>> billings = new Hashtable<String, Hashtable<String, String>>();
	/**
	 * Tag to (index to item); prepareItems removes items whose id has no billing, and then any tag
	 * left empty.
	 */
	private final Hashtable<String, Hashtable<Integer, ShopItem>> items = new Hashtable<String, Hashtable<Integer, ShopItem>>();
	/**
	 * The tags that getCashPricePoint and getCoinPricePoint look up; setCurrencyTypes replaces
	 * them.
	 */
	private String cashTag = "cash";
	private String coinTag = "coin";

	void addItem(ShopItem item) {
		// The item must have a type, or this throws NullPointerException.
		String tag = item.getItemType().toLowerCase();
		Hashtable<Integer, ShopItem> table = items.get(tag);
		if (table == null) {
			table = new Hashtable<Integer, ShopItem>();
			items.put(tag, table);
		}
		// A missing or non-integer index becomes -1, and a second item with the same tag and index
		// replaces the first.
		table.put(SUtils.parseIntNumber(item.getAttribute("index")), item);
	}

	void clearItems() {
		items.clear();
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	public void prepareItems() {
		// Hashtable's key enumerations are not fail-fast, so removing entries while walking them
		// does not throw ConcurrentModificationException.
		for (Enumeration<String> tags = items.keys(); tags.hasMoreElements();) {
			String tag = tags.nextElement();
			Hashtable<Integer, ShopItem> table = items.get(tag);
			for (Enumeration<Integer> keys = table.keys(); keys.hasMoreElements();) {
				Integer index = keys.nextElement();
				ShopItem item = table.get(index);
				// An item whose id has no billing table is removed. The item must have an id,
				// because Hashtable.get rejects null.
				Hashtable<String, String> b = billings.get(item.getAttribute("id"));
				if (b == null) {
					table.remove(index);
					continue;
				}
				// Creates a new Billing for each item, chosen by the billing table's type, and
				// gives it every key of that table as a value.
				Billing billing = BillingFactory.CreateBilling(b.get("type"));
				for (Map.Entry<String, String> e : b.entrySet())
					billing.setValue(e.getKey(), e.getValue());
				// package_id is the item's index as text, so index 3 gives "3". It is set after
				// the copy, so it overrides any package_id in the table.
				billing.setValue("package_id", String.valueOf(index));
				// When the copied values leave the profile id or content id null, the profile's id
				// and the item's content_id fill them.
				if (billing.getProfileId() == null)
					billing.setValue("profile_id", getProfileId());
				if (billing.getContentId() == null)
					billing.setValue("content_id", item.getContentID());
				item.setBilling(billing);
			}
			// A tag with no items left is removed, so hasItemType and isEmpty only see items that
			// have a billing.
			if (table.isEmpty())
				items.remove(tag);
		}
	}

	public void setCurrencyTypes(String cashTag, String coinTag) {
		this.cashTag = cashTag;
		this.coinTag = coinTag;
	}

	public Hashtable<Integer, ShopItem> getItems(String tagLower) {
		return items.get(tagLower);
	}

	public Hashtable<String, Hashtable<Integer, ShopItem>> getAllItems() {
		return items;
	}

	public int getPricePoint(String tag, int index) {
		try {
			// Example: tag "Cash" and index 2 look in table "cash" at key 2. A missing tag or
			// index throws inside and is caught, giving -1, as does a non-integer price_point.
			return SUtils.parseIntNumber(items.get(tag.toLowerCase()).get(index).getAttribute("price_point"));
		} catch (Exception e) {
			return -1;
		}
	}

	public int getCashPricePoint(int index) {
		return getPricePoint(cashTag, index);
	}

	public int getCoinPricePoint(int index) {
		return getPricePoint(coinTag, index);
	}

	public boolean hasItemType(String tag) {
		return items.containsKey(tag.toLowerCase());
	}

	private ShopItem find(String attribute, String value) {
		// Returns the first match in Hashtable order, which is unspecified, so duplicate ids or
		// skus give an arbitrary item. A null value never matches.
		for (Hashtable<Integer, ShopItem> table : items.values())
			for (ShopItem item : table.values())
				if (value != null && value.equals(item.getAttribute(attribute)))
					return item;
		return null;
	}

	public ShopItem getItemById(String id) {
		return find("id", id);
	}

	public ShopItem getItemBySku(String sku) {
		return find("sku", sku);
	}

	public ShopItem findItem(String skuOrId) {
		// The sku is tried before the id, so an item whose sku equals another item's id wins.
		ShopItem item = find("sku", skuOrId);
		return item != null ? item : find("id", skuOrId);
	}

	public int getSpecialFlow() {
		// Gives -1 when special_flow is absent or is not an integer.
		return SUtils.parseIntNumber(values.get("special_flow"));
	}

	public String getPromoDescription() {
		return values.get("promo_description");
	}

	public String getPromoEndTime() {
		return values.get("promo_end");
	}

	public String getServerTime() {
		return values.get("server_time");
	}

	public String getText(String key) {
		return texts.get(key);
	}

	public String getTermsTitle() {
		return values.get("terms_title");
	}

	public String getTermsText() {
		return values.get("terms_text");
	}

	public String getLimitValidationUrl() {
		return values.get("limit_url");
	}

	public String getProfileId() {
		return values.get("id");
	}

	public String getCountry() {
		return values.get("country");
	}

	public String getOperator() {
		return values.get("operator");
	}

	public String getServerCode() {
		return values.get("server_code");
	}

	public String getFeedData() {
		return toFeedString();
	}

	/** The profile as the JSON JsonFeedHandler reads. */
	public String toFeedString() {
		try {
			JSONObject feed = new JSONObject();
			// new JSONObject(Map) copies the table's entries as string values.
			feed.put("profile", new JSONObject(values));
			feed.put("texts", new JSONObject(texts));
			JSONObject b = new JSONObject();
			for (Map.Entry<String, Hashtable<String, String>> e : billings.entrySet())
				b.put(e.getKey(), new JSONObject(e.getValue()));
			feed.put("billings", b);
			JSONArray list = new JSONArray();
			// Only the item attributes are written, not the billing or the image; parsing the
			// result rebuilds the billings from the "billings" section. Items that prepareItems
			// dropped are absent.
			for (Hashtable<Integer, ShopItem> table : items.values())
				for (ShopItem item : table.values())
					list.put(new JSONObject(item.getAttributes()));
			feed.put("items", list);
			return feed.toString();
		} catch (Exception e) {
			// Any failure while building the JSON gives null.
			return null;
		}
	}
}
