package com.solsatra.android2d.iap;

import com.solsatra.android2d.iap.utils.Device;

/**
 * The bridge to the game's account side: the values the game gives through IAPLib's setters, and
 * the CRM state (1 started, 2 feed ready) and its feed. No CRM URL or access token is given: the
 * CRM URL comes from IAPLib.GetCRMUrl().
 */
public class Links {

  static int crmStatus = 0;
  static String crmFeed = null;

  public static boolean IAP_CheckCRMStatus(int state) {
    return crmStatus >= state;
  }

  public static void IAP_StartCRMService(boolean offline) {
    crmStatus = crmFeed != null ? 2 : 1;
  }

  public static String IAP_GetCRMFeed() {
    return crmFeed;
  }

  public static String IAP_GetCRMUrl() {
    return "";
  }

  public static String IAP_GetUserCredential() {
    return IAPLib.getUserCredential();
  }

  public static String IAP_GetClientId() {
    return IAPLib.getClientID();
  }

  public static String IAP_GetDatacenter() {
    return IAPLib.getDatacenter();
  }

  public static String IAP_GetAccessToken() {
    return "";
  }

  public static String IAP_GetDeviceId() {
    return Device.getDeviceId();
  }

  public static String IAP_GetUserName() {
    return IAPLib.getUserName();
  }

  public static boolean IAP_FederationIsInitialized() {
    return IAPLib.getUserCredential() != null;
  }
}
