/*
 * Copies four config values into public fields when load() is called. Brasaria_Init calls it, and
 * getRequestParams joins the fields in this order to form pCode.
 */
package brasaria.android.info;

import brasaria.android.pay.Brasaria_Statics;

/**
 * The product ids from the SDK config, read at init.
 */
public class Brasaria_LocalInitData {

	public String serviceId;
	public String channelId;
	public String deviceGroupId;
	public String localeId;

	public void load() {
		serviceId = Brasaria_Statics.get_cfg_value("serviceId");
		channelId = Brasaria_Statics.get_cfg_value("channelId");
		deviceGroupId = Brasaria_Statics.get_cfg_value("deviceGroupId");
		localeId = Brasaria_Statics.get_cfg_value("localeId");
	}
}
