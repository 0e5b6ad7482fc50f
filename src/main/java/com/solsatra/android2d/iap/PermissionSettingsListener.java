/*
 * Ends the purchase just as PermissionContinueListener does, then opens this app's details page in
 * system settings, where the permission can be granted.
 */
package com.solsatra.android2d.iap;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.solsatra.android2d.iap.utils.SUtils;

class PermissionSettingsListener extends PermissionContinueListener {

  PermissionSettingsListener() {
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // The purchase is ended first, so the result and error are already set even if opening
    // settings throws.
    super.onClick(dialog, which);
    SUtils.getContext().startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", SUtils.getContext().getPackageName(), null)));
  }
}
