/*
 * Holds a static map of device details keyed by p_info_ strings, plus helpers for the app version,
 * empty checks, Base64-then-URL encoding and pipe-delimited fields. setPhoneInfo fills the map
 * synchronously from Brasaria_ServiceCode_GetPhoneInfo. It then adds the advertising ID from a
 * background thread, so readers may see the map without that key for a while.
 */
package brasaria.android.servicecode.info;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.HashMap;

import brasaria.android.commons.codec.binary.Base64;
import brasaria.android.servicecode.entry.Brasaria_ServiceCode_Entry_Model;

public class Brasaria_ServiceCode_Info {

	/**
	 * Null until setPhoneInfo runs, and each call replaces it with a new map. The advertising-ID
	 * thread writes into it later.
	 */
	public static HashMap<String, String> mMapPhoneInfo;
	
	public static final String VER = "4.0.0";

	public static final String mPhoneInfoBaseSign = "p_info_";
	public static final String mPhoneInfo_MAC = mPhoneInfoBaseSign + "mac";
	public static final String mPhoneInfo_IMEI = mPhoneInfoBaseSign + "imei";
	public static final String mPhoneInfo_DeviceType = mPhoneInfoBaseSign + "devicetype";
	public static final String mPhoneInfo_PhoneModel = mPhoneInfoBaseSign + "model";
	public static final String mPhoneInfo_FirmwareOS = mPhoneInfoBaseSign + "os";
	public static final String mPhoneInfo_UdId = mPhoneInfoBaseSign + "udid";
	public static final String mPhoneInfo_NetState = mPhoneInfoBaseSign + "netstate";
	public static final String mPhoneInfo_ScreenSize = mPhoneInfoBaseSign + "screensize";
	public static final String mPhoneInfo_PhoneBrand = mPhoneInfoBaseSign + "brand";
	public static final String mPhoneInfo_SimType = mPhoneInfoBaseSign + "simtype";
	public static final String mPhoneInfo_UserAdvID = mPhoneInfoBaseSign + "UserAdvId";
	public static final String mPhoneInfo_AndroidVersion = mPhoneInfoBaseSign + "androidversion";
	public static final String mPhoneInfo_PhoneNumber = mPhoneInfoBaseSign + "number";
	
	
	
	/**
	 * Every value goes through getInstance, which keeps the Activity it was first given.
	 */
	public static void setPhoneInfo(){
		mMapPhoneInfo = new HashMap<String, String>();
		mMapPhoneInfo.put(Brasaria_ServiceCode_Info.mPhoneInfo_MAC,
				Brasaria_ServiceCode_GetPhoneInfo.getInstance(Brasaria_ServiceCode_Entry_Model.mActivity).getPhoneMAC());
		mMapPhoneInfo.put(Brasaria_ServiceCode_Info.mPhoneInfo_PhoneModel,
				Brasaria_ServiceCode_GetPhoneInfo.getInstance(Brasaria_ServiceCode_Entry_Model.mActivity).getPhoneModel());
		mMapPhoneInfo.put(Brasaria_ServiceCode_Info.mPhoneInfo_FirmwareOS,
				Brasaria_ServiceCode_GetPhoneInfo.getInstance(Brasaria_ServiceCode_Entry_Model.mActivity).getFirmwareOS());
		mMapPhoneInfo.put(Brasaria_ServiceCode_Info.mPhoneInfo_ScreenSize,
				Brasaria_ServiceCode_GetPhoneInfo.getInstance(Brasaria_ServiceCode_Entry_Model.mActivity).getScreenSize());
		mMapPhoneInfo.put(Brasaria_ServiceCode_Info.mPhoneInfo_UdId,
				Brasaria_ServiceCode_GetPhoneInfo.getInstance(Brasaria_ServiceCode_Entry_Model.mActivity).getDeviceUdid());
		mMapPhoneInfo.put(Brasaria_ServiceCode_Info.mPhoneInfo_PhoneBrand,
				Brasaria_ServiceCode_GetPhoneInfo.getInstance(Brasaria_ServiceCode_Entry_Model.mActivity).getPhoneBrand());
		mMapPhoneInfo.put(Brasaria_ServiceCode_Info.mPhoneInfo_SimType,
				Brasaria_ServiceCode_GetPhoneInfo.getInstance(Brasaria_ServiceCode_Entry_Model.mActivity).getSimType());
		mMapPhoneInfo.put(Brasaria_ServiceCode_Info.mPhoneInfo_IMEI,
				Brasaria_ServiceCode_GetPhoneInfo.getInstance(Brasaria_ServiceCode_Entry_Model.mActivity).getPhoneIMEI());
		mMapPhoneInfo.put(Brasaria_ServiceCode_Info.mPhoneInfo_PhoneNumber,
				Brasaria_ServiceCode_GetPhoneInfo.getInstance(Brasaria_ServiceCode_Entry_Model.mActivity).getPhoneNumber());
		// The advertising-ID lookup runs off the calling thread; if it throws, the key is simply
		// never added. The thread reads the static field at put time, so calling setPhoneInfo
		// again before it finishes makes it write into the newer map.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					 String advIdInfo = Brasaria_ServiceCode_AdvertisingId.getAdvertisingIdInfo(Brasaria_ServiceCode_Entry_Model.mActivity).getId();
					 mMapPhoneInfo.put(Brasaria_ServiceCode_Info.mPhoneInfo_UserAdvID, advIdInfo);
				} catch (Exception e) {
					e.printStackTrace();
				} 
				
			}
		}).start();
	}
	
	/**
	 * Returns "" only when the package lookup throws; otherwise pi.versionName is returned as it
	 * is.
	 */
	public static String getAppVersion(Context context){
		String versionName = "";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (Exception e) {
		}
		return versionName;
	}
	/**是否为空的判断*/
	public static boolean IsNull(String str) {
		return (str == null || "".equals(str)) ? true : false;
	}
	
	/**编码*/
	public static String base64encode(String str) {
		String encodedstr = null;
		try {
			if (str != null) {
				encodedstr = new String(Base64.encodeBase64(str.getBytes()));
				encodedstr = URLEncoder.encode(encodedstr, "UTF-8");
			}
		} catch (Exception e) {
			Brasaria_ServiceCode_Logs.i("info", str + " base64encode is err, e == " + e);
		}
		return encodedstr;
	}
	
	
	/**
	 * Builds one field of a pipe-delimited record: "abc" gives "abc|", and null or "" gives "-|".
	 */
	public static String getValue(String value1){
		String values = "-|";
		if (!TextUtils.isEmpty(value1)) {
			values = value1 + "|";
		}
		return values;
	}
}
