/*
 * Checks, against the app launched by StartApp, how IAPLib applies purchase limits set through
 * LimitPaths, fills the restore list, builds the customer URL and shows its dialogs. Each test
 * starts from a fresh launch with no limit set. Each test ends by clearing the limit and the SIM
 * operator override, so no test sees another's state. Purchase and feed steps run on IAPLib's
 * workers, so those tests wait with waitFor and read the game's callbacks through gameHeard.
 * Dialog steps instead idle the main looper, so dialog work the calls posted runs before the
 * checks.
 */
package com.solsatra.android2d.iap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;

import com.solsatra.android.ANMP.GloftANCN.R;
import com.solsatra.android2d.iap.utils.Device;
import com.solsatra.android2d.iap.utils.RMS;
import com.solsatra.android2d.iap.utils.SUtils;
import com.solsatra.android2d.iap.utils.XXTEA;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.LimitPaths;
import stubserver.StartApp;

import static com.solsatra.android2d.iap.IapRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Limits, restore list, customer URL and IAPLib's dialogs, in the app as started. */
@RunWith(RobolectricTestRunner.class)
public class IAPLimitsTest
  {
    Activity main;

    @Before
    public void start() throws Exception
      {
        main = StartApp.launch();
        // Cleared after the launch as well as in clear(), so a limit left by a test that stopped
        // early cannot refuse this test's first purchase.
        LimitPaths.clear();
      }

    @After
    public void clear()
      {
        LimitPaths.clear();
        // Undoes the operator that fakeSimOperatorOverridesTheOperator enters through the dialog,
        // which Device.getSimOperatorOrOverride would otherwise keep reporting in later tests.
        IAPLib.simOperatorOverride = null;
      }

    @Test
    public void purchaseGoesOnUnderTheLimitAndEndsOverIt() throws Exception
      {
        loadFeed();
        // With these values the test expects the first purchase below to pass and the second to be
        // refused, with 403 as the code the game's limit callback carries.
        LimitPaths.setLimit(403, 1, 60);
        IAPLib.setError(0);
        // The VBGamer coin item: past the limit check its billing starts (and, having no
        // purchase service of its own for SendRequest, ends 3).
        IAPLib.SendRequest(1, "coin");
        waitFor(() -> IAPLib.getResult() == 3);
        assertEquals(0, IAPLib.getError());
        // Update hands result 3 to the game and clears it (GoogleBillingTest shows a second Update
        // giving 0), so the next wait sees the second request's own 3 rather than this one.
        IAPLib.Update();

        IAPLib.SendRequest(1, "coin");
        waitFor(() -> IAPLib.getResult() == 3);
        // -1000 is the error the limit refusal leaves, unlike the 0 of the first purchase, which
        // got past the check.
        assertEquals(-1000, IAPLib.getError());
        assertTrue(gameHeard("IAP_OnLimitRequestCallback(403)"));
        assertTrue(IAPLib.GetLimitationMessage().startsWith("Purchase limit reached"));
      }

    @Test
    public void checkLimitReportsTheLimitOnlyWhenOver() throws Exception
      {
        IAPLib.GetLimitsValidation();
        // With no limit there is no callback to wait for, so the test can only give the workers a
        // fixed half second before checking that none came.
        Thread.sleep(500);
        assertFalse(gameHeard("IAP_OnLimitRequestCallback"));

        LimitPaths.setLimit(429, 0, 60);
        IAPLib.GetLimitsValidation();
        // gameHeard matches by contains, so a callback with any code ends the wait.
        waitFor(() -> gameHeard("IAP_OnLimitRequestCallback"));
        assertTrue(IAPLib.GetLimitationMessage().startsWith("Purchase limit reached"));
        // The library gives the seconds as a string; with the 60 passed to setLimit they must fall
        // between 1 and 60.
        int seconds = Integer.parseInt(IAPLib.GetLimitationSecondsBeforeNextTransaction());
        assertTrue(seconds > 0 && seconds <= 60);
      }

    @Test
    public void limitationInformingShowsOnce()
      {
        IAPLib.showIAPLimitationInforming("Game", "Gold", "Gems");
        // A second call with the same texts must not add a second dialog.
        IAPLib.showIAPLimitationInforming("Game", "Gold", "Gems");
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        String text = shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The message must carry the given game name, with no placeholder text left in it.
        assertFalse(text.contains("NameOfTheGame"));
        assertTrue(text.contains("Game"));
      }

    @Test
    public void managedItemsFillTheRestoreList() throws Exception
      {
        loadFeed();
        // Marks OWNED_SKU as owned, so the restore call below finds it among the player's items.
        LimitPaths.own(OWNED_SKU);
        IAPLib.GetListItemsRestore();
        waitFor(() -> gameHeard("IAP_GetListItemsRestoreCB"));
        // restoreItems holds item types, so the sku is turned into its feed item's type before the
        // check.
        assertTrue(IAPLib.restoreItems.contains(IAPLib.getShopProfile().getItemBySku(OWNED_SKU).getItemType()));
      }

    static final String OWNED_SKU = "vbgamer_coins";

    @Test
    public void customerUrlCarriesTheEncryptedMoneyAndCurrency() throws Exception
      {
        RMS.saveMoneySpentAndProfileID("15.0", "");
        RMS.saveLastCurrency("USD");
        // The money and currency travel as parameters named by resources, each XXTEA-encrypted
        // with the key from GetIAPKey and written in hex, which the asserts below undo.
        String url = IAPLib.getCustomerURL("http://localhost/cs?x=1");
        String key = IAPLib.GetIAPKey(SUtils.getStringRS(R.string.k_kcc));
        String money = after(url, SUtils.getStringRS(R.string.k_kCCTotalMoneyParamName));
        String currency = after(url, SUtils.getStringRS(R.string.k_kCCCurrencyParamName));
        // trim drops any characters at or below a space that the decrypted bytes carry around the
        // text before the comparison.
        assertEquals("15.0", new String(XXTEA.XXTEA_Decrypt(XXTEA.GetBytesFromHex(money), key)).trim());
        assertEquals("USD", new String(XXTEA.XXTEA_Decrypt(XXTEA.GetBytesFromHex(currency), key)).trim());
      }

    /**
     * Returns one query parameter's value: start is the index just past the '&' and the name. The
     * value runs to the next '&', or to the end of the URL when none follows, as for the last
     * parameter.
     */
    static String after(String url, String name)
      {
        int start = url.indexOf("&" + name) + name.length() + 1;
        int end = url.indexOf('&', start);
        return url.substring(start, end < 0 ? url.length() : end);
      }

    @Test
    public void fakeSimOperatorOverridesTheOperator()
      {
        IAPLib.showInputSimOperatorDialog();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("46099");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("46099", Device.getSimOperatorOrOverride());
      }

    @Test
    public void termsDialogClosesOnOkAndBack()
      {
        // Set true first, so finding it false afterwards shows that closing the dialog cleared it.
        IAPLib.termsDialogShowing = true;
        IAPLib.showTermAndConditionDialog("Terms", "Line|one\\nLine two", "OK|");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertFalse(IAPLib.termsDialogShowing);

        IAPLib.termsDialogShowing = true;
        IAPLib.showTermAndConditionDialog("Terms", "Text", "OK");
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Back is sent straight to the dialog, which must close without idling the looper, unlike
        // the OK path.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
        assertFalse(IAPLib.termsDialogShowing);
      }
  }
