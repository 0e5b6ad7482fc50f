/*
 * Defines the calls a payment or login channel answers. Abstract members must be supplied by every
 * channel; the optional hooks have defaults that either only log their arguments under the "info"
 * tag or return a fixed value. A channel overrides just the hooks its platform needs.
 */
package brasaria.android.channels;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.HashMap;

import org.json.JSONObject;

import brasaria.tools.android.logs.Logs;

/**
 * Contract every channel implements. Brasaria_Channels_Manage creates the subclass through
 * Class.newInstance, so each subclass needs a public no-argument constructor.
 */
public abstract class Brasaria_Base_Charging {

	protected static final String Log_Tag = "Base_Charging";
	
	public abstract void Init();
	
	public abstract boolean Login();
	
	public abstract boolean Pay();
	
	/**
	 * Default for a channel with no exit handling of its own. Brasaria_Channels_Manage.Exit passes
	 * this false straight back to its caller.
	 */
	public boolean Exit(){
		return false;
	}
	
	public abstract void SwitchAccount();
	
	public abstract boolean Analysis_ChargrInfo(JSONObject json);
	
	public abstract void Goto_UserCenter();
	
	public abstract void logout();
	
	public abstract void onStart();
	
	public abstract void onResume();
	
	public abstract void onPause();
	
	public abstract void onStop();
	
	public abstract void onRestart();
	
	public abstract void Destroyed();
	
	public abstract void onConfigurationChanged(Configuration newConfig);
	
	public abstract String GetEnableInterface();
	
	/**
	 * Returns false by default. Brasaria_Channels_Manage.Action_Pause calls it but discards the
	 * result.
	 */
	public boolean Action_Pause(){
		return false;
	}
	
	public void onSaveInstanceState(Bundle outState){
		Logs.i("info", "onSaveInstanceState()");
	};
	
	public void onNewIntent(Intent newIntent){
		Logs.i("info", "onNewIntent()");
	};
	
	public abstract void ShowFloatFrame();
	
	public abstract void CloseFloatFrame();
	
	public  void GoSnsShare(int thirdType,String shareTitle,String shareContent,String shareLocalImgPath, String shareNetUrl){
		Logs.i("info", "GoSnsShare, thirdType == " +
				thirdType+", shareTitle == "+shareTitle+", shareContent == " +
				shareContent+", shareLocalImgPath == " +shareLocalImgPath+
				", shareNetUrl == " +shareNetUrl);
	}
	
	public  void sendRoleInfo(int type, String serverid,
			String rolename, String roleid) {
		Logs.i("info", "sendRoleInfo, type == " +
				type+", serverid == "+serverid+", rolename == " +
				rolename+", roleid == " +roleid);
	}
	
	
	public void onActivityResultBrasariaPay(int requestCode, int resultCode, Intent data){
		Logs.i("info",
			"Base_Charging onActivityResultBrasariaPay requestCode =" +
			requestCode+",resultCode = " + resultCode + ",data = " + data);
	};
	
	/**
	 * Both Channel_Spreads overloads return null unless overridden, the same value the manager
	 * returns when no channel is loaded.
	 */
	public String Channel_Spreads(HashMap<String,Object>hashMap,Object... args){
		Logs.i("info", "Base_Charging Channel_Spreads data ="+args);
		return null;
	};
	
	public String Channel_Spreads(String...args ){
		Logs.i("info", "Base_Charging Channel_Spreads data ="+args);
		return null;
	};
	
	public void Channel_ReplaceOrder(){
		Logs.i("info", "Base_Charging do Channel_ReplaceOrder ");
	};
	
	/**
	 * True by default, matching what Brasaria_Channels_Manage returns with no channel loaded, so
	 * music stays on unless a channel turns it off.
	 */
	public boolean Channel_EnableMusic(){
		return true;
	};
}
