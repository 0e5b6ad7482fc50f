/*
 * Loads at most one channel implementation by reflection during init and then forwards each
 * lifecycle, account, payment and sharing call to it. init asks the Brasaria_Channels_Info class
 * for a package name, a class name and a version. It stores the version in Brasaria_Statics.SDKVER
 * and reports the outcome through Brasaria_Statics.mCallBackListener. The loaded channel lives in
 * a static field shared by every call, so init must run before the forwarding methods do anything
 * useful. Until then, or when loading fails, each forwarder only logs and returns a fallback.
 */
package brasaria.android.channels;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

import brasaria.android.pay.Brasaria_Statics;
import brasaria.tools.android.logs.Logs;

/**
 * Routes SDK calls to the single channel class named by Brasaria_Channels_Info. When no channel is
 * loaded, which is always the case for the GW package, each method logs and returns a neutral
 * value instead.
 */
public class Brasaria_Channels_Manage {

	private static final String TAG = "Brasaria_Channels_Manage";
	
	/**
	 * Static, so the loaded channel outlives any single manager reference. Null means no channel,
	 * and every forwarding method checks for that first.
	 */
	private static Brasaria_Base_Charging mCharging_Base=null;
	private static Brasaria_Channels_Manage mCharging=null;
	/**
	 * Progress marker set by init_BaseClass: 1 before the Info class is looked up, 2 once it is
	 * found, 3 once the channel instance exists. init reads it to tell which Class.forName call
	 * failed.
	 */
	private int step;

	/**
	 * Creates the manager on the first call and returns the same object afterwards. The channel
	 * itself is loaded by init, not here.
	 */
	public static Brasaria_Channels_Manage getInstance(){
		if(mCharging==null)
			mCharging=new Brasaria_Channels_Manage();
		return mCharging;
	}
	
	private Brasaria_Channels_Manage(){
		step=0;
	}

	/**
	 * Resetting the channel and step first lets a repeated init start from a clean state instead
	 * of reusing a channel from an earlier run.
	 */
	public void init(){
		mCharging_Base = null;
		step=0;
		try {
			Logs.i("info", "init_BaseClass  init+++++++++++++++++++++++++++++");
			if (init_BaseClass() == 1) {
				Brasaria_Statics.mCallBackListener.Brasaria_InitSuccess();
			} else {
				// For a non-GW channel no callback is sent from here. The loaded channel's Init is
				// called instead, and only a missing channel reports InitFail(-1).
				if(mCharging_Base != null)
					mCharging_Base.Init();
				else
					Brasaria_Statics.mCallBackListener.Brasaria_InitFail(-1);
			}
		}catch(ClassNotFoundException e){
			e.printStackTrace();
			Logs.i("info", "init_BaseClass  ClassNotFoundException, e = "+e);
			// A step of 1 means the Info class itself is absent, which counts as success with a
			// fixed SDKVER. A step of 2 means the channel class named by Info could not be found,
			// which is reported as a failure.
			if(step==1){
				Brasaria_Statics.SDKVER="3.2.8.10050.004";
				Brasaria_Statics.mCallBackListener.Brasaria_InitSuccess();
			}
			else
				Brasaria_Statics.mCallBackListener.Brasaria_InitFail(-1);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			Logs.i("info", "init_BaseClass  IllegalAccessException, e = "+e);
			Brasaria_Statics.mCallBackListener.Brasaria_InitFail(-1);
		} catch (InstantiationException e) {
			e.printStackTrace();
			Logs.i("info", "init_BaseClass  InstantiationException, e = "+e);
			Brasaria_Statics.mCallBackListener.Brasaria_InitFail(-1);
		}
	}

	/**
	 * return 1 官网渠道(GW)，0 其他渠道
	 */
	private int init_BaseClass() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
		step=1;
		Class<?> cls = Class.forName("brasaria.android.channels.Info.Brasaria_Channels_Info");
		step=2;
		Method mGetPackageName = null;
		Method mGetClassName = null;
		Method mGetChannelsVer = null;
		String packageName = null;
		String className = null;
		try {
			mGetPackageName = cls.getDeclaredMethod("getPackageName");
			mGetClassName = cls.getDeclaredMethod("getClassName");
			mGetChannelsVer = cls.getDeclaredMethod("getChannelsVer");
			packageName = (String) mGetPackageName.invoke(cls.newInstance());
			className = (String) mGetClassName.invoke(cls.newInstance());
			Brasaria_Statics.SDKVER="3.2.8."+mGetChannelsVer.invoke(cls.newInstance());
			Logs.i("info", "init_BaseClass  channels packageName = "+packageName
					+" ,className = "+className+" , Brasaria_Statics.SDKVER = "+Brasaria_Statics.SDKVER);
			if ((packageName != null)&&("brasaria.android.channels.GW".equals(packageName))) {
				return 1;
			}
		} catch (SecurityException e) {
			e.printStackTrace();
			Logs.i("info", "init_BaseClass  SecurityException e = "+e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			Logs.i("info", "init_BaseClass  NoSuchMethodException e = "+e);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Logs.i("info", "init_BaseClass  IllegalArgumentException e = "+e);
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			Logs.i("info", "init_BaseClass  InvocationTargetException e = "+e);
		}
		// Reached for non-GW packages or after a caught reflection error. A channel is loaded only
		// when Brasaria_Statics.IsNull rejects neither name.
		if (!Brasaria_Statics.IsNull(packageName)
				&& !Brasaria_Statics.IsNull(className)) {
			// A packageName of "a.b" with a className of "C" loads "a.b.C". The class must extend
			// Brasaria_Base_Charging for the cast below.
			Class<?> clsBase = Class.forName(packageName + "." + className);
			mCharging_Base = (Brasaria_Base_Charging) clsBase.newInstance();
			step=3;
		}
		// Returns 0 whether or not a channel was loaded; init tells the two cases apart by
		// checking mCharging_Base.
		return 0;
	}
	
