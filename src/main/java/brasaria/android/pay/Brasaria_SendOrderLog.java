/*
 * Gathers the current charge's order fields from Brasaria_Entry_Model, adds the SIM type, and
 * hands them to the statistics entry as a type "15" "order" log, which is posted on a background
 * thread.
 */
package brasaria.android.pay;

import java.util.HashMap;

import brasaria.android.info.Brasaria_ChargeInfo;
import brasaria.android.statistics.Brasaria_Statistics_Entry;

/**
 * Logs the order just sent to a carrier with the statistics server.
 */
public class Brasaria_SendOrderLog {

	public void SendOrderLog() {
		// mChargeInfo must already hold the order; if it is null, the first getter throws before
		// anything is sent.
		Brasaria_ChargeInfo info = Brasaria_Entry_Model.getInstance().mChargeInfo;
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("orderNo", info.getOrderId());
		values.put("itemId", info.getPropId());
		values.put("itemName", info.getPropName());
		values.put("itemCount", info.getPropCount());
		values.put("currencyAmount", info.getCurrencyPrice());
		values.put("simType", Brasaria_Statics.mSimType);
		Brasaria_Statistics_Entry.getInstance().sendGameInfoLog("15", "order", values);
	}
}
