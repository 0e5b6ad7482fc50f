/*
 * Encrypts text to hex with DES and decrypts it back, both directions building the cipher the same
 * way in des; every failure is logged and turned into null.
 */
package brasaria.tools.android.secret;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import brasaria.android.commons.codec.binary.Hex;
import brasaria.tools.android.logs.Logs;

/**
 * DES (ECB, PKCS5 padding) with a key given as text (its first 8 UTF-8 bytes). The cipher text is
 * hex, so it travels in form bodies as it is. Null in, or text that does not decrypt, gives null.
 */
public class DK_CreateSecret {

	public static String EncryptByDESFromStringKey(String data, String key) {
		if (data == null)
			return null;
		try {
			// The output is twice the padded input: 5 UTF-8 bytes pad to 8, giving 16 hex
			// characters, and 8 bytes pad to 16, giving 32.
			return new String(Hex.encodeHex(des(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes("UTF-8"))));
		} catch (Exception e) {
			Logs.e("info", "EncryptByDESFromStringKey is error, e == " + e);
			return null;
		}
	}

	public static String DecryptByDESFromStringKey(String data, String key) {
		if (data == null)
			return null;
		try {
			// Each pair of hex characters becomes one byte. A trailing odd character is ignored,
			// and a non-hex pair throws, which returns null.
			byte[] in = new byte[data.length() / 2];
			for (int i = 0; i < in.length; i++)
				in[i] = (byte) Integer.parseInt(data.substring(2 * i, 2 * i + 2), 16);
			return new String(des(Cipher.DECRYPT_MODE, key).doFinal(in), "UTF-8");
		} catch (Exception e) {
			Logs.e("info", "DecryptByDESFromStringKey is error, e == " + e);
			return null;
		}
	}

	private static Cipher des(int mode, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		// DESKeySpec uses the first 8 bytes of the key; fewer than 8 throws InvalidKeyException,
		// which both callers turn into null.
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
		return cipher;
	}
}
