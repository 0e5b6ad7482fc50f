/*
 * Shows the same alert as LimitationInformingTask under its own type, with modelText as its text.
 */
package com.solsatra.android2d.iap;

class LimitationWarningTask extends LimitationInformingTask {

  LimitationWarningTask(String modelText) {
    super(modelText);
  }
}
