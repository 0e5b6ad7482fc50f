/*
 * Declarations only: each native method is bound to code in a loaded native library, and calling
 * one before that library is loaded throws UnsatisfiedLinkError.
 */
package com.solsatra.android2d.iap;

/**
 * Calls from the IAP library into the game (the engine's native side, libgame).
 */
public class IAP_CallBack {

  public static native void IAP_OnReLoadFeedCallback();

  public static native void IAP_OnPurchaseRequestSentCallback();

  public static native void IAP_OnLimitRequestCallback(String code);

  public static native void IAP_GetListItemsRestoreCB(String[] itemTypes);

  public static native void IAP_OnPurchaseRequestCancelCallback();
}
