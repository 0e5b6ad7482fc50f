/*
 * Implemented by whoever makes a rank-list request, to receive its outcome.
 */
package brasaria.android.ranklist;

/**
 * Result of a rank-list call, on the UI thread: the server's answer as text, or null.
 */
public interface Brasaria_RankList_CallBack {
	public void Brasaria_Success(String result);

	public void Brasaria_Fail(String result);
}
