/*
 * Raises the given container above its siblings in its parent's drawing order.
 */
package com.solsatra.android.ANMP.GloftANCN.GLUtils;

import android.widget.RelativeLayout;

/**
 * Puts a layer (the pop-up container) on top of the game's view in its parent.
 */
public class TopLayer
  {
    public static void Present(RelativeLayout container)
      {
        container.bringToFront();
      }
  }
