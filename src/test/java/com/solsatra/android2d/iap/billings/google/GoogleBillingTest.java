/*
 * Drives Google Play purchases through IAPLib in the launched app, with PlayStore answering as
 * Play and GooglePaths holding the HK list and the confirmed orders. Each test resets
 * GoogleBilling and the HK state, launches, loads the feed and makes a fresh RSA pair.
 * behindChecks hands the public half to IAPLib as the Google developer key, and setPaid makes Play
 * sign with a private key, so a purchase verifies only when the two halves match. A purchase then
 * ends in result 7 (confirmed, consumed, delivered) or 3, and Update hands that result to the game
 * once. The last two tests check that purchases fail before Play when the key or the HK list is
 * not in place.
 */
package com.solsatra.android2d.iap.billings.google;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.solsatra.android.ANMP.GloftANCN.R;
import com.solsatra.android2d.iap.IAPLib;
import com.solsatra.android2d.iap.utils.RMS;
import com.solsatra.android2d.iap.utils.SUtils;
import com.solsatra.android2d.iap.utils.XXTEA;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.GooglePaths;
import stubserver.PlayStore;
import stubserver.StartApp;

import static com.solsatra.android2d.iap.IapRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Google Play purchases from IAPLib.SendRequest in the app as started, and the HK check. */
@RunWith(RobolectricTestRunner.class)
public class GoogleBillingTest
  {
    static final String SKU = "google_cash_100";   // the feed's cash item 0
    /**
     * A second item, used where a purchase must be refused or two owned items restored.
     */
    static final String COIN = "google_coin_1000";
    /**
     * Appended to a service class name before hashing, for the HK list.
     */
    static final String SALT = "test-salt";

    Activity main;
    KeyPair keys;

    @Before
    public void start() throws Exception
      {
        // Resets GoogleBilling's static state from a previous test and empties the HK lists and
        // confirmations before the launch.
        GoogleBilling.onDestroy();
        IAPLib.hkServices.clear();
        GooglePaths.hkList.clear();
        GooglePaths.confirmed.clear();
        main = StartApp.launch();
        loadFeed();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // The public key goes to IAPLib in behindChecks; the private key signs Play's purchases
        // through setPaid.
        generator.initialize(1024);
        keys = generator.generateKeyPair();
      }

    /** The test's own Google key, salt and banned-service list; a harmless service runs. */
    void behindChecks() throws Exception
      {
        IAPLib.iapKeys.put(main.getString(R.string.k_GoogleDeveloperKey), Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        IAPLib.iapKeys.put(main.getString(R.string.k_SaltKey), SALT);
        // The list holds SHA-256 hashes of class name plus salt, so the banned service is matched
        // by hash, not by name.
        GooglePaths.hkList.add(SUtils.SHA256("org.cracker.FreeShopService" + SALT));
        runningService("com.example.MusicService");
        // This first check downloads the list and fails closed. Later checks use the downloaded
        // list, so the harmless service lets the purchases that follow go through.
        IAPLib.checkHKServices();
        assertEquals("the first check downloads the list and fails closed", 1, IAPLib.hkServiceRunning);
      }

    void runningService(String className)
      {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName("com.example", className);
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        services.add(info);
        // The shadowed ActivityManager now reports just this one service as running.
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
      }

    /** Sends the request of cash item 0 and waits for Play's purchase screen. */
    void requestUntilPurchaseScreen() throws Exception
      {
        IAPLib.SendRequest(0);
        // A recorded intent-sender request means IAPLib has launched Play's purchase screen.
        waitFor(() -> shadowOf(main).getLastIntentSenderRequest() != null);
      }

    static String payload(String sku)
      {
        // The payload is the sku with the key appended, encrypted with that same key. This ties it
        // to one item: payload(SKU) sent with COIN is refused below.
        String key = SUtils.getStringRS(R.string.k_ExtraKey3);
        return XXTEA.EncryptString(sku + key, key);
      }

    @Test
    public void paidPurchaseIsDeliveredConfirmedConsumedAndReports7() throws Exception
      {
        behindChecks();
        // Play answers paid, signing with the private half of the pair whose public half is the
        // developer key.
        PlayStore.play.setPaid(keys.getPrivate());
        requestUntilPurchaseScreen();
        assertTrue(PlayStore.answerPurchase(main));
        waitFor(() -> IAPLib.getResult() == 7);
        // Exactly one order is confirmed at GooglePaths, and Play no longer owns the item, so it
        // was consumed.
        assertEquals(1, GooglePaths.confirmed.size());
        String order = GooglePaths.confirmed.get(0);
        assertFalse("consumed at Play", PlayStore.play.owns(SKU));
        // Update returns 7 once and 0 on the next poll, since the result was handed over.
        assertEquals(7, IAPLib.Update());
        assertEquals(0, IAPLib.Update());
        // The confirmed order's delivery is awaited after the poll, as in the restore test, where
        // it follows Update.
        waitFor(() -> stubserver.VBGamerPaths.isDelivered(order));
      }

    @Test
    public void unpaidPlayAnswerCancelsThePurchase() throws Exception
      {
        behindChecks();
        // There is no setPaid here, so Play answers the purchase unpaid.
        requestUntilPurchaseScreen();
        assertTrue(PlayStore.answerPurchase(main));
        waitFor(() -> IAPLib.getResult() == 3);
        // -100 marks a cancel, which the game hears through the cancel callback; no order reaches
        // confirmation.
        assertEquals(-100, IAPLib.getError());
        assertTrue(gameHeard("IAP_OnPurchaseRequestCancelCallback"));
        assertEquals(3, IAPLib.Update());
        assertTrue(GooglePaths.confirmed.isEmpty());
      }

    @Test
    public void purchaseSignedWithAnotherKeyIsRefused() throws Exception
      {
        behindChecks();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // Play signs with a fresh key that does not match the developer key, so verification
        // fails: nothing is confirmed and the item stays unconsumed.
        PlayStore.play.setPaid(generator.generateKeyPair().getPrivate());
        requestUntilPurchaseScreen();
        PlayStore.answerPurchase(main);
        waitFor(() -> IAPLib.getResult() == 3);
        assertTrue(GooglePaths.confirmed.isEmpty());
        assertTrue("not consumed", PlayStore.play.owns(SKU));
      }

    @Test
    public void purchasesUpdatedBroadcastDeliversANewPurchaseAndRefusesAForeignPayload() throws Exception
      {
        behindChecks();
        PlayStore.play.setPaid(keys.getPrivate());
        PlayStore.play.grant(SKU, payload(SKU));
        // The purchase arrives by broadcast, not from SendRequest; with its own sku's payload and
        // a valid signature it is handled like a direct purchase.
        PlayStore.play.sendPurchasesUpdated();
        waitFor(() -> IAPLib.getResult() == 7);
        assertEquals(1, GooglePaths.confirmed.size());
        assertFalse(PlayStore.play.owns(SKU));
        assertEquals(7, IAPLib.Update());

        // A payload that is not the item's fails the purchase with 3; Update clears that 3 so the
        // next wait sees a new one.
        PlayStore.play.grant(COIN, "forged");
        PlayStore.play.sendPurchasesUpdated();
        waitFor(() -> IAPLib.getResult() == 3);
        IAPLib.Update();
        PlayStore.play.grant(COIN, payload(SKU));   // a payload made for another item
        PlayStore.play.sendPurchasesUpdated();
        waitFor(() -> IAPLib.getResult() == 3);
        // Still only the first order is confirmed, and the coin item stays owned at Play.
        assertEquals(1, GooglePaths.confirmed.size());
        assertTrue(PlayStore.play.owns(COIN));
      }

    /** Two owned items: each pass delivers one with its own type, and each order is acknowledged once. */
    @Test
    public void restoreListsTheOwnedItemsAndDeliversOneAPass() throws Exception
      {
        behindChecks();
        requestUntilPurchaseScreen();   // a Play purchase, cancelled, makes Google the purchase profile
        PlayStore.answerPurchase(main);
        waitFor(() -> IAPLib.getResult() == 3);
        IAPLib.Update();
        PlayStore.play.setPaid(keys.getPrivate());
        PlayStore.play.grant(SKU, payload(SKU));
        PlayStore.play.grant(COIN, payload(COIN));
        // Each pass delivers one item; types records which one, read from RMS once the 7 arrives.
        String[] types = new String[2];
        for (int pass = 0; pass < 2; pass++)
          {
            IAPLib.GetListItemsRestore();
            waitFor(() -> IAPLib.getResult() == 7);
            types[pass] = RMS.getPackageType();
            assertEquals(pass + 1, GooglePaths.confirmed.size());
            // After pass 0 the item not yet delivered must still be owned: COIN if the first type
            // was "cash", else SKU. After pass 1 both are consumed, so false is expected.
            assertEquals("the other stays owned", pass == 0, PlayStore.play.owns(types[0].equals("cash") ? COIN : SKU));
            String order = GooglePaths.confirmed.get(pass);
            // The delivery count is read before Update, since the acknowledgement to VBGamerPaths
            // follows the poll; each order must gain exactly one more.
            int acknowledged = stubserver.VBGamerPaths.deliveries(order);
            IAPLib.Update();
            waitFor(() -> stubserver.VBGamerPaths.deliveries(order) == acknowledged + 1);
          }
        // The restore callback listed both owned items.
        assertTrue(gameHeard("IAP_GetListItemsRestoreCB(2 items)"));
        assertNotEquals(types[0], types[1]);
        assertFalse(PlayStore.play.owns(SKU) || PlayStore.play.owns(COIN));
      }

    @Test
    public void shippedKeysFailThePurchaseBeforePlay() throws Exception
      {
        // No test key is set, so the key the app ships with reads null here.
        assertNull(IAPLib.getGoogleDevKey());
        runningService("com.example.MusicService");
        // With a list in place and only a harmless service running, the purchase must still end 3
        // without reaching Play, because the developer key is missing.
        GooglePaths.hkList.add("0");
        IAPLib.checkHKServices();
        IAPLib.SendRequest(0);
        waitFor(() -> IAPLib.getResult() == 3);
        assertNull(shadowOf(main).getLastIntentSenderRequest());
      }

    @Test
    public void hkCheckFailsClosedAndBlocksABannedService() throws Exception
      {
        // The key is set, but no HK list has been downloaded yet, so the check at the purchase
        // fails closed.
        IAPLib.iapKeys.put(main.getString(R.string.k_GoogleDeveloperKey), Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        IAPLib.SendRequest(0);
        waitFor(() -> IAPLib.getResult() == 3);
        assertEquals("no list yet: fails closed", 1, IAPLib.hkServiceRunning);
        IAPLib.Update();

        behindChecks();
        // Its salted hash is the entry behindChecks added, so the check finds it and stops the
        // purchase before Play.
        runningService("org.cracker.FreeShopService");
        IAPLib.SendRequest(0);
        waitFor(() -> IAPLib.getResult() == 3);
        assertEquals(1, IAPLib.hkServiceRunning);
        assertNull(shadowOf(main).getLastIntentSenderRequest());
        IAPLib.Update();
        PlayStore.play.setPaid(keys.getPrivate());
        PlayStore.play.grant(SKU, payload(SKU));
        // While the banned service runs, even a paid broadcast purchase with a valid payload ends
        // 3, unconfirmed and still owned.
        PlayStore.play.sendPurchasesUpdated();
        waitFor(() -> IAPLib.getResult() == 3);
        assertTrue("the broadcast delivers nothing", PlayStore.play.owns(SKU) && GooglePaths.confirmed.isEmpty());
      }
  }
