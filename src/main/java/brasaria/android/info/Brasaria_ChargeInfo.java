/*
 * Holds the five strings of one payment exactly as given. Brasaria_Entry.Brasaria_Pay builds a new
 * instance for every payment and stores it in Brasaria_Entry_Model.mChargeInfo, replacing the
 * previous one. There are no setters, so an instance never changes after construction.
 */
package brasaria.android.info;

/**
 * The item of the payment under way, as the game gave it to Brasaria_Entry.Brasaria_Pay.
 */
public class Brasaria_ChargeInfo {

	private String propId;
	private String propName;
	private String currencyPrice;
	private String propCount;
	private String orderId;

	public Brasaria_ChargeInfo(String propId, String propName, String currencyPrice, String propCount, String orderId) {
		this.propId = propId;
		this.propName = propName;
		this.currencyPrice = currencyPrice;
		this.propCount = propCount;
		this.orderId = orderId;
	}

	public String getPropId() {
		return propId;
	}

	public String getPropName() {
		return propName;
	}

	/** The price as the offline fee table keys it. */
	public String getCurrencyPrice() {
		return currencyPrice;
	}

	public String getPropCount() {
		return propCount;
	}

	public String getOrderId() {
		return orderId;
	}
}
