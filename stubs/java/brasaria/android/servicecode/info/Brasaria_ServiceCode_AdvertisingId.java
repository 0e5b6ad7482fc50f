package brasaria.android.servicecode.info;

import android.content.Context;

/**
 * Stand-in for the device's advertising-id service (Google Play services), which Android here
 * does not have: the id is empty.
 */
public class Brasaria_ServiceCode_AdvertisingId {

	public static Info getAdvertisingIdInfo(Context context) {
		return new Info();
	}

	public static class Info {
		public String getId() {
			return "";
		}
	}
}
