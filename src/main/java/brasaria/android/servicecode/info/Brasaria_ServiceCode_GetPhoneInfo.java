/*
 * Gathers device identifiers and properties (IMEI, MAC, phone number, SIM operator, a UDID, screen
 * size and build fields) as strings. Each getter returns "" or another default instead of throwing
 * when a permission is missing or a call fails. One cached instance, handed out by getInstance,
 * shares a single Activity and TelephonyManager. getDeviceUdid falls back from the Android ID to
 * the device ID, then to a random UUID kept in a file on external storage, then to the build
 * serial. getPhoneMAC falls back from WifiManager to reading network interface files.
 */
package brasaria.android.servicecode.info;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.UUID;

import brasaria.tools.android.phoneinfo.DK_GetPhoneInfo;

public class Brasaria_ServiceCode_GetPhoneInfo {
	
	private static final String RandomUUIDFileName = "UUIDFile";
	
	private static final String SD_Path = "/DCIM/data/o_our/";
	
	/**
	 * Static cache filled on the first getInstance call; the Activity passed on later calls is
	 * ignored.
	 */
	private static Brasaria_ServiceCode_GetPhoneInfo mDK_GetPhoneInfo;
	
	private Activity mActivity;
	
	private TelephonyManager mTelephonyManager;
	
