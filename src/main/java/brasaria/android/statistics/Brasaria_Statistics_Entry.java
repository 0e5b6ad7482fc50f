/*
 * Builds one JSON log from a type, a name and a value map, adds the time, SDK version and ids,
 * then posts it on a new thread so the caller never waits for the network. The shared instance has
 * no state of its own; everything comes from Brasaria_Statics and Brasaria_Entry_Model, which must
 * be set up first.
 */
package brasaria.android.statistics;

import java.util.HashMap;

import org.json.JSONObject;

import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.tools.android.http.Brasaria_Go_Http;
import brasaria.tools.android.logs.Logs;

/**
 * The SDK's game-info logs, posted as JSON to the statistics server (initStatisticsUrl) off the
 * main thread.
 */
public class Brasaria_Statistics_Entry {

	private static Brasaria_Statistics_Entry mInstance;

	public static Brasaria_Statistics_Entry getInstance() {
		if (mInstance == null)
			mInstance = new Brasaria_Statistics_Entry();
		return mInstance;
	}

	public void sendGameInfoLog(String type, String name, HashMap<String, Object> values) {
		final JSONObject log = new JSONObject();
		// If a put fails, the error is printed and the log is still sent with the fields added
		// before it.
		try {
			log.put("type", type);
			log.put("name", name);
			log.put("time", Brasaria_Statics.getTimeDate());
			log.put("sdkVer", Brasaria_Statics.SDKVER);
			log.put("serviceId", Brasaria_Entry_Model.getInstance().localInitData.serviceId);
			log.put("channelId", Brasaria_Entry_Model.getInstance().localInitData.channelId);
			log.put("values", new JSONObject(values));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The URL is read on the caller's thread; a missing config key makes it the text
		// "null/gameInfoLog.do".
		final String url = Brasaria_Statics.get_cfg_value("initStatisticsUrl") + "/gameInfoLog.do";
		// Starts one thread per log and never joins it; the reply is only logged.
		new Thread(new Runnable() {
			public void run() {
				String res = new Brasaria_Go_Http(Brasaria_Entry_Model.mActivity).Get_HttpString(url, log.toString(),
						false, false, Brasaria_Statics.getHeader(), 0);
				Logs.i("info", "sendGameInfoLog, res == " + res);
			}
		}).start();
	}
}
