package com.solsatra.android2d.iap;

/**
 * Shows the confirmation RedeemConfirmationTask built (IAPLib.dialog, as ShowPurchaseConfirmation).
 */
class ShowRedeemConfirmation extends ShowPurchaseConfirmation {
}
