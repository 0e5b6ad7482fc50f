/*
 * Keeps an item's feed attributes as strings and reads them through named getters; the numeric
 * getters parse on demand and fall back instead of throwing. The billing is set by
 * ShopProfile.prepareItems. imageData is filled by SUtils.downloadImageItems and turned into the
 * image by SUtils.LoadImageData, so getImage stays null until both have run.
 */
package com.solsatra.android2d.iap.utils;

import com.solsatra.android2d.iap.billings.Billing;
import com.solsatra.android2d.iap.wrapper.Image;

import java.util.Hashtable;

/**
 * An item of the shop feed (its attributes) with the billing the operator feed gives it.
 */
public class ShopItem {
	private final Hashtable<String, String> attributes = new Hashtable<String, String>();
	private Billing billing;
	byte[] imageData;
	private Image image;

	public void setAttribute(String name, String value) {
		// Hashtable rejects null values, so a null value is ignored and any earlier value for that
		// name stays.
		if (value != null)
			attributes.put(name, value);
	}

	public String getAttribute(String name) {
		return attributes.get(name);
	}

	/**
	 * Returns the live table: JsonFeedHandler fills it and ShopProfile.toFeedString serializes it,
	 * so changes made through it change the item.
	 */
	Hashtable<String, String> getAttributes() {
		return attributes;
	}

	public void setBilling(Billing billing) {
		this.billing = billing;
	}

	public Billing getBilling() {
		return billing;
	}

	void setImage(Image image) {
		this.image = image;
	}

	public Image getImage() {
		return image;
	}

	private long longValue(String name) {
		try {
			// An absent or non-numeric attribute gives 0. For example, "250 " gives 250 and "abc"
			// gives 0.
			return Long.parseLong(attributes.get(name).trim());
		} catch (Exception e) {
			return 0L;
		}
	}

	public String getItemType() {
		return attributes.get("type");
	}

	public int getPurchaseMode() {
		// Gives -1 when purchase_mode is absent or is not an integer.
		return SUtils.parseIntNumber(attributes.get("purchase_mode"));
	}

	public long getVirtualCurrency() {
		return longValue("amount");
	}

	public long getOldVirtualCurrency() {
		return longValue("old_amount");
	}

	public String getPromoOldPrice() {
		return attributes.get("old_price");
	}

	public String getPromoOldPriceValue() {
		return attributes.get("old_price_value");
	}

	public String getName() {
		return attributes.get("name");
	}

	public String getTrackingUID() {
		return attributes.get("tracking_uid");
	}

	public String getContentID() {
		return attributes.get("content_id");
	}

	public String getDirectIAP() {
		return attributes.get("direct_iap");
	}

	public String getContentInfo() {
		return attributes.get("content_info");
	}

	public String getRmsValue() {
		return attributes.get("type");
	}

	public String getExtraInfo() {
		return attributes.get("tracking_uid");
	}

	public String getEnabledFlag() {
		// An item without an "enabled" attribute counts as enabled, giving "1".
		return attributes.containsKey("enabled") ? attributes.get("enabled") : "1";
	}

	/** The items the purchase gives besides the currency ("offline_items", ";"-separated). */
	public String[] getOfflineItems() {
		String items = attributes.get("offline_items");
		// Example: "gem;sword" gives {"gem", "sword"}, and "gem;" gives one element because split
		// drops trailing empty strings. An absent or empty attribute gives null, not an empty
		// array.
		return items == null || items.length() == 0 ? null : items.split(";");
	}
}
