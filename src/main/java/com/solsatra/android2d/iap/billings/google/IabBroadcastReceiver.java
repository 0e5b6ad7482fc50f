/*
 * Relays every received broadcast to one listener callback and ignores the intent's content.
 */
package com.solsatra.android2d.iap.billings.google;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {
    private final OnBroadcastListener listener;

    public interface OnBroadcastListener {
        void onBroadcast();
    }

    public IabBroadcastReceiver(OnBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With a null listener, every broadcast does nothing.
        if (this.listener != null) {
            this.listener.onBroadcast();
        }
    }
}
