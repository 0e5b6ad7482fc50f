/*
 * Collects telephony, locale, storage and network details into static fields that every Device
 * instance shares. Both constructors run InitDeviceValues, which fills each cached operator,
 * country and id value only while it is null, replaces blank operator strings with a SIM-state
 * code, and recreates the shared DeviceSettings. resetDeviceInfo clears most of these caches so
 * that the next initialisation reads them again. IAPLib.Get_HDIDFV_Update decides which
 * identifiers are fetched: any non-zero value enables the HDIDFV lookup, while 2 suppresses the
 * IMEI and line-number lookups. createDeviceUID separately derives a persistent identifier through
 * a chain of fallbacks.
 */
package com.solsatra.android2d.iap.utils;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.solsatra.android2d.iap.IAPLib;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.UUID;

public class Device
{
    private static String language;
    private static String sdPath;
    /**
     * Maps three-letter ISO 639-2 codes to the two-letter codes getLanguage returns. The first
     * match wins, so "por" always yields "br", and row 0 ("en") is the fallback for any code not
     * in the table.
     */
    public static final String languageTable[][] =
    {
        {
            "eng", "en"
        }, {
            "fra", "fr"
        }, {
            "deu", "de"
        }, {
            "esl", "es"
        }, {
            "spa", "es"
        }, {
            "ita", "it"
        }, {
            "jpn", "jp"
        }, {
            "por", "br"
        }, {
            "por", "pt"
        }
    };

    public static String getDeviceId()
    {
        return getDeviceId("IMEI");
    }

    public static String getDeviceId(String deviceTag)
    {
        // The case-insensitive match lets "HDIDFV" from InitDeviceValues select the HDIDFV branch;
        // any other tag, including "IMEI", takes the IMEI branch.
        if (deviceTag.equalsIgnoreCase("hdidfv"))
            return com.solsatra.android.ANMP.GloftANCN.GLUtils.Device.getHDIDFV();
        else
            return com.solsatra.android.ANMP.GloftANCN.GLUtils.Device.getDeviceIMEI();
    }

    public static boolean IsWifiEnable()
    {
        // Stores the manager in the public static wifiManager as a side effect, so that field is
        // null until this method has run once.
        wifiManager = (WifiManager) SUtils.getContext().getSystemService("wifi");
        return wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
    }

    private static String hdidfv = null;
    private static String imei = null;
    private static String networkOperator = null;
    private static String networkOperatorName = null;
    private static String simOperator = null;
    private static String simOperatorName = null;
    private static String lineNumber = null;
    private static String networkCountryIso = null;
    private static String simCountryIso = null;
    private static boolean roaming;
    static String userAgent = null;
    static WebView webView = null;
    public static WifiManager wifiManager;
    static ConnectivityManager connectivityManager = null;
    /**
     * Recreated on every InitDeviceValues call, so constructing another Device drops any proxy
     * that an earlier constructor set.
     */
    private static DeviceSettings settings;

