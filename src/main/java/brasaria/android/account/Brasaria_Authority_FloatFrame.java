/*
 * Adds a text view at the top centre of the activity's decor view and removes it 3000 ms later
 * through a handler on the main looper. One shared instance serves every call.
 */
package brasaria.android.account;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/******************************
 * 登录欢迎提示: a line of text shown over the game for a few seconds.
 */
public class Brasaria_Authority_FloatFrame {
	private static final int Show_Time = 3000;
	private static Brasaria_Authority_FloatFrame mInstance;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public static synchronized Brasaria_Authority_FloatFrame getInstance() {
		if (mInstance == null) {
			mInstance = new Brasaria_Authority_FloatFrame();
		}
		return mInstance;
	}

	/**
	 * Must run on the UI thread, since it adds a view directly. Each call adds its own view, so
	 * calls in quick succession overlap rather than replace one another.
	 */
	public void Show(Activity activity, String text) {
		if (activity == null) {
			return;
		}
		final ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
		final TextView tip = new TextView(activity);
		tip.setText(text);
		tip.setTextColor(Color.WHITE);
		tip.setBackgroundColor(0xAA000000);
		tip.setPadding(20, 10, 20, 10);
		root.addView(tip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				root.removeView(tip);
			}
		}, Show_Time);
	}
}
