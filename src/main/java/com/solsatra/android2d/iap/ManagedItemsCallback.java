/*
 * Turns the server's answer into restore entries. On success (a5 == 1), each sku in the a4 array
 * goes to IAPLib.addRestoreItem, and then the game is told the list is done.
 */
package com.solsatra.android2d.iap;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;

import com.solsatra.android2d.iap.utils.ResponseCallback;

// The managed-items server answers a JSON array of the skus the user owns.
class ManagedItemsCallback extends ResponseCallback {

  ManagedItemsCallback() {
  }

  @Override
  public void onResult(Bundle bundle) {
    if (bundle.getInt("a5") == 1) {
      try {
        // A body that fails to parse stops at the catch; skus already added stay in the list.
        JSONArray skus = new JSONArray(bundle.getString("a4"));
        for (int i = 0; i < skus.length(); i++) {
          IAPLib.addRestoreItem(skus.getString(i));
        }
      } catch (JSONException e) {
      }
    }
    // Runs on every answer, failed or malformed, so every restore request reaches its end
    // callback.
    IAPLib.GetListItemsRestoreCB();
  }
}
