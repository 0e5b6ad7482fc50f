/*
 * Base64 through java.util.Base64. Encoding uses the basic alphabet with no line breaks. Decoding
 * uses the MIME decoder, which skips line breaks and other characters outside the alphabet.
 */
package com.solsatra.android2d.iap.billings.google.util;

public class Base64 {
	public static String encode(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	public static byte[] decode(String s) {
		return java.util.Base64.getMimeDecoder().decode(s);
	}

	public static byte[] decode(byte[] source) {
		return java.util.Base64.getMimeDecoder().decode(source);
	}
}
