/*
 * getUser_url prefers a value set by code in this package and otherwise reads initUserUrl from the
 * config on every call. getBilling_Url has no such fallback.
 */
package brasaria.android.info;

import brasaria.android.pay.Brasaria_Statics;

/**
 * Server addresses handed out by a net init. No net init runs in this build, so the billing
 * address stays null (its callers then use the config) and the user centre is the config's.
 */
public class Brasaria_NetInitData {

	String billing_Url;
	String user_url;

	public String getBilling_Url() {
		return billing_Url;
	}

	public String getUser_url() {
		return user_url != null ? user_url : Brasaria_Statics.get_cfg_value("initUserUrl");
	}
}
