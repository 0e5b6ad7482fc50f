package stubserver;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.PlayBillingService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's Google Play Store app, as the host (Robolectric) gives it: its billing service is
 * bound by the Play action and package, and its purchase screen answers the last buy intent the app
 * started. The service answers unpaid until a test sets it paid.
 */
public class PlayStore
  {
    public static PlayBillingService play;

    public static void install()
      {
        Application app = RuntimeEnvironment.getApplication();
        play = new PlayBillingService(app);
        Intent bind = new Intent(PlayBillingService.ACTION_BIND).setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), play);
      }

    /** The purchase screen closes with Play's answer, handed to the activity that started it. */
    public static boolean answerPurchase(Activity activity)
      {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        if (request == null)
            return false;
        Intent data = new Intent();
        int resultCode = play.purchaseScreen(data);
        shadowOf(activity).callOnActivityResult(request.requestCode, resultCode, data);
        return true;
      }
  }
