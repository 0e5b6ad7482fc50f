package com.solsatra.android2d.iap.wrapper;

/**
 * The game's IAP configuration, read by IAPLib.Init(): no CRM, no encryption.
 */
public class Config {
  public static boolean OEM_SUPPORT = false;
  public static String GAME_CODE = "GANC";
  public static boolean DISABLE_SMS_PROFILES = false;
  public static boolean DISABLE_HTTP_PROFILES = false;
  public static int SAMSUNG_DEV_FLAG = 0;
  public static boolean ENABLE_LIMITATION = true;
  public static String BILLING_TYPE = "googleplay";
  public static boolean SMS_ENABLED = false;
  public static boolean CREDIT_CARD_UNAVAILABLE = true;
  public static boolean WAP_BILLING_ENABLED = false;
  public static boolean ENABLE_DEBUG = false;
  public static int UPDATE_HDIDFV = 2;
  public static boolean ENABLE_ENCRYPTION = false;
  public static boolean ENABLE_CC_PAYMENT = false;
  public static boolean ENABLE_SHENZHOUFU = false;
  public static boolean ENABLE_AUTO_REFRESH = false;
  public static boolean ENABLE_BACKGROUND_SYNC = false;
  public static boolean ENABLE_CRM = false;
}
