/*
 * Static helpers shared by the IAP code. Nearly all of them read the static context, so setContext
 * must run before any of them is used. Most turn failures into a fallback value (null, "", -1,
 * false) instead of throwing. The app descriptor is read once and cached. Item images are fetched
 * by downloadImageItems and decoded by LoadImageData, both over IAPLib's current shop profile, and
 * must run in that order.
 */
package com.solsatra.android2d.iap.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;

import com.solsatra.android2d.iap.IAPLib;
import com.solsatra.android2d.iap.wrapper.Image;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.Random;

import org.json.JSONObject;

/**
 * Helpers of the IAP library: the context, resources and app descriptor, hashes and codes, parsing,
 * files and preferences, network state.
 */
public class SUtils {
	/** The app descriptor: a plain properties asset. */
	static final String JAD_ASSET = "iap.jad";
	/**
	 * Set by setContext and read by almost every helper; while it is null those helpers throw or
	 * return their fallback.
	 */
	private static Context context;
	/**
	 * The cached descriptor, filled on the first call to getJADProperty.
	 */
	private static Properties jad;

	public static void setContext(Context c) {
		context = c;
	}

	public static Context getContext() {
		return context;
	}

	public static String getStringRS(int resId) {
		return context.getString(resId);
	}

	public static String getLocalizedString(int resId) {
		return context.getResources().getString(resId);
	}

	public static String getJADProperty(String name) {
		// The descriptor is loaded only once. A missing or unreadable asset leaves an empty
		// Properties cached, so every later lookup returns null without retrying.
		if (jad == null) {
			Properties p = new Properties();
			try {
				InputStream in = context.getAssets().open(JAD_ASSET);
				p.load(in);
				in.close();
			} catch (Exception e) {
			}
			jad = p;
		}
		return jad.getProperty(name);
	}

	/** All of a stream's bytes; the stream is closed. */
	static byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// The loop ends when read returns -1 at the end of the stream; 0 is only returned for a
		// zero-length buffer, which this 4096-byte buffer never is.
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	public static byte[] readAsset(String name, boolean unused) {
		try {
			// Any failure, such as a missing asset, gives null.
			return readBytes(context.getAssets().open(name));
		} catch (Exception e) {
			return null;
		}
	}

	/** The download code ("d"): the descriptor's serial key. */
	public static String GetSerialKey() {
		return getJADProperty("SerialKey");
	}