	public Brasaria_ServiceCode_GetPhoneInfo(Activity activity) {
		mActivity = activity;
		this.mTelephonyManager = (TelephonyManager) mActivity
				.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	public static Brasaria_ServiceCode_GetPhoneInfo getInstance(Activity activity){
		if(mDK_GetPhoneInfo == null){
			// Not synchronized, so two threads making the first call at once can each build an
			// instance.
			mDK_GetPhoneInfo = new DK_GetPhoneInfo(activity);
		}
		return mDK_GetPhoneInfo;
	}
	
	/**
	 * Without READ_PHONE_STATE this returns "" and never touches TelephonyManager. A thrown
	 * exception also yields "", but a null from getDeviceId is passed through unchanged.
	 */
	public String getPhoneIMEI() {
		String phoneIMEI = "";
		if (!checkREAD_PHONEPermission()){
			return phoneIMEI;
		}
		try {
			phoneIMEI = this.mTelephonyManager.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
			phoneIMEI = "";
		}
		return phoneIMEI;
	}
	
	/**
     * 检测READ_PHONE_STATE权限
     */
    private boolean checkREAD_PHONEPermission() {
        // getAndroidVersion is SDK_INT turned into a string, so the parse always succeeds. Below M
        // the permission is treated as granted.
        if (Integer.parseInt(getAndroidVersion()) < Build.VERSION_CODES.M) {
            return true;
        }
        return mActivity.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * 检测WRITE_EXTERNAL_STORAGE权限
     */
    private boolean check_WRITE_EXTERNAL_STORAGE_Permission() {
        if (Integer.parseInt(getAndroidVersion()) < Build.VERSION_CODES.M){
            return true;
        }
         
        return mActivity.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
	
	 /**
     * 使用WifiManager获取MAC地址
     */
    public String getPhoneMAC() {
        String mac = "";
        try {
            WifiManager wifi = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            mac = info.getMacAddress();
            Log.i("msg", "info.getMacAddress(), mac == " + mac);
            // A candidate is accepted only if it is 17 characters long and is neither
            // 00:00:00:00:00:00 nor 02:00:00:00:00:00. Otherwise getMacAddress is tried under the
            // same test, and "" is returned if both fail or anything throws.
            if (mac != null && mac.length() == 17) {
                if (!"00:00:00:00:00:00".equals(mac) && !"02:00:00:00:00:00".equals(mac)) {
                    return mac;
                }
            }
            mac = getMacAddress();
            if (mac != null && mac.length() == 17) {
                if (!"00:00:00:00:00:00".equals(mac) && !"02:00:00:00:00:00".equals(mac)) {
                    return mac;
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return "";
    }

	
	public String getPhoneNumber(){
		String phoneNumber = "";
		if (!checkREAD_PHONEPermission()){
			return phoneNumber;
		}
		
		try {
			phoneNumber = this.mTelephonyManager.getLine1Number();
		} catch (Exception e) {
			phoneNumber = null;
			e.printStackTrace();
		}
		// A null from getLine1Number, an exception, or the literal "0" all become "", so callers
		// never receive null.
		if (phoneNumber == null || "0".equals(phoneNumber)) {
			phoneNumber = "";
		}
		return phoneNumber;
	}
	
	public String getPhoneIMSI() {
		// Always "", whatever the SIM state.
		return "";
	}
	
	public String getPhoneBrand() {
		return Build.BRAND;
	}
	
    public String getPhoneModel() {
        return Build.MODEL;
    }
	
	public String getAndroidVersion() {
		return String.valueOf(Build.VERSION.SDK_INT);
	}
	
	 public String getFirmwareOS() {
	        return Build.VERSION.RELEASE;
	    }
	 
	 @SuppressLint("NewApi")
	private String getSERIAL() {
		// An exception leaves "", and getDeviceUdid then hashes that empty string.
		String serialStr = "";
		try {
			serialStr = Build.SERIAL;
		} catch (Exception e) {
			Log.e("msg", "getSERIAL is error, e == " + e);
		}
		return serialStr;
	}
	
	public String getSimType() {
		// "0" survives only if getSimOperator throws; otherwise whatever it returns replaces the
		// default.
		String simType = "0";
		try {
			simType = this.mTelephonyManager.getSimOperator();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return simType;
	}
	
	public String getDeviceUdid() {
        String androidId = "";
        String udid = "";
        try {
            androidId = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
            // nameUUIDFromBytes gives a name-based (MD5) UUID, so the same ID always yields the
            // same udid. One specific fixed ID value is treated as unusable and sends control to
            // the fallbacks. A null Android ID throws inside the try, and the method returns "".
            if (!"9774d56d682e549c".equals(androidId)) {
                udid = UUID.nameUUIDFromBytes(androidId.getBytes("UTF-8")).toString();
            } else {
                String deviceId = null;
                if (checkREAD_PHONEPermission()){
                    TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
                    deviceId = tm.getDeviceId();
                }
                if (deviceId != null) {
                    udid = UUID.nameUUIDFromBytes(deviceId.getBytes("UTF-8")).toString();
                } else {
                    // The device ID is used only when the permission is granted and the value is
                    // non-null. The serial hash below is reached only when getRandomUUID returns
                    // "", that is, when storage permission is missing or the file could not be
                    // written.
                    udid = getRandomUUID();
                }
                if (udid == null || "".equals(udid)) {
                    udid = UUID.nameUUIDFromBytes(getSERIAL().getBytes("UTF-8")).toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("msg", "getDeviceUdid is error, e == " + e);
        }
        return udid;
    }
	
	/**
	 * Reads the stored UUID first, so the value stays the same across calls and instances. A new
	 * one is generated and written only when the file is missing or empty. If writing fails, "" is
	 * returned rather than a UUID that would differ next time.
	 */
	private String getRandomUUID() {
        String randomUUID = "";
        if (!check_WRITE_EXTERNAL_STORAGE_Permission()){
            return randomUUID;
        }
        
        byte[] bs = GetDataFromSD(RandomUUIDFileName);
        if (bs != null) {
            randomUUID = new String(bs);
        } else {
            UUID uuid = UUID.randomUUID();
            randomUUID = uuid.toString();
            boolean b = SaveDataToSD(randomUUID.getBytes(), RandomUUIDFileName);
            if (!b) {
                randomUUID = "";
            }
        }
        return randomUUID;
    }
	
	/**
	 * Writes to <external storage>/DCIM/data/o_our/<fName> and overwrites any existing content.
	 * The results of mkdirs and createNewFile are not checked, so a failure there shows up as an
	 * exception from FileOutputStream and returns false.
	 */
	private boolean SaveDataToSD(byte[] bs, String fName) {
        String sdCardPath = GetSDCardPath();
        if (sdCardPath != null) {
            try {
                String path = sdCardPath + SD_Path;
                File dir = new File(path);
                File file = new File(path + fName);
                if (!dir.exists()) {
                    Log.i("msg", "create " + "DataFilePath");
                    dir.mkdirs();
                }
                if (!file.exists()) {
                    Log.i("msg", "create " + "DataFilePath/" + fName);
                    file.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    fos.write(bs);
                } finally {
                    fos.close();
                }
                return true;
            } catch (Exception e) {
                Log.i("msg", "SaveDataToSD is err,e == " + e);
            }
        }
        return false;
    }

    /**
     * Reads the whole file one byte at a time. A missing file throws, is logged, and gives null.
     * An empty file also gives null, which makes getRandomUUID generate a new value.
     */
    private byte[] GetDataFromSD(String fName) {
        byte[] byteData = null;
        String sdCardPath = GetSDCardPath();
        if (sdCardPath != null) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                String path = sdCardPath + SD_Path;
                File file = new File(path + fName);
                FileInputStream fis = new FileInputStream(file);
                while (true) {
                    int i = fis.read();
                    if (i == -1) {
                        break;
                    }
                    bos.write(i);
                }
                if (bos.size() > 0) {
                    byteData = bos.toByteArray();
                }
                bos.close();
                fis.close();
            } catch (Exception e) {
                Log.i("msg", "GetDataFromSD is err,e == " + e);
            }
        }
        return byteData;
    }
    
    // 获取SD卡路径
    private String GetSDCardPath() {
        // Stays null unless the storage state is MEDIA_MOUNTED, and both file helpers treat null
        // as failure.
        String sdCardPath = null;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File sdcarDir = Environment.getExternalStorageDirectory();
            sdCardPath = sdcarDir.toString();
        }
        return sdCardPath;
    }
	
	public String getScreenSize() {
        DisplayMetrics metric = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels; // 屏幕宽度（像素）
        int height = metric.heightPixels; // 屏幕高度（像素）
        // Formats the pixel size as width*height, for example 1080*1920.
        String phoneScreenSize = new StringBuilder(String.valueOf(width)).append("*").append(height).toString();
        return phoneScreenSize;
    }
	
	@SuppressLint("DefaultLocale")
	private String getMacAddress() {
        String mac = null;

        try {
            String Mac = "";
            Process pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);

            // Exits after the first non-null line or at the end of the stream, so at most one line
            // is read.
            for (; null != Mac;) {
                Mac = input.readLine();
                if (null != Mac) {
                    mac = Mac.trim();
                    Log.i("msg", "getMacAddress from wlan0, mac == " + mac);
                    break;
                }
            }
            input.close();
            pp.destroy();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("msg", "getMacAddress from wlan0, Exception ex == " + e);
        }
        if (mac == null || "".equals(mac) || "00:00:00:00:00:00".equals(mac) || "02:00:00:00:00:00".equals(mac)) {
            try {
				mac = loadFileAsString("/sys/class/net/eth0/address").toUpperCase().substring(0, 17);
				 Log.i("msg", "getMacAddress from eth0, mac == " + mac);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("msg", "getMacAddress from eth0, Exception ex == " + e);
			}
           
            
        }
        return mac;
    }
	
	private String loadFileAsString(String filePath) throws IOException{
		// Reads in 1024-char chunks and keeps line breaks, so the caller's substring(0, 17) is
		// what removes a trailing newline after the address.
		StringBuffer fileData = new StringBuffer(1000);
		BufferedReader reader = new BufferedReader(new FileReader(filePath));
		char[] buf = new char[1024];
		int numRead=0;
		while((numRead=reader.read(buf)) != -1){
			String readData = String.valueOf(buf, 0, numRead);
			fileData.append(readData);
		}
		reader.close();
		return fileData.toString();
	}
}
