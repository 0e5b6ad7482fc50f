/*
 * Reads the whole gzip stream through SUtils.readBytes, which also closes it, and decodes the
 * bytes as UTF-8. Any exception, such as a bad header or truncated data, yields null.
 */
package com.solsatra.android2d.iap.utils;

import java.io.ByteArrayInputStream;
import java.util.zip.GZIPInputStream;

/**
 * Inflates a gzip body; null when the body is not gzip.
 */
public class GZip {
	public static String Decompress(byte[] data) {
		try {
			return new String(SUtils.readBytes(new GZIPInputStream(new ByteArrayInputStream(data))), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
