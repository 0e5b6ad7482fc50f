/*
 * Wraps android.util.Log so that w, d, i and v print only when isShowLog is true, while e always
 * prints.
 */
package brasaria.android.servicecode.info;

import android.util.Log;

public class Brasaria_ServiceCode_Logs {
	
	/**
	 * Off by default; callers set it to enable the four filtered levels.
	 */
	public static boolean isShowLog = false;
	
	public static void w(String tag, String message){
		if (isShowLog) {
			Log.w(tag, message);
		}
		
	}
	
	public static void e(String tag, String message){
		Log.e(tag, message);
	}
	
	public static void d(String tag, String message){
		if (isShowLog) {
			Log.d(tag, message);
		}
		
	}
	
	public static void i(String tag, String message){
		if (isShowLog) {
			Log.i(tag, message);
		}
		
	}
	
	public static void v(String tag, String message){
		if (isShowLog) {
			Log.v(tag, message);
		}
		
	}
}
