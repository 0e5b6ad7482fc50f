/*
 * Reads three device identifiers through the game activity's context. Any exception, such as a
 * missing permission, becomes an empty string, while a null from the system is passed on as null.
 */
package com.solsatra.android.ANMP.GloftANCN.GLUtils;

import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * The device identifiers the game gives the IAP library; an empty value where the system refuses.
 */
public class Device
  {
    public static String getHDIDFV()
      {
        try
          {
            // MainActivity must have been created first; before that the context is null, the call
            // throws, and "" is returned.
            return Settings.Secure.getString(SUtils.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
          }
        catch (Exception e)
          {
            return "";
          }
      }

    public static String getDeviceIMEI()
      {
        try
          {
            return ((TelephonyManager) SUtils.getApplicationContext().getSystemService(android.content.Context.TELEPHONY_SERVICE)).getDeviceId();
          }
        catch (Exception e)
          {
            return "";
          }
      }

    public static String getLineNumber()
      {
        try
          {
            // The system may return null or "" when the SIM does not store its number.
            return ((TelephonyManager) SUtils.getApplicationContext().getSystemService(android.content.Context.TELEPHONY_SERVICE)).getLine1Number();
          }
        catch (Exception e)
          {
            return "";
          }
      }
  }
