/*
 * Exercises the IAP library in the launched app: key setup, encrypted RMS storage, loading the
 * shop feed from IapPaths or from cached and bundled copies, the feed's HTTP transport, and
 * purchase requests with their confirmation dialog. Each test starts and ends with IapPaths reset
 * and the cached feed files removed, so every first load goes to the server. Feed loads run in the
 * background: getResult is 9 while one runs, 10 once the catalogue is filled and 11 on failure,
 * with the cause in getError. Update reports a finished request's result once and then returns 0.
 */
package com.solsatra.android2d.iap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.solsatra.android.ANMP.GloftANCN.R;
import com.solsatra.android2d.iap.billings.google.GoogleBilling;
import com.solsatra.android2d.iap.utils.HTTP;
import com.solsatra.android2d.iap.utils.RMS;
import com.solsatra.android2d.iap.utils.SUtils;
import com.solsatra.android2d.iap.utils.XPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.IapPaths;
import stubserver.StartApp;

import static com.solsatra.android2d.iap.IapRun.gameHeard;
import static com.solsatra.android2d.iap.IapRun.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The IAP library's init, shop feed and purchase request, in the app as started. */
@RunWith(RobolectricTestRunner.class)
public class IAPLibTest
  {
    Activity main;

    @Before
    public void start() throws Exception
      {
        main = StartApp.launch();
        IapPaths.reset();
        deleteCachedFeeds();
      }

    @After
    public void clear()
      {
        IapPaths.reset();
        // legacyFlagL is static and set by the signature test, so it is cleared here.
        IAPLib.legacyFlagL = false;
        deleteCachedFeeds();
      }

    void deleteCachedFeeds()
      {
        // Cached copies of the feed; delete just returns false when a file is absent.
        for (String name : new String[] { "feed_s", "feed_wx" })
            new File(main.getFilesDir(), name).delete();
      }

    static int loadFeed() throws InterruptedException
      {
        // AllowLoadFeedAgain precedes each GetFeed so a test can load twice; the wait ends when
        // the result leaves 9.
        IAPLib.AllowLoadFeedAgain();
        IAPLib.GetFeed();
        waitFor(() -> IAPLib.getResult() != 9);
        return IAPLib.getResult();
      }

    // ---- init ----

    @Test
    public void initKeepsOneUnlockCodeAndDecryptsTheDataKeys()
      {
        String code = IAPLib.getUnlockCode();
        // The unlock code is four digits without a leading zero, 1000 to 9999, and a second Init
        // keeps it.
        assertTrue(code, code.matches("[1-9][0-9]{3}"));
        IAPLib.Init();
        assertEquals(code, IAPLib.getUnlockCode());
        assertEquals("kcc-2101-money-k", IAPLib.GetIAPKey(SUtils.getStringRS(R.string.k_kcc)));
        assertNotNull(IAPLib.GetIAPKey(SUtils.getStringRS(R.string.k_kdefaultKey)));
        assertNull(IAPLib.getGoogleDevKey());
        assertNull(IAPLib.getIAPCRMKey());
      }

    @Test
    public void rmsValuesAreStoredEncrypted()
      {
        RMS.rmsSave(Constants.RMS_KEYS[45], "google_cash_100");
        String raw = main.getSharedPreferences(main.getString(R.string.k_RmsPrefsName), Context.MODE_PRIVATE).getString(Constants.RMS_KEYS[45], null);
        // The stored string differs from the value, yet getSku reads it back, so RMS encrypts on
        // save and decrypts on read.
        assertNotEquals("google_cash_100", raw);
        assertEquals("google_cash_100", RMS.getSku());
      }

    @Test
    public void aDemoBuildIsNotAvailable()
      {
        assertTrue(IAPLib.CheckAvailable());
        main.getSharedPreferences(main.getString(R.string.k_DemoPrefsName), Context.MODE_PRIVATE).edit().putBoolean(main.getString(R.string.k_DemoRecord), false).commit();
        assertFalse(IAPLib.CheckAvailable());
      }

    // ---- shop feed and catalogue ----

    @Test
    public void theServedFeedFillsTheCatalogue() throws Exception
      {
        IAPLib.GetFeed();
        // GetFeed returns with 9 while the load runs in the background.
        assertEquals(9, IAPLib.getResult());
        waitFor(() -> IAPLib.getResult() != 9);
        assertEquals(10, IAPLib.getResult());
        assertEquals("S1", IAPLib.getShopProfile().getServerCode());
        assertEquals(3, IAPLib.GetItemNumber());
        assertEquals("0.99 USD", IAPLib.GetPrice(0));
        assertEquals("100 Gems", IAPLib.GetItemName(0));
        assertEquals("google", IAPLib.GetBillingType(0));
        assertEquals("http", IAPLib.GetBillingType(2, "cash"));
        assertEquals("vbgamer", IAPLib.GetBillingType(1, "coin"));
        assertEquals(550L, IAPLib.getVirtualCurrency(1));
        assertEquals(5, IAPLib.GetPricePoint(1));
        // Item 1 has price point 5, so looking up price point 5 among cash items gives index 1.
        assertEquals(1, IAPLib.getIndexOfPricepoint(5, "cash"));
        assertTrue(IAPLib.CheckItemIsHidden(1, "cash"));
        assertFalse(IAPLib.CheckItemIsHidden(0, "cash"));
        assertEquals(1, IAPLib.GetHiddenItemNumber("cash"));
        assertNull(IAPLib.GetPrice(3));
        assertTrue(IAPLib.CheckVBGamerAvailable());
      }

    @Test
    public void aSecondLoadSendsTheETagAndKeepsTheProfileOn304() throws Exception
      {
        assertEquals(10, loadFeed());
        Object profile = IAPLib.getShopProfile();
        new CachedFeedTask().run();   // the background sync's check of the loaded feed
        // The first request sends an empty If-None-Match, the second the ETag kept from the first;
        // the 304 reply leaves the profile object, the result and the game untouched.
        assertEquals(2, IapPaths.ifNoneMatch.size());
        assertEquals("", IapPaths.ifNoneMatch.get(0));
        assertEquals(IAPLib.lastFeedEtag, IapPaths.ifNoneMatch.get(1));
        assertSame(profile, IAPLib.getShopProfile());
        assertEquals(10, IAPLib.getResult());
        assertFalse(gameHeard("IAP_OnReLoadFeedCallback"));
      }

    @Test
    public void withoutTheServerTheCachedThenTheBundledFeedIsUsed() throws Exception
      {
        assertEquals(10, loadFeed());
        IapPaths.down = true;
        // With the server down the cached feed from the first load still gives S1.
        assertEquals(10, loadFeed());
        assertEquals("S1", IAPLib.getShopProfile().getServerCode());
        deleteCachedFeeds();
        assertEquals(10, loadFeed());
        // With no cache either, the bundled feed is used, with its own price of 1.09 USD.
        assertEquals("bundled", IAPLib.getShopProfile().getServerCode());
        assertEquals("1.09 USD", IAPLib.GetPrice(0));
        IapPaths.down = false;
        new CachedFeedTask().run();   // the server is back: its feed replaces the bundled one, also for a re-read
        // A new server feed tells the game through IAP_OnReLoadFeedCallback, and
        // GetUpdateProfileInfo then shows S1.
        assertTrue(gameHeard("IAP_OnReLoadFeedCallback"));
        IAPLib.GetUpdateProfileInfo();
        assertEquals("S1", IAPLib.getShopProfile().getServerCode());
      }

    @Test
    public void aMissingGameCodeEndsTheLoadAtOnce() throws Exception
      {
        // jad is a private static Properties in SUtils; replacing it with an empty one leaves the
        // game code unset, and the finally puts the original back for later tests.
        Field jad = SUtils.class.getDeclaredField("jad");
        jad.setAccessible(true);
        Properties saved = (Properties) jad.get(null);
        jad.set(null, new Properties());
        try
          {
            IAPLib.GetFeed();
            // This failure happens inside GetFeed, before any background work, so no wait is
            // needed.
            assertEquals(11, IAPLib.getResult());
            assertEquals(-15, IAPLib.getError());
          }
        finally
          {
            jad.set(null, saved);
          }
      }

    @Test
    public void aLegacyFeedNeedsTheServersSignature() throws Exception
      {
        // The server's public key goes into iapKeys under the CRM key as Base64 X.509 bytes; a
        // feed signed with the other pair fails with 11 and error -6, one signed with the server's
        // private key loads.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair server = generator.generateKeyPair();
        KeyPair other = generator.generateKeyPair();
        IAPLib.iapKeys.put(SUtils.getStringRS(R.string.k_CRMKey), Base64.getEncoder().encodeToString(server.getPublic().getEncoded()));
        IAPLib.legacyFlagL = true;
        IapPaths.signingKey = other.getPrivate();
        assertEquals(11, loadFeed());
        assertEquals(-6, IAPLib.getError());
        IapPaths.signingKey = server.getPrivate();
        assertEquals(10, loadFeed());
      }

    @Test
    public void feedLoadsLeaveOnePurchasesUpdatedReceiver() throws Exception
      {
        assertEquals(10, loadFeed());
        assertEquals(10, loadFeed());
        Intent updated = new Intent("com.android.vending.billing.PURCHASES_UPDATED");
        // Two loads leave one receiver for the PURCHASES_UPDATED action, so a reload does not
        // register it twice.
        assertEquals(1, shadowOf(main.getApplication()).getReceiversForIntent(updated).size());
      }

    // ---- the feed's HTTP transport, against a server of the test's own that answers nothing ----

    static ServerSocket silentServer() throws Exception
      {
        // Port 0 takes any free port; the 10 second accept timeout fails a test whose request
        // never comes instead of hanging it.
        ServerSocket server = new ServerSocket(0);
        server.setSoTimeout(10000);
        return server;
      }

    /** The request line and headers the server got on the connection. */
    static String requestHead(Socket connection) throws Exception
      {
        connection.setSoTimeout(10000);
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // Reads one byte at a time until the blank line that ends the headers or end of stream,
        // leaving any body unread.
        for (int b; !head.toString().endsWith("\r\n\r\n") && (b = in.read()) != -1; )
            head.write(b);
        return head.toString();
      }

    @Test
    public void aPostWithoutQueryAsksTheResponseFormatInANewQuery() throws Exception
      {
        XPlayer.responseFormat = "TextPlain";
        try (ServerSocket server = silentServer())
          {
            // The URL has no query, so the format goes into a new one: TextPlain becomes
            // ?textplain=1, lowercased, while the body b=1 stays out of it.
            new XPlayer(XPlayer.getDevice(), false).sendRequest("http://localhost:" + server.getLocalPort() + "/shop", "b=1", 1);
            try (Socket connection = server.accept())
              {
                assertTrue(requestHead(connection).startsWith("POST /shop?textplain=1 HTTP/1.1\r\n"));
              }
          }
        finally
          {
            XPlayer.responseFormat = "";
          }
      }

    @Test
    public void disconnectClosesTheRunningRequestsConnection() throws Exception
      {
        try (ServerSocket server = silentServer())
          {
            HTTP http = new HTTP(new XPlayer(XPlayer.getDevice(), false), false, "");
            // send must return while the request is open, since accept runs on this same thread
            // afterwards.
            http.send("http://localhost:" + server.getLocalPort() + "/shop", "");
            try (Socket connection = server.accept())
              {
                requestHead(connection);
                http.disconnect();
                // -1 is end of stream: disconnect closed the socket of the request still waiting
                // for an answer.
                assertEquals(-1, connection.getInputStream().read());
              }
          }
      }

    // ---- purchase request ----

    Dialog confirmation(int packageId) throws Exception
      {
        assertEquals(10, loadFeed());
        IAPLib.Update();
        // SendRequest posts the confirmation dialog; the idle shows it.
        IAPLib.SendRequest(packageId, "cash");
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
      }

    @Test
    public void aConfirmedRequestReachesTheItemsBilling() throws Exception
      {
        Dialog dialog = confirmation(2);
        // Package 2 of cash is 1200 Gems at 9.99 USD, which fills the dialog text; Update reports
        // 1 while it is open.
        assertEquals("Buy 1200 Gems for 9.99 USD?", ((TextView) dialog.findViewById(R.id.iap_text)).getText().toString());
        assertEquals(1, IAPLib.Update());
        dialog.findViewById(R.id.iap_ok).performClick();
        waitFor(() -> IAPLib.getResult() == 3);
        assertTrue(gameHeard("IAP_OnPurchaseRequestSentCallback"));
        assertEquals(2, RMS.getPackageId());
        assertEquals("cash", RMS.getPackageType());
        assertEquals("9.99", RMS.getLastPrice());
        assertEquals("http", RMS.getLastBillingType());
        // The sku joins billing type, package type and the gem count: http, cash and 1200 give
        // http_cash_1200.
        assertEquals("http_cash_1200", RMS.getSku());
        assertEquals(3, IAPLib.Update());
        assertEquals(0, IAPLib.Update());
        assertFalse(IAPLib.isTransactionInProgress());
      }

    @Test
    public void aCancelledConfirmationEndsTheRequest() throws Exception
      {
        Dialog dialog = confirmation(2);
        dialog.findViewById(R.id.iap_cancel).performClick();
        // Cancel ends the request at once, without idling: result 3 with error -100 and the cancel
        // callback, never the sent one.
        assertEquals(3, IAPLib.getResult());
        assertEquals(-100, IAPLib.getError());
        assertTrue(gameHeard("IAP_OnPurchaseRequestCancelCallback"));
        assertFalse(gameHeard("IAP_OnPurchaseRequestSentCallback"));
      }

    @Test
    public void theUnlockCodeFlowTakesOnlyTheStoredCode()
      {
        String code = IAPLib.getUnlockCode();
        // The wrong code is picked to differ from the stored one: 1001 when the stored code is
        // 1000, else 1000.
        String other = code.equals("1000") ? "1001" : "1000";
        assertFalse(IAPLib.verifyRequest(other));
        assertNotEquals(7, IAPLib.getResult());
        assertTrue(IAPLib.verifyRequest(code));
        assertEquals(7, IAPLib.Update());
        assertEquals(0, IAPLib.Update());
        assertTrue(IAPLib.getUnlockCode().matches("[1-9][0-9]{3}"));
      }

    void lastPurchaseWasGoogle(int flowType)
      {
        // Saves the record of a Google purchase: billing name in info slot 20, verify URL in slot
        // 22, then flow type, order id and notify token.
        RMS.rms_SaveInfo(main.getString(R.string.k_GoogleBilling), 20);
        RMS.rms_SaveInfo("http://localhost:18080/iap/google/verify", 22);
        RMS.saveLastFlowType(flowType);
        RMS.saveOrderID("GPA.0001");
        RMS.saveNotifyID("token-0001");
      }

    @Test
    public void redeemConfirmsTheLastPurchaseWithItsServer() throws Exception
      {
        lastPurchaseWasGoogle(0);
        // With flow type 0 redeem unlocks at once and verifies with the saved server, ending in 3
        // with error -1.
        IAPLib.redeemCode();
        assertTrue(RMS.isRedeemUnlocked());
        waitFor(() -> IAPLib.getResult() == 3);
        assertEquals(-1, IAPLib.getError());

        lastPurchaseWasGoogle(7);
        // With flow type 7 redeem first asks in an alert dialog, result 1; its negative button
        // ends in 3 with error -100.
        IAPLib.redeemCode();
        ShadowLooper.idleMainLooper();
        assertEquals(1, IAPLib.getResult());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, IAPLib.getResult());
        assertEquals(-100, IAPLib.getError());
      }

    @Test
    public void aPendingVerificationResumesAfterAFeedLoad() throws Exception
      {
        lastPurchaseWasGoogle(0);
        // RMS_KEYS[2] and [6] set to 0 and cash, with flow type 0, leave a purchase that
        // needsVerification reports true.
        RMS.rmsSave(Constants.RMS_KEYS[2], "0");
        RMS.rmsSave(Constants.RMS_KEYS[6], "cash");
        assertTrue(new GoogleBilling().needsVerification());
        IAPLib.GetFeed();
        // The feed load ends in 3 with error -1, not 10, because the pending verification runs
        // after it.
        waitFor(() -> IAPLib.getResult() == 3);
        assertEquals(-1, IAPLib.getError());
      }
  }
