/*
 * Checks in one pass that the Robolectric application is Brasaria_Channels_Application and that
 * StartApp.launch ends on MainActivity, the same instance MainActivity.getActivityContext hands
 * out, with its window up.
 */
package com.solsatra.android.ANMP.GloftANCN;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import brasaria.android.channels.Info.Brasaria_Channels_Application;
import stubserver.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
  {
    /** The Application, the launcher, China Mobile's splash, then MainActivity. */
    @Test
    public void launcherEndsWithMainActivityOnScreen() throws Exception
      {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Brasaria_Channels_Application);
        Activity activity = StartApp.launch();
        assertTrue(activity instanceof MainActivity);
        assertEquals(activity, MainActivity.getActivityContext());
        // isShown is true only when the decor view and all its ancestors are visible and it is
        // attached, so it shows the window is really on screen.
        assertTrue(activity.getWindow().getDecorView().isShown());
      }
  }
