/*
 * Brasaria_OpService_Net calls Brasaria_Success when the answer's status is "0". Otherwise it
 * calls Brasaria_Fail, with null when the answer is not JSON.
 */
package brasaria.android.callback;

import org.json.JSONObject;

/**
 * Answer of a customer-service request, delivered on the UI thread after the request call returns.
 */
public interface Brasaria_OpServiceCallBack {
	public void Brasaria_Success(JSONObject jsonObject);

	public void Brasaria_Fail(JSONObject jsonObject);
}
