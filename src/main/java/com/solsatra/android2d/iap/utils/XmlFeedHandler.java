package com.solsatra.android2d.iap.utils;

import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the two XML feeds into one profile. The operator feed (type 0) starts a new profile:
 * {@code <profile id country operator ...>} with {@code <text name>}, {@code <terms title>} and one
 * {@code <billing item type price ...>} per item id. The shop feed (type 1) adds its
 * {@code <item type index id ...>} elements to the profile the operator feed made.
 */
public class XmlFeedHandler extends DefaultHandler {
	private int feedType = 0;
	private ShopProfile profile = null;
	private StringBuilder text = null;
	private String textName = null;

	public void setFeedType(int type) {
		feedType = type;
	}

	public ShopProfile getShopProfile() {
		return profile;
	}

	@Override
	public void startDocument() {
		if (feedType == 0 || profile == null)
			profile = new ShopProfile();
		if (feedType == 1)
			profile.clearItems();
	}

	private static Hashtable<String, String> toTable(Attributes attributes) {
		Hashtable<String, String> t = new Hashtable<String, String>();
		for (int i = 0; i < attributes.getLength(); i++)
			t.put(attributes.getQName(i), attributes.getValue(i));
		return t;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (feedType == 0) {
			if (qName.equals("profile")) {
				profile.values.putAll(toTable(attributes));
			} else if (qName.equals("billing")) {
				Hashtable<String, String> b = toTable(attributes);
				profile.billings.put(b.remove("item"), b);
			} else if (qName.equals("text") || qName.equals("terms")) {
				textName = qName.equals("text") ? attributes.getValue("name") : null;
				if (qName.equals("terms") && attributes.getValue("title") != null)
					profile.values.put("terms_title", attributes.getValue("title"));
				text = new StringBuilder();
			}
		} else if (qName.equals("item")) {
			ShopItem item = new ShopItem();
			for (int i = 0; i < attributes.getLength(); i++)
				item.setAttribute(attributes.getQName(i), attributes.getValue(i));
			profile.addItem(item);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (text != null)
			text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (text == null)
			return;
		if (qName.equals("text") && textName != null)
			profile.texts.put(textName, text.toString().trim());
		else if (qName.equals("terms"))
			profile.values.put("terms_text", text.toString().trim());
		text = null;
	}
}
