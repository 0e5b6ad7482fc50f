/*
 * Lazy singleton shared across the SDK. Brasaria_Entry stores the activity, config ids and charge
 * info here, and getRequestParams turns the config ids and app details into the DES-wrapped body
 * for the SDK servers. The activity is static and set by Brasaria_Entry.getInstance, while the
 * other data live on the single instance.
 */
package brasaria.android.pay;

import android.app.Activity;

import org.json.JSONObject;

import brasaria.android.info.Brasaria_ChargeInfo;
import brasaria.android.info.Brasaria_GameInfo;
import brasaria.android.info.Brasaria_LocalInitData;
import brasaria.android.info.Brasaria_NetInitData;
import brasaria.android.info.Brasaria_UserInfo;
import brasaria.android.servicecode.info.Brasaria_ServiceCode_Info;
import brasaria.tools.android.secret.DK_CreateSecret;

/**
 * The SDK's data: the game activity, the config ids, the item being paid, the game's role and
 * the user.
 */
public class Brasaria_Entry_Model {

	/**
	 * Replaced whenever Brasaria_Entry.getInstance gets a non-null activity; getRequestParams
	 * reads appVer from it.
	 */
	public static Activity mActivity;

	private static Brasaria_Entry_Model mInstance;

	public Brasaria_LocalInitData localInitData = new Brasaria_LocalInitData();
	public Brasaria_NetInitData netInitData = new Brasaria_NetInitData();
	/**
	 * Null until the first Brasaria_Pay; each payment replaces it.
	 */
	public Brasaria_ChargeInfo mChargeInfo;
	public Brasaria_GameInfo mGameInfo = new Brasaria_GameInfo();
	public Brasaria_UserInfo userInfo = new Brasaria_UserInfo();

	public static Brasaria_Entry_Model getInstance() {
		if (mInstance == null)
			mInstance = new Brasaria_Entry_Model();
		return mInstance;
	}

	/**
	 * A request body for the SDK servers: jsonStr = DES({"common":{interfaceId, pCode, netSource,
	 * sdkVer, appVer}, "options": options}) and dk. Type 1 is the update check.
	 */
	public String getRequestParams(int type, JSONObject options) {
		JSONObject json = new JSONObject();
		JSONObject common = new JSONObject();
		try {
			// %04d zero-pads the type to four digits, so type 1 becomes "0001".
			common.put("interfaceId", String.format("%04d", type));
			// pCode is the four config ids joined with no separator, in the order serviceId,
			// channelId, deviceGroupId, localeId.
			common.put("pCode", "" + localInitData.serviceId + localInitData.channelId
					+ localInitData.deviceGroupId + localInitData.localeId);
			common.put("netSource", "1");
			common.put("sdkVer", Brasaria_Statics.SDKVER);
			common.put("appVer", Brasaria_ServiceCode_Info.getAppVersion(mActivity));
			json.put("common", common);
			json.put("options", options != null ? options : new JSONObject());
		} catch (Exception e) {
		}
		// Both the DES key and dk come from the config values Brasaria_Init stores in
		// Brasaria_Statics, so Brasaria_Init must have run first.
		return "jsonStr=" + DK_CreateSecret.EncryptByDESFromStringKey(json.toString(), Brasaria_Statics.SecretKey)
				+ "&dk=" + Brasaria_Statics.SecretDK;
	}
}
