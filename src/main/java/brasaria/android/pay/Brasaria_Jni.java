/*
 * Gives the SDK the app's first signing certificate as hex text, and DES encryption with a text
 * key that goes straight to DK_CreateSecret.
 */
package brasaria.android.pay;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import brasaria.tools.android.secret.DK_CreateSecret;

/**
 * The SDK's key helpers: the app's signing certificate and DES with a text key.
 */
public class Brasaria_Jni {

	/** The app's signing certificate as hex text, "" when the package shows none. */
	@SuppressWarnings("deprecation")
	public String GetKeystore(Context context) {
		// Any lookup failure, such as the package not being found, is printed and falls through to
		// the empty result.
		try {
			Signature[] signatures = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			if (signatures != null && signatures.length > 0)
				return signatures[0].toCharsString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public String EncryptToDESFromKey(String data, String key) {
		// Returns hex cipher text, or null when data is null or the key is shorter than 8 bytes.
		return DK_CreateSecret.EncryptByDESFromStringKey(data, key);
	}
}
