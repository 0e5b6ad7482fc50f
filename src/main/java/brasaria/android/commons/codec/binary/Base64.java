/*
 * Delegates to java.util.Base64's basic encoder and returns the encoded bytes.
 */
package brasaria.android.commons.codec.binary;

/**
 * Base64 in the standard alphabet, padded, not chunked.
 */
public class Base64 {

	public static byte[] encodeBase64(byte[] binaryData) {
		return java.util.Base64.getEncoder().encode(binaryData);
	}
}
