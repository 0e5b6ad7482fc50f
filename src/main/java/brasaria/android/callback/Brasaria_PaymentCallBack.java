/*
 * Three outcomes, each with a code, message and data. The game subclasses this and passes one
 * instance to each Brasaria_Pay call, which replaces the one stored before.
 */
package brasaria.android.callback;

/**
 * The game's answer to one payment, given to Brasaria_Entry.Brasaria_Pay.
 */
public abstract class Brasaria_PaymentCallBack {

	public abstract void Brasaria_OrderSuccess(int code, String message, String data);

	public abstract void Brasaria_PaymentSuccess(int code, String message, String data);

	public abstract void Brasaria_PaymentFail(int code, String message, String data);
}