	/**
	 * This and the other boolean forwarders pass the channel's answer through unchanged. Without a
	 * channel they return false, except Channel_EnableMusic, which returns true.
	 */
	public boolean Pay(){
		if(mCharging_Base==null){
			Logs.i("info", "Brasaria_Channels_Manage--->Pay() mCharging_Base is NULL!!!");
			return false;
		}
		return mCharging_Base.Pay();
	}
	
	public boolean Login(){
		if(mCharging_Base==null){
			Logs.i("info", "Brasaria_Channels_Manage--->Login() mCharging_Base is NULL!!!");
			return false;
		}
		
		return mCharging_Base.Login();
	}
	
	public void Destroyed(){
		if(mCharging_Base==null){
			Logs.i("info", "Brasaria_Channels_Manage--->Destroyed() mCharging_Base is NULL!!!");
			return;
		}
		mCharging_Base.Destroyed();
	}
	

	public void ConfigurationChanged(Configuration newConfig) {
		if(mCharging_Base==null){
			Logs.i("info", "Brasaria_Channels_Manage--->ConfigurationChanged(Configuration newConfig) mCharging_Base is NULL!!!");
			return;
		}
		mCharging_Base.onConfigurationChanged(newConfig);
	}

	public boolean Exit(){
		if(mCharging_Base==null){
			Logs.i("info", "Brasaria_Channels_Manage--->Exit() mCharging_Base is NULL!!!");
			return false;
		}
		return mCharging_Base.Exit();
	}
	
	/**
	 * Returns "brasaria" when no channel is loaded and "channel" after delegating, so the caller
	 * can tell which side received the call.
	 */
	public String SwitchAccount(){
		if(mCharging_Base==null){
			Logs.i("info", "Brasaria_Channels_Manage--->SwitchAccount() mCharging_Base is NULL!!!");
			return "brasaria";
		}
		mCharging_Base.SwitchAccount();
		return "channel";
	}

	public void Goto_UserCenter() {
		if(mCharging_Base==null){
			Logs.i("info", "Brasaria_Channels_Manage--->Goto_UserCenter() mCharging_Base is NULL!!!");
			return;
		}
		mCharging_Base.Goto_UserCenter();
	}
	
	public boolean Analysis_ChargrInfo(JSONObject json){
		if(mCharging_Base==null){
			Logs.i("info", "Brasaria_Channels_Manage--->Analysis_ChargrInfo() mCharging_Base is NULL!!!");
			return false;
		}
		return mCharging_Base.Analysis_ChargrInfo(json);
	}
	
	public void logout(){
		if(mCharging_Base==null){
			Logs.i("info", "Brasaria_Channels_Manage--->logout() mCharging_Base is NULL!!!");
			return;
		}
		mCharging_Base.logout();
	}

	/**
	 * Each lifecycle forwarder below only logs when no channel is loaded, so calling them before
	 * init just produces a log line.
	 */
	public void onStart() {
		if(mCharging_Base==null){
			Logs.i("info", "Brasaria_Channels_Manage--->onStart() mCharging_Base is NULL!!!");
			return;
		}
		mCharging_Base.onStart();
	}


	public void onResume() {
		if(mCharging_Base==null){
			Logs.i("info", "Brasaria_Channels_Manage--->onResume() mCharging_Base is NULL!!!");
			return;
		}
		mCharging_Base.onResume();
	}


	public void onPause() {
		if(mCharging_Base==null){
			Logs.i("info", "Brasaria_Channels_Manage--->onPause() mCharging_Base is NULL!!!");
			return;
		}
		mCharging_Base.onPause();
	}


	public void onStop() {
		if(mCharging_Base==null){
			Logs.i("info", "Brasaria_Channels_Manage--->onStop() mCharging_Base is NULL!!!");
			return;
		}
		mCharging_Base.onStop();
	}


