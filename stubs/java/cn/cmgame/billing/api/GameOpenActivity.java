package cn.cmgame.billing.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for China Mobile's game SDK splash: shows nothing and hands straight back to the app's
 * launcher activity with a new intent, then closes.
 */
public class GameOpenActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent launcher = getPackageManager().getLaunchIntentForPackage(getPackageName());
		startActivity(launcher);
		finish();
	}
}
