/*
 * Handles answers exactly as LimitsValidationCallback does, under its own type.
 */
package com.solsatra.android2d.iap;

class WPLimitationCallback extends LimitsValidationCallback {

  WPLimitationCallback() {
  }
}