    public static void InitDeviceValues()
    {
        if (connectivityManager == null)
            connectivityManager = (ConnectivityManager) SUtils.getContext().getSystemService("connectivity");
        TelephonyManager telephonymanager = (TelephonyManager) SUtils.getContext().getSystemService("phone");
        // Used in place of any operator string that comes back blank. SIM states other than
        // absent, PIN or PUK, such as ready, keep "SIM_ERROR_UNKNOWN".
        String codeSim = "SIM_ERROR_UNKNOWN";
        switch (telephonymanager.getSimState())
        {
            case TelephonyManager.SIM_STATE_ABSENT:
                codeSim = "SIM_ABSENT";
                break;
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                codeSim = "SIM_PIN_REQUIRED";
                break;
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                codeSim = "SIM_PUK_REQUIRED";
                break;
        }
        // HDIDFV is fetched only when the flag is non-zero, and resetDeviceInfo does not clear it,
        // so the first value lasts for the whole process.
        if (hdidfv == null && IAPLib.Get_HDIDFV_Update() != 0)
            hdidfv = getDeviceId("HDIDFV");
        if (networkOperator == null)
            networkOperator = telephonymanager.getNetworkOperator();
        // Each value is read from telephony only while its cache is null, so repeated inits keep
        // the first readings until resetDeviceInfo runs.
        if (networkOperator.trim().length() == 0)
            networkOperator = codeSim;
        if (networkOperatorName == null)
            networkOperatorName = telephonymanager.getNetworkOperatorName();
        if (networkOperatorName.trim().length() == 0)
            networkOperatorName = codeSim;
        if (simOperator == null)
            simOperator = telephonymanager.getSimOperator();
        if (simOperator.trim().length() == 0)
            simOperator = codeSim;
        if (simOperatorName == null)
            simOperatorName = telephonymanager.getSimOperatorName();
        if (simOperatorName.trim().length() == 0)
            simOperatorName = codeSim;
        // Skipped when the flag is 2, which matches getLineNumber storing "00" instead of a real
        // number in that case.
        if (imei == null && IAPLib.Get_HDIDFV_Update() != 2)
            imei = getDeviceId("IMEI");
        // "00" is treated like null here, so a placeholder stored earlier is tried again on each
        // init.
        if (lineNumber == null || lineNumber.equals("00"))
            lineNumber = getLineNumber();
        if (networkCountryIso == null)
            networkCountryIso = telephonymanager.getNetworkCountryIso();
        if (simCountryIso == null)
            simCountryIso = telephonymanager.getSimCountryIso();
        // Unlike the cached strings, roaming is read again on every call.
        roaming = telephonymanager.isNetworkRoaming();
        Locale locale = Locale.getDefault();
        try
        {
            // getISO3Language throws MissingResourceException when the locale has no three-letter
            // code; the catch then falls back to the first table row.
            language = getLanguage(locale.getISO3Language());
        }
        catch (MissingResourceException e)
        {
            language = languageTable[0][1];
        }
        // The SD path and the user agent are set only in this branch; otherwise they keep their
        // previous values, which are null on a first run.
        if (!IAPLib.IsUseWPIAP()){
            sdPath = getSDPath();
            try
            {
                ((Activity) SUtils.getContext()).runOnUiThread(new UserAgentTask());
            }
            catch (Exception e)
            {
                userAgent = "GL_EMU_001";
            }
        }
        settings = new DeviceSettings();
    }

    /**
     * Repeats the SIM-state mapping so this method works even if InitDeviceValues never ran, and
     * it fills the shared simOperator cache as a side effect. A non-blank override wins; example:
     * an override of "  " trims to "" and the cached operator is returned.
     */
    public static String getSimOperatorOrOverride()
    {
        if (connectivityManager == null)
            connectivityManager = (ConnectivityManager) SUtils.getContext().getSystemService("connectivity");
        TelephonyManager telephonymanager = (TelephonyManager) SUtils.getContext().getSystemService("phone");
        String codeSim = "SIM_ERROR_UNKNOWN";
        switch (telephonymanager.getSimState())
        {
            case TelephonyManager.SIM_STATE_ABSENT:
                codeSim = "SIM_ABSENT";
                break;
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                codeSim = "SIM_PIN_REQUIRED";
                break;
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                codeSim = "SIM_PUK_REQUIRED";
                break;
        }
        if (simOperator == null)
            simOperator = telephonymanager.getSimOperator();
        if (simOperator.trim().length() == 0)
            simOperator = codeSim;

        return (IAPLib.simOperatorOverride == null || IAPLib.simOperatorOverride.trim().equals("")) ? simOperator : IAPLib.simOperatorOverride;
    }

