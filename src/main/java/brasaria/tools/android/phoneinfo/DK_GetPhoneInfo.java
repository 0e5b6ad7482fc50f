/*
 * Adds a Wi-Fi check to the service-code phone info; instances come from the parent's shared
 * getInstance, cast to this type.
 */
package brasaria.tools.android.phoneinfo;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import brasaria.android.servicecode.info.Brasaria_ServiceCode_GetPhoneInfo;

/**
 * The device facts of Brasaria_ServiceCode_GetPhoneInfo (one shared instance) and the network
 * state.
 */
public class DK_GetPhoneInfo extends Brasaria_ServiceCode_GetPhoneInfo {

	private Activity mActivity;

	public DK_GetPhoneInfo(Activity activity) {
		super(activity);
		mActivity = activity;
	}

	public static DK_GetPhoneInfo getInstance(Activity activity) {
		// The cast works only if the shared instance was created as a DK_GetPhoneInfo; otherwise
		// it throws ClassCastException.
		return (DK_GetPhoneInfo) Brasaria_ServiceCode_GetPhoneInfo.getInstance(activity);
	}

	/** True when the active network is Wi-Fi. */
	public boolean WifiNetIsEnable() {
		NetworkInfo info = ((ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// Gives false when there is no active network, when it is not connected, or when it is
		// mobile data.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
