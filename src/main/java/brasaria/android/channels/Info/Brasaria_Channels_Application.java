/*
 * Runs the application lifecycle on top of UnicomApplicationWrapper and hands attach and create to
 * the channel class Brasaria_4C_3rd, found by reflection. attachBaseContext always runs before
 * onCreate, so a failed lookup there clears is3rd before Init reads it, and Init then skips the
 * channel init. Brasaria_Channels_Info also reads is3rd to choose its version string.
 */
package brasaria.android.channels.Info;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.unicom.shield.UnicomApplicationWrapper;

import java.lang.reflect.Method;

/**
 * Forwards attach and create to the optional channel class Brasaria_4C_3rd. It is loaded by name,
 * so this class compiles and runs without it.
 */
public class Brasaria_Channels_Application extends UnicomApplicationWrapper{
	
	public static String mMainProcess;
	/**
	 * Starts true and is cleared only when the reflective attach call fails; a failure in
	 * channelApplicationInit leaves it unchanged.
	 */
	public static boolean is3rd = true;
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		Log.i("msg", "Brasaria_Channels_Application attachBaseContext start");
		Brasaria_attachBaseContext(this, base);
		Log.i("msg", "Brasaria_Channels_Application attachBaseContext end");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("msg", "Brasaria_Channels_Application start");
		Init(this);
		Log.i("msg", "Brasaria_Channels_Application end");
	}
	
	public static void Brasaria_attachBaseContext(Application app, Context base) 
	{
		Log.i("msg", "Brasaria_attachBaseContext");
		mMainProcess = channelattachBaseContext(app, base);
		mMainProcess = "main";
		Log.i("msg", "mMainProcess = "+mMainProcess);
	}
	
	public static void Init(Context context){
		Log.i("msg", "Init");
		// This runs before the is3rd check, so the native library is loaded whether or not the
		// channel class exists.
		System.loadLibrary("megjb");
		if (is3rd) {
			channelApplicationInit((Application)context, context);
		}
	}
	
	private static String channelattachBaseContext(Application app, Context con)
	{
		String re = null;
		try {
			Log.i("msg", "channelattachBaseContext");
			// Any exception here, including a missing class or method or an exception thrown by
			// the target, is caught, logged, and makes the method return null.
			Class<?> cls = Class.forName("brasaria.android.channels.m4c.Brasaria_4C_3rd");
			Method mtd = cls.getDeclaredMethod("channelattachBaseContext",
					new Class[] { Application.class, Context.class });
			re = (String) mtd.invoke(null, new Object[] { app , con});
		} catch (Exception e) {
			e.printStackTrace();
			is3rd = false;
			Log.e("msg","channelattachBaseContext is error, e == "+e);
		}
		return re;
	}
	
	private static void channelApplicationInit(Application app, Context con)
	{
		try
		{
			Log.i("msg", "channelApplicationInit");
			Class<?> cls = Class.forName("brasaria.android.channels.m4c.Brasaria_4C_3rd");
			Method mtd = cls.getDeclaredMethod("channelApplicationInit", new Class[]{Application.class, Context.class});
			mtd.invoke(null, new Object[]{app, con});
		} catch(Exception e)
		{
			e.printStackTrace();
			Log.e("msg","channelApplicationInit is error, e == "+e);
		}
	}

}
