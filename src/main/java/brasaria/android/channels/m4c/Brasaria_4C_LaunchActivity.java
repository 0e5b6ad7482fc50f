/*
 * Shows a full-screen logo splash, then starts the billing SDK's GameOpenActivity, and later
 * starts the game activity named by the manifest meta-data key brasaria_class_name. onCreate picks
 * a landscape or portrait logo, resolves the game class, and posts a delayed start of
 * GameOpenActivity: 1000 ms with no logo, 3000 ms with the logo shown. When a new intent is
 * delivered to this instance, onNewIntent starts the resolved game class and finishes the splash.
 */
package brasaria.android.channels.m4c;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import cn.cmgame.billing.api.GameOpenActivity;

import brasaria.android.pay.Brasaria_GetResId;

public class Brasaria_4C_LaunchActivity extends Activity{
	
	private Class<?> gameClass = null;
	private String mLaunch;
	private Drawable mDrawable = null;
	private RelativeLayout relativeLayout = null;
	@Override
	protected void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	    // A non-root instance launched with ACTION_MAIN means the task already exists, for example
	    // a relaunch from the home screen, so it closes at once instead of replaying the splash.
	    if (!this.isTaskRoot()) {
    		final Intent intent = getIntent();
    		final String intentAction = intent.getAction();
    		if (intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
    			Log.i("msg", "!this.isTaskRoot(), finish it");
    			finish();
    			return;
    		}
    	}
		Log.i("msg","Brasaria_4C_LaunchActivity oncreate...");
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// This call must come before setContentView, which happens only in the logo branch below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		try {
			if (IsLANDSCAPE())
				mDrawable = Brasaria_GetResId.GetDrawable(this, "brasaria_logo_landscape");
			else
				mDrawable = Brasaria_GetResId.GetDrawable(this, "brasaria_logo_protrait");
		} catch (Exception e1) {
			e1.printStackTrace();
			// A missing or failing drawable lookup leaves mDrawable null, and that selects the
			// shorter branch with no logo.
			mDrawable = null;
		}
		try {
            ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null) {
            	// A missing meta-data bundle, key or class is caught and leaves gameClass null.
            	mLaunch = appInfo.metaData.getString("brasaria_class_name");
				gameClass = Class.forName(mLaunch);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

	    // No content view is set on this path; the window stays blank until GameOpenActivity
	    // starts one second later.
	    if (mDrawable == null) {
	    	Handler itime = new Handler();
	    	itime.postDelayed(new Runnable() {
	    		@Override
	    		public void run() {
	    			Intent i = new Intent(Brasaria_4C_LaunchActivity.this, GameOpenActivity.class);
	    			Brasaria_4C_LaunchActivity.this.startActivity(i);
	    		}
	    	}, 1000);
	    	} else {
	    		relativeLayout = new RelativeLayout(this);
	    	    ImageView logoimg = new ImageView(this);
	    	    RelativeLayout.LayoutParams relativeparams = new RelativeLayout.LayoutParams(
	                                            RelativeLayout.LayoutParams.MATCH_PARENT, 
	                                            RelativeLayout.LayoutParams.MATCH_PARENT);
	    	    relativeLayout.setLayoutParams(relativeparams);
	    	    logoimg.setImageDrawable(mDrawable);
	    	    logoimg.setScaleType(ScaleType.FIT_XY);
                RelativeLayout.LayoutParams rl1 = new RelativeLayout.LayoutParams(
                                                RelativeLayout.LayoutParams.MATCH_PARENT, 
                                                RelativeLayout.LayoutParams.MATCH_PARENT);
                logoimg.setLayoutParams(rl1);
                relativeLayout.addView(logoimg);
                setContentView(relativeLayout);
                android.os.Handler theTimerHandler = new android.os.Handler();
	    	    Runnable theRunnable = new Runnable(){
                    public void run(){
                        Intent i = new Intent(Brasaria_4C_LaunchActivity.this, GameOpenActivity.class);
                        Brasaria_4C_LaunchActivity.this.startActivity(i); 
	              	  	// The fade applies to the switch from the splash to the SDK screen.
	              	  	Brasaria_4C_LaunchActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                };
                theTimerHandler.postDelayed(theRunnable, 3000);
	    	}
	    }
	
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	Log.i("msg","Brasaria_4C_LaunchActivity onNewIntent...");
    	// This uses the gameClass resolved in onCreate. Finishing afterwards takes the splash off
    	// the back stack behind the game.
    	Intent i = new Intent(this, gameClass);
    	this.startActivity(i);
    	this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    	this.finish();
    }

    /**
     * Any orientation other than portrait, including undefined or square, counts as landscape, so
     * only ORIENTATION_PORTRAIT selects the portrait logo.
     */
    private boolean IsLANDSCAPE() {
    	Configuration cf = this.getResources().getConfiguration(); // 获取设置的配置信息
    	if (cf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
    		return true;
    	} else if (cf.orientation != Configuration.ORIENTATION_PORTRAIT) {
    		return true;
    	}
    	return false;
    }
}
