package com.solsatra.android2d.iap;

import com.solsatra.android2d.iap.utils.Device;

/**
 * The bridge to the game's account side: the values the game gives through IAPLib's setters, and
 * the CRM state (1 started, 2 feed ready). IAP_GetCRMFeed, IAP_GetCRMUrl and IAP_GetAccessToken are
 * a stand-in for the game's CRM service, which this game does not run: no feed becomes ready and
 * they give no feed, URL or token (the CRM URL comes from IAPLib.GetCRMUrl()).
 */
public class Links {

  static int crmStatus = 0;

  public static boolean IAP_CheckCRMStatus(int state) {
    return crmStatus >= state;
  }

  public static void IAP_StartCRMService(boolean offline) {
    crmStatus = 1;
  }

  public static String IAP_GetCRMFeed() {
    return null;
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
