/*
 * Runs the payment SDK as MainActivity sets it up, choosing the billing path from the SIM operator
 * and state and reporting results to the game through log lines tagged "game". The billing classes
 * answer from static fields the tests set, and SdkPaths holds paid orders and records order
 * queries and info logs; unpaid resets both after every test. Payments finish asynchronously, so
 * tests poll with waitFor, which idles the main looper while it waits.
 */
package com.solsatra.android.ANMP.GloftANCN;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import brasaria.android.callback.Brasaria_PaymentCallBack;
import brasaria.android.channels.m4c.Brasaria_4C_3rd;
import brasaria.android.pay.Brasaria_Entry;
import cn.cmgame.billing.api.GameInterface;
import cn.egame.terminal.paysdk.EgamePay;
import com.unicom.dcLoader.Utils;
import stubserver.SdkPaths;
import stubserver.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK as MainActivity sets it up, with the carrier and billing stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SdkTest
  {
    @After
    public void unpaid()
      {
        // Failure is the default answer; tests that set success or cancel rely on this to keep it
        // from leaking into the next test.
        GameInterface.answer = GameInterface.BILLING_RESULT_FAILED;
        Utils.answer = Utils.FAIL;
        EgamePay.answer = EgamePay.FAIL;
        Brasaria_4C_3rd.paid = false;
        SdkPaths.paidOrders.clear();
      }

    static Activity launch(String operator, int simState) throws Exception
      {
        // Operator and SIM state go on the shadow TelephonyManager before launch, so the SDK's
        // setup during launch sees them when it picks a carrier.
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator(operator);
        shadowOf(tm).setSimState(simState);
        return StartApp.launch();
      }

    static boolean gameGot(String call)
      {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("game"))
            if (item.msg.equals(call))
                return true;
        return false;
      }

    static void waitFor(BooleanSupplier done) throws InterruptedException
      {
        // Polls up to 500 times at 20 ms, about ten seconds, idling the main looper each round so
        // posted callbacks reach the game; the final assert fails the test on timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
          {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
          }
        assertTrue(done.getAsBoolean());
      }

    /** Records the codes a payment ends with. */
    static class Codes extends Brasaria_PaymentCallBack
      {
        /**
         * Entries arrive in callback order, for example fail 103 then fail 102.
         */
        final List<String> got = new ArrayList<String>();
        public void Brasaria_OrderSuccess(int code, String message, String data) { got.add("order " + code); }
        public void Brasaria_PaymentSuccess(int code, String message, String data) { got.add("paid " + code); }
        public void Brasaria_PaymentFail(int code, String message, String data) { got.add("fail " + code); }
      }

    /** Init runs through the channel to the game's listener; more games may be offered. */
    @Test
    public void initReachesTheGame() throws Exception
      {
        launch("46000", TelephonyManager.SIM_STATE_READY);
        assertTrue(BrasaRiaHelper.sdkInitialized);
        assertTrue(gameGot("NativeSetMoreGamesAvailable 1"));
      }

    /** The activity's lifecycle reaches the channel through the SDK; a rotation keeps the activity. */
    @Test
    public void lifecycleReachesTheChannel() throws Exception
      {
        // calls is static and shared by tests, so it is emptied before launch records onStart and
        // onResume.
        Brasaria_4C_3rd.calls.clear();
        Activity activity = launch("46000", TelephonyManager.SIM_STATE_READY);
        Intent pay = new Intent("pay.page");
        activity.startActivityForResult(pay, 7);
        // receiveResult delivers request code 7 to onActivityResult, which the SDK passes on to
        // the channel.
        shadowOf(activity).receiveResult(pay, Activity.RESULT_OK, new Intent());
        RuntimeEnvironment.setQualifiers("+land");
        // With the +land qualifier, configurationChange calls onConfigurationChanged on the same
        // activity instead of recreating it, as the getActivityContext check confirms.
        StartApp.controller.configurationChange();
        assertEquals("[onStart, onResume, onActivityResult 7, onConfigurationChanged]", Brasaria_4C_3rd.calls.toString());
        assertEquals(activity, MainActivity.getActivityContext());
      }

    /** Each carrier's SIM reaches its carrier with the fee table's code; unpaid reaches the game. */
    @Test
    public void eachCarrierAnswersUnpaid() throws Exception
      {
        launch("46000", TelephonyManager.SIM_STATE_READY);
        // The price picks the fee table entry: with operator 46000, price 2 becomes billing index
        // 001; with 46001, price 6 becomes pay code 002; with 46003, price 2 becomes tools alias
        // TOOL1.
        BrasaRiaHelper.Pay("gem_10", "10 gems", "2", "1", "o-cmcc");
        waitFor(() -> gameGot("NativePayFailed"));
        assertEquals("001", GameInterface.lastBillingIndex);
        // The order id o-cmcc shows up in SdkPaths.gameInfoLogs separately from the failure, so it
        // is waited for too.
        waitFor(() -> SdkPaths.gameInfoLogs.toString().contains("o-cmcc"));

        // Clearing the log lets gameGot see only the next carrier's result.
        ShadowLog.reset();
        launch("46001", TelephonyManager.SIM_STATE_READY);
        BrasaRiaHelper.Pay("gem_40", "40 gems", "6", "1", "o-cum");
        waitFor(() -> gameGot("NativePayFailed"));
        assertEquals("002", Utils.lastPayCode);

        ShadowLog.reset();
        launch("46003", TelephonyManager.SIM_STATE_READY);
        BrasaRiaHelper.Pay("gem_10", "10 gems", "2", "1", "o-ctm");
        waitFor(() -> gameGot("NativePayFailed"));
        assertEquals("TOOL1", EgamePay.lastParams.get("toolsAlias"));
      }

    /** A paid answer (set by the test) reaches the game, and the game learns the item's id. */
    @Test
    public void paidAnswerReachesTheGame() throws Exception
      {
        launch("46000", TelephonyManager.SIM_STATE_READY);
        GameInterface.answer = GameInterface.BILLING_RESULT_SUCCESS;
        BrasaRiaHelper.Pay("gem_40", "40 gems", "6", "1", "o-paid");
        waitFor(() -> gameGot("NativePaySuccess"));
        // After a paid order, requestItemId tells the game the item's id, gem_40.
        new ItemIdRequester().requestItemId();
        assertTrue(gameGot("NativeSetItemId gem_40"));
      }

    /**
     * A third-party order left unpaid is kept; while the billing server has it unpaid the third
     * party is asked again, once it has it paid the item is granted without paying.
     */
    @Test
    public void savedPaidOrderIsGrantedAgain() throws Exception
      {
        // An empty operator sends the order to the third party, whose charge unit id is cu_ plus
        // the item id.
        Activity activity = launch("", TelephonyManager.SIM_STATE_READY);
        BrasaRiaHelper.Pay("unlock_all", "unlock", "12", "1", "o-lost");
        waitFor(() -> gameGot("NativePayFailed"));
        assertEquals("cu_unlock_all", Brasaria_4C_3rd.lastChargeunitId);
        // The unpaid order is kept as a file named 0-brasaria- plus the order id in the app's
        // files dir.
        File order = new File(activity.getFilesDir(), "0-brasaria-o-lost");
        assertTrue(order.exists());

        ShadowLog.reset();
        Brasaria_4C_3rd.lastChargeunitId = null;
        // SdkPaths has o-lost unpaid, so the new order goes to the third party again.
        BrasaRiaHelper.Pay("unlock_all", "unlock", "12", "1", "o-again");
        waitFor(() -> gameGot("NativePayFailed"));
        assertEquals("cu_unlock_all", Brasaria_4C_3rd.lastChargeunitId);
        // Only the first saved order of the item is queried: leave o-lost the only one.
        assertTrue(new File(activity.getFilesDir(), "0-brasaria-o-again").delete());

        SdkPaths.paidOrders.add("o-lost");
        // Now SdkPaths reports o-lost paid: the item is granted, o-lost's file is removed, the
        // order query carries its id as JSON, and a role-notice-item info log follows.
        BrasaRiaHelper.Pay("unlock_all", "unlock", "12", "1", "o-new");
        waitFor(() -> gameGot("NativePaySuccess"));
        assertFalse(order.exists());
        assertTrue(SdkPaths.orderQueries.toString().contains("\"orderId\":\"o-lost\""));
        waitFor(() -> SdkPaths.gameInfoLogs.toString().contains("role-notice-item"));
      }

    /** The back key opens the exit dialog; cancel keeps the game, confirm ends it. */
    @Test
    public void backKeyExitDialogEndsTheGame() throws Exception
      {
        Activity activity = launch("46000", TelephonyManager.SIM_STATE_READY);
        // onKeyDown is called directly; the dialog appears after the looper is idled.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Negative cancels: the dialog closes and the activity keeps running.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        // Positive confirms: the game hears NativeOnExitConfirmed and the activity finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(gameGot("NativeOnExitConfirmed"));
        assertTrue(activity.isFinishing());
      }

    /** A price the fee table lacks fails at once, and no carrier is asked. */
    @Test
    public void priceNotInFeeTableFails() throws Exception
      {
        Activity activity = launch("46000", TelephonyManager.SIM_STATE_READY);
        GameInterface.lastBillingIndex = null;
        Codes codes = new Codes();
        // Price 3 has no fee table entry, so fail 102 arrives during the call, before any idle,
        // and GameInterface is never asked.
        Brasaria_Entry.getInstance(activity).Brasaria_Pay("gem_10", "10 gems", "3", "1", "o-x", codes);
        assertEquals("[fail 102]", codes.got.toString());
        assertNull(GameInterface.lastBillingIndex);
      }

    /** A SIM that is not ready cannot pay by carrier: the third party takes the item. */
    @Test
    public void simNotReadyUsesTheThirdParty() throws Exception
      {
        // With the SIM absent, operator 46000 does not lead to GameInterface; the third party
        // charges cu_gem_10.
        Activity activity = launch("46000", TelephonyManager.SIM_STATE_ABSENT);
        GameInterface.lastBillingIndex = null;
        Codes codes = new Codes();
        Brasaria_Entry.getInstance(activity).Brasaria_Pay("gem_10", "10 gems", "2", "1", "o-nosim", codes);
        waitFor(() -> !codes.got.isEmpty());
        assertEquals("cu_gem_10", Brasaria_4C_3rd.lastChargeunitId);
        assertNull(GameInterface.lastBillingIndex);
      }

    /** A carrier's cancel ends in 103, its failure in 102. */
    @Test
    public void cancelAndFailHaveTheirCodes() throws Exception
      {
        Activity activity = launch("46001", TelephonyManager.SIM_STATE_READY);
        Codes codes = new Codes();
        // The answer is read during the first Pay call: it is switched to FAIL before the looper
        // runs, yet the first result is still 103.
        Utils.answer = Utils.CANCEL;
        Brasaria_Entry.getInstance(activity).Brasaria_Pay("gem_10", "10 gems", "2", "1", "o-1", codes);
        Utils.answer = Utils.FAIL;
        ShadowLooper.idleMainLooper();
        Brasaria_Entry.getInstance(activity).Brasaria_Pay("gem_10", "10 gems", "2", "1", "o-2", codes);
        ShadowLooper.idleMainLooper();
        assertEquals("[fail 103, fail 102]", codes.got.toString());
      }
  }