    /**
     * hdidfv, roaming, language, sdPath, userAgent and settings are left untouched, so only the
     * telephony strings are refetched on the next InitDeviceValues.
     */
    public static void resetDeviceInfo()
    {
        imei = null;
        networkOperator = null;
        networkOperatorName = null;
        simOperator = null;
        simOperatorName = null;
        lineNumber = null;
        networkCountryIso = null;
        simCountryIso = null;
    }

    private static String getSDPath()
    {
        String path;
        // Any storage state other than removed, unmounted or bad removal counts as usable. The
        // mkdirs result is ignored, so the path is returned even if the folder could not be
        // created.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED) && !Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED) && !Environment.getExternalStorageState().equals(Environment.MEDIA_BAD_REMOVAL))
        {
            File folder = new File(Environment.getExternalStorageDirectory(), ".solsatra");
            folder.mkdirs();
            path = folder.getAbsolutePath();
        }
        else
        {
            // Falls back to the app's internal files directory when external storage is
            // unavailable.
            path = SUtils.getContext().getFilesDir().getAbsolutePath();
        }
        return path;
    }

    private static String getLanguage(String language)
    {
        for (int i = 0; i < languageTable.length; i++)
            if (language.compareToIgnoreCase(languageTable[i][0]) == 0)
                return languageTable[i][1];

        return languageTable[0][1];
    }

    public String getImei()
    {
        // Unlike InitDeviceValues, this lazy fetch ignores the Get_HDIDFV_Update flag, so it can
        // fill imei even when the flag is 2.
        if (imei == null)
            imei = getDeviceId();
        return imei;
    }

    public String getHdidfv()
    {
        return hdidfv;
    }

    public static String getUserAgent()
    {
        return userAgent;
    }

    /**
     * In airplane mode the operator getters return the same placeholder used for an unknown SIM
     * state, without touching the cache.
     */
    public String getNetworkOperator()
    {
        return SUtils.isAirplaneModeOn() ? "SIM_ERROR_UNKNOWN" : networkOperator;
    }

    public String getNetworkOperatorName()
    {
        return SUtils.isAirplaneModeOn() ? "SIM_ERROR_UNKNOWN" : networkOperatorName;
    }

    public String getSimOperator()
    {
        return SUtils.isAirplaneModeOn() ? "SIM_ERROR_UNKNOWN" : simOperator;
    }

    public String getSimOperatorName()
    {
        return SUtils.isAirplaneModeOn() ? "SIM_ERROR_UNKNOWN" : simOperatorName;
    }

    /**
     * When the flag is 2 this stores "00", which every check treats as unset, so the lookup is
     * attempted again after the flag changes. A real number, once cached, is returned without
     * another fetch.
     */
    public static String getLineNumber()
    {
        String lineNum = null;
        if (lineNumber == null || lineNumber.equals("00"))
        {
            if (IAPLib.Get_HDIDFV_Update() != 2)
            {
                if (lineNumber == null || lineNumber.equals("00"))
                    lineNumber = com.solsatra.android.ANMP.GloftANCN.GLUtils.Device.getLineNumber();
            }
            else
                lineNumber = "00";
            lineNum = lineNumber;
        }
        else
        {
            lineNum = lineNumber;
        }
        return lineNum;

    }

    public String getNetworkCountryIso()
    {
        // Country codes are masked with an empty string rather than the SIM placeholder used by
        // the operator getters.
        return SUtils.isAirplaneModeOn() ? "" : networkCountryIso;
    }

    public String getSimCountryIso()
    {
        return SUtils.isAirplaneModeOn() ? "" : simCountryIso;
    }

    public String getModel()
    {
        return Build.MODEL;
    }

    public String getDevice()
    {
        return Build.DEVICE;
    }

    public boolean isNetworkRoaming()
    {
        return roaming;
    }

    public DeviceSettings getSettings()
    {
        return settings;
    }

