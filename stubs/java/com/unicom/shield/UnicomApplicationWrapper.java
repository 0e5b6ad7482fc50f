package com.unicom.shield;

import android.app.Application;

/**
 * Stand-in for China Unicom's application wrapper (its pay SDK's Application); a plain Application.
 */
public class UnicomApplicationWrapper extends Application {
}