	public void onRestart() {
		if(mCharging_Base==null){
			Logs.i("info", "Brasaria_Channels_Manage--->onRestart() mCharging_Base is NULL!!!");
			return;
		}
		mCharging_Base.onRestart();
	}

	
	public void onActivityResultBrasariaPay(int requestCode, int resultCode, Intent data){
		if(mCharging_Base==null){
			Logs.i("info", "Brasaria_Channels_Manage--->onActivityResultBrasariaPay() mCharging_Base is NULL!!!");
			return;
		}
		mCharging_Base.onActivityResultBrasariaPay(requestCode,resultCode,data);
	}
	
	public void onNewIntent(Intent newIntent){
		if(mCharging_Base==null){
			Logs.i("info", "Brasaria_Channels_Manage--->onNewIntent() mCharging_Base is NULL!!!");
			return;
		}
		mCharging_Base.onNewIntent(newIntent);
	}
	
	public void onSaveInstanceState(Bundle outState) {
		if(mCharging_Base==null){
			Logs.i("info", "Brasaria_Channels_Manage--->onSaveInstanceState() mCharging_Base is NULL!!!");
			return;
		}
		mCharging_Base.onSaveInstanceState(outState);
	}

	/**
	 * Falls back to an empty string, not null, unlike the Channel_Spreads overloads, which return
	 * null.
	 */
	public String GetEnableInterface() {
		if(mCharging_Base==null){
			Logs.i("info", "Brasaria_Channels_Manage--->GetEnableInterface() mCharging_Base is NULL!!!");
			return"";
		}
		return mCharging_Base.GetEnableInterface();
	}
	
	/**
	 * The channel's boolean result is dropped, since this method returns void.
	 */
	public void Action_Pause(){
		if(mCharging_Base==null){
			Logs.i("info", "Brasaria_Channels_Manage--->Action_Pause() mCharging_Base is NULL!!!");
			return;
		}
		mCharging_Base.Action_Pause();
	}

	public void ShowFloatFrame(){
		if(mCharging_Base==null){
			Logs.i("info", "Brasaria_Channels_Manage--->ShowFloatFrame() mCharging_Base is NULL!!!");
			return;
		}
		mCharging_Base.ShowFloatFrame();
	}
	
	public void CloseFloatFrame(){
		if(mCharging_Base==null){
			Logs.i("info", "Brasaria_Channels_Manage--->CloseFloatFrame() mCharging_Base is NULL!!!");
			return;
		}
		mCharging_Base.CloseFloatFrame();
	}

	public void SendRoleInfo(int type, String serverid, String rolename,
			String roleid) {
		if(mCharging_Base==null){
			Logs.i("info", "Brasaria_Channels_Manage--->SendRoleInfo() mCharging_Base is NULL!!!");
			return;
		}
		mCharging_Base.sendRoleInfo(type, serverid, rolename, roleid);
	}
	
	public void GoSnsShare(int thirdType,String shareTitle,String shareContent,
			String shareLocalImgPath, String shareNetUrl){
		if(mCharging_Base==null){
			Logs.i("info", "Brasaria_Channels_Manage--->GoSnsShare() mCharging_Base is NULL!!!");
			return;
		}
		mCharging_Base.GoSnsShare(thirdType,shareTitle,shareContent,
				shareLocalImgPath, shareNetUrl);
	};
	
	/**
	 * The varargs array is handed on as the same array object, so the channel sees exactly the
	 * arguments given here.
	 */
	public String Channel_Spreads(String... args){
		if(mCharging_Base==null){
			Logs.i("info", "Brasaria_Channels_Manage--->Channel_Spreads() mCharging_Base is NULL!!!");
			return null;
		}
		return mCharging_Base.Channel_Spreads(args);
	};
	
	/**
	 * hashMap and args are passed through as received; a null hashMap is not checked here.
	 */
	public String Channel_Spreads(HashMap<String, Object>hashMap,Object... args){
		if(mCharging_Base==null){
			Logs.i("info", "Brasaria_Channels_Manage--->Channel_Spreads() mCharging_Base is NULL!!!");
			return null;
		}
		return mCharging_Base.Channel_Spreads(hashMap,args);
	};
	
	public void Channel_ReplaceOrder(){
		if(mCharging_Base==null){
			Logs.i("info", "Brasaria_Channels_Manage--->Channel_ReplaceOrder() mCharging_Base is NULL!!!");
			return;
		}
		mCharging_Base.Channel_ReplaceOrder();
	};
	
	/**
	 * Falls back to true, the same default as Brasaria_Base_Charging, so music stays enabled when
	 * no channel is loaded.
	 */
	public boolean Channel_EnableMusic(){
		if(mCharging_Base==null){
			Logs.i("info", "Brasaria_Channels_Manage--->Channel_EnableMusic() mCharging_Base is NULL!!!");
			return true;
		}
		return mCharging_Base.Channel_EnableMusic();
	};
}