    // Falls back from the telephony device id to the build serial, the system serial,
    // the Android id and finally a random id stored on storage.
    public static synchronized String createDeviceUID()
    {
        String uid;
        uid = null;
        // Without a context the method returns null; the fallback chain runs only when the
        // telephony device id is null.
        if (SUtils.getContext() != null)
        {
            uid = ((TelephonyManager) SUtils.getContext().getSystemService("phone")).getDeviceId();
            if (uid == null)
            {
                // Build.SERIAL is read only above Froyo, and through reflection; any reflection
                // failure leaves uid null and moves on to the system property.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
                {
                    try
                    {
                        Class clazz = Class.forName("android.os.Build");
                        Field f = clazz.getDeclaredField("SERIAL");
                        uid = (String) f.get(null);
                    }
                    catch (Exception e)
                    {
                    }

                    // "unknown" counts as no serial, as does an empty value in the system-property
                    // check below.
                    if (uid != null && !"unknown".equals(uid))
                    {
                        return uid;
                    }
                }
                try
                {
                    Class clazz = Class.forName("android.os.SystemProperties");
                    Method mtd = clazz.getMethod("get", new Class[]
                    {
                        java.lang.String.class
                    });
                    uid = (String) mtd.invoke(clazz, new Object[]
                    {
                        "ro.serialno"
                    });
                    if (uid != null && uid.length() > 0 && !"unknown".equals(uid))
                    {
                        return uid;
                    }
                }
                catch (Exception e)
                {
                }
                // If no Android id is available, a random id is kept in a file so that the same
                // value comes back on later calls.
                uid = Settings.Secure.getString(SUtils.getContext().getContentResolver(), "android_id");
                if (uid == null || uid.length() <= 0)
                {
                    // The folder comes from the "SDFolder" preference, with sdPath from
                    // InitDeviceValues as the default.
                    String dataPath = SUtils.getPreferenceString("SDFolder", sdPath) + "/.nomedia";
                    uid = SUtils.ReadFile(dataPath);
                    if (uid == null || uid.length() == 0)
                    {
                        // A 36-character UUID with its four hyphens removed leaves 32 hex
                        // characters. The file is then marked read-only, and a failure to do so is
                        // ignored.
                        uid = UUID.randomUUID().toString().replaceAll("-", "");
                        SUtils.WriteFile(dataPath, uid);
                        try
                        {
                            File file = new File(dataPath);
                            if (file.exists())
                                file.setReadOnly();
                        }
                        catch (Exception e)
                        {

                        }
                    }
                }
            }
        }
        return uid;
    }

    /**
     * Reports false on any exception, such as a missing context, and when no active network
     * exists.
     */
    public static boolean hasConnectivity()
    {
        boolean hasConnectivity;
        try
        {
            ConnectivityManager manager = (ConnectivityManager) SUtils.getContext().getSystemService("connectivity");
            if (manager == null)
            {
                hasConnectivity = false;
            }
            else
            {
                NetworkInfo netinfo = manager.getActiveNetworkInfo();
                if (netinfo == null)
                {
                    hasConnectivity = false;
                }
                else
                {
                    hasConnectivity = netinfo.isConnected();
                }
            }
        }
        catch (Exception ex)
        {
            hasConnectivity = false;
        }
        return hasConnectivity;
    }

    private final String platformCode = "4";
    private final String versionTag = "V007";
    private final String unlockState = "UNLOCK";
    public final String modeFlag = "1";
    private String tag = "";

    public Device()
    {
        InitDeviceValues();
    }

    /**
     * The proxy is applied only when both host and port are non-empty. A non-numeric port makes
     * parseInt throw NumberFormatException after the device values have already been initialised,
     * and because settings is static the proxy applies to every instance.
     */
    public Device(String proxyHost, String proxyPort)
    {
        InitDeviceValues();
        if (proxyHost != null && !proxyHost.equals("") && proxyPort != null && !proxyPort.equals(""))
        {
            settings.setEnabled(true);
            settings.setProxyHost(proxyHost);
            settings.setProxyPort(Integer.parseInt(proxyPort));
        }
    }

}