	public static String GetVersionNumber() {
		try {
			// If the package info cannot be read, the result is "" rather than null.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getPortalName() {
		return "android";
	}

	public static String getShopName() {
		return IAPLib.getDemoCode();
	}

	/** The XXTEA key for a level (1 values, 2 the keys file) from the product id. */
	public static String KeyGenerator(String productId, int level) {
		// Example: product id P with level 1 hashes "P#1" with MD5, and the 32-hex-digit digest is
		// cut to its first 16 characters to form the key.
		return getMD5String(productId + "#" + level).substring(0, 16);
	}

	private static String hash(String algorithm, String s) {
		try {
			// Digests the UTF-8 bytes and turns them into hex with XXTEA.GetHexString; an unknown
			// algorithm gives null.
			return XXTEA.GetHexString(MessageDigest.getInstance(algorithm).digest(s.getBytes("UTF-8")));
		} catch (Exception e) {
			return null;
		}
	}

	public static String SHA256(String s) {
		return hash("SHA-256", s);
	}

	public static String getMD5String(String s) {
		return hash("MD5", s);
	}

	public static String getUniqueCode(int min, int max) {
		// Both bounds are inclusive: min 1000 and max 9999 give 1000 plus nextInt(9000), so 1000
		// to 9999. A max below min makes nextInt throw IllegalArgumentException.
		return String.valueOf(min + new Random().nextInt(max - min + 1));
	}

	public static boolean isValidUnlockCode(String entered, String stored) {
		// Only the entered code is trimmed, so the stored code must already be trimmed. A null on
		// either side is never valid.
		return entered != null && stored != null && entered.trim().equals(stored);
	}

	/** The id of the newest inbox SMS whose text holds the code, or "" when there is none. */
	public static String searchForTrxIDFromInbox(String code) {
		try {
			// Queries the SMS inbox provider for the code anywhere in the body, newest first. A
			// missing permission or any provider error also gives "".
			Cursor c = context.getContentResolver().query(Uri.parse("content://sms/inbox"), new String[] { "_id", "body" }, "body LIKE ?", new String[] { "%" + code + "%" }, "date DESC");
			try {
				if (c != null && c.moveToFirst())
					return c.getString(0);
			} finally {
				if (c != null)
					c.close();
			}
		} catch (Exception e) {
		}
		return "";
	}

	public static float parseFloatNumber(String s) {
		try {
			// A comma is accepted as the decimal separator, so " 4,99 " becomes 4.99. Null or
			// unparsable text gives -1.0.
			return Float.parseFloat(s.trim().replace(',', '.'));
		} catch (Exception e) {
			return -1.0F;
		}
	}

	public static int parseIntNumber(String s) {
		try {
			// The text is only trimmed, so "12.5" or null gives -1.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	public static boolean isValidString(String s) {
		// Null, blank text and the text "null" in any letter case, such as "NULL", are all
		// invalid.
		return s != null && s.trim().length() > 0 && !s.equalsIgnoreCase("null");
	}

	public static String getJSONValue(String json, String key) {
		try {
			JSONObject o = new JSONObject(json);
			// Non-string values come back as their text through getString. Malformed JSON or an
			// absent key gives null.
			return o.has(key) ? o.getString(key) : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Milliseconds from the server time to the promo end, both in seconds since the epoch; without
	 * a promo the value read before any feed (-2000).
	 */
	public static long computeCountDownTime(String promoEnd, String serverTime) {
		try {
			// Example: promo end "5000" and server time "1400" differ by 3600 s, giving 3600000
			// ms. A past end gives a negative value, and missing or unparsable text gives -2000.
			return (Long.parseLong(promoEnd.trim()) - Long.parseLong(serverTime.trim())) * 1000L;
		} catch (Exception e) {
			return -2000L;
		}
	}

	public static String ReadFile(String path) {
		File f = new File(path);
		// A missing file, or one that cannot be opened, gives null; a read error after opening
		// gives "" from convertInputStreamToString.
		if (!f.exists())
			return null;
		try {
			return convertInputStreamToString(new FileInputStream(f));
		} catch (Exception e) {
			return null;
		}
	}

	public static void WriteFile(String path, String data) {
		try {
			File f = new File(path);
			// Missing parent folders are created first. Every failure, including a path with no
			// parent folder, is swallowed, so the caller gets no signal.
			f.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(f);
			out.write(data.getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
		}
	}

	public static String convertInputStreamToString(InputStream is) {
		if (is == null)
			return "";
		try {
			return new String(readBytes(is), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	public static String getPreferenceString(String key, String def) {
		// This is the file Android uses for the default shared preferences, named after the
		// package plus "_preferences".
		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).getString(key, def);
	}

	private static int networkType() {
		try {
			NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			// -1 means there is no connected network or the lookup failed, so neither isUsing3G
			// nor isUsingWIFI matches.
			return info != null && info.isConnected() ? info.getType() : -1;
		} catch (Exception e) {
			return -1;
		}
	}

	public static boolean isUsing3G() {
		// Any mobile data connection counts, whatever its generation.
		return networkType() == ConnectivityManager.TYPE_MOBILE;
	}

	public static boolean isUsingWIFI() {
		return networkType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isAirplaneModeOn() {
		// Reads the global setting, which needs API 17 or later; any non-zero value means airplane
		// mode is on.
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	/** Downloads the image ("image" URL) of every item of the profile; false when one fails. */
	public static boolean downloadImageItems() {
		try {
			// Walks every tag table of the current profile. The first failed download stops the
			// walk and returns false, leaving the later items without data.
			for (java.util.Hashtable<Integer, ShopItem> table : IAPLib.getShopProfile().getAllItems().values())
				for (ShopItem item : table.values())
					if (isValidString(item.getAttribute("image")))
						item.imageData = readBytes(new URL(item.getAttribute("image")).openStream());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Decodes the downloaded images into the items' images. */
	public static boolean LoadImageData() {
		// Items without downloaded bytes keep their current image. decodeByteArray returns null
		// for bytes it cannot decode, and that null is passed to Image as it is. The method always
		// returns true.
		for (java.util.Hashtable<Integer, ShopItem> table : IAPLib.getShopProfile().getAllItems().values())
			for (ShopItem item : table.values())
				if (item.imageData != null)
					item.setImage(new Image(BitmapFactory.decodeByteArray(item.imageData, 0, item.imageData.length)));
		return true;
	}
}
