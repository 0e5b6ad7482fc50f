/*
 * Runs VBGamer purchases through IAPLib in the launched app. The request opens MyWebView on the
 * payment page, the page's sms: link sends the purchase SMS, and VBGamerBilling then verifies with
 * VBGamerPaths until the purchase is paid or the retry limit is reached. openPage, smsLink, follow
 * and finishPage play the browser's part: they build the page activity from the started intent,
 * fetch the page with the view's headers, and hand URLs to the view's client as a tap or a
 * finished load would. Each test launches, loads the feed, shortens the retry wait and sets the
 * anonymous credential; clear() removes the credential again.
 */
package com.solsatra.android2d.iap.billings.vbgamer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;
import android.webkit.WebView;

import com.solsatra.android.ANMP.GloftANCN.R;
import com.solsatra.android2d.iap.IAPLib;
import com.solsatra.android2d.iap.utils.MyWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowWebView;

import stubserver.StartApp;
import stubserver.VBGamerPaths;

import static com.solsatra.android2d.iap.IapRun.loadFeed;
import static com.solsatra.android2d.iap.IapRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A VBGamer purchase from IAPLib.SendVBGamerRequest, in the app as started. */
@RunWith(RobolectricTestRunner.class)
public class VBGamerTest
  {
    Activity main;
    String sku;

    @Before
    public void start() throws Exception
      {
        main = StartApp.launch();
        loadFeed();
        sku = VBGAMER_SKU;
        // Shortens the pause between verification retries, so the four tries of the unpaid test
        // finish within waitFor's 20 seconds.
        RetryVerificationTask.wait = 20L;
        // The game gives its anonymous credential, the VBGamer user.
        IAPLib.setAnonymousCredential("anon:42");
      }

    @After
    public void clear()
      {
        // The credential is held by IAPLib across tests, so it is removed here.
        IAPLib.setAnonymousCredential(null);
      }

    /**
     * The same sku IAPLimitsTest owns; paid, it gives 2000 coins.
     */
    static final String VBGAMER_SKU = "vbgamer_coins";

    /** Runs the request up to the payment page: returns the page's activity, its purchase id in [0]. */
    MyWebView openPage(String[] purchaseId) throws Exception
      {
        IAPLib.SendVBGamerRequest(sku);
        Intent[] started = new Intent[1];
        // The lambda stores the started intent in an array because it cannot assign a local; only
        // an activity start ends the wait.
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(MyWebView.class.getName(), started[0].getComponent().getClassName());
        // setup takes the page through create, start and resume, so it has loaded its URL into the
        // web view.
        MyWebView page = Robolectric.buildActivity(MyWebView.class, started[0]).setup().get();
        ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.webview));
        Map<String, String> headers = web.getLastAdditionalHttpHeaders();
        // The purchase id travels in a header of that load, under the name from
        // k_headerVBGamerPurchaseID; VBGamerPaths counts payments and verifications by it.
        purchaseId[0] = headers.get(page.getString(R.string.k_headerVBGamerPurchaseID));
        return page;
      }

    /** Fetches the page the web view loaded, as a browser would, and returns the sms: link it leads to. */
    static String smsLink(MyWebView page) throws Exception
      {
        ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.webview));
        // The view's headers go along so the server knows which purchase the page is for; only the
        // first sms: href is returned.
        HttpURLConnection connection = (HttpURLConnection) new URL(web.getLastLoadedUrl()).openConnection();
        for (Map.Entry<String, String> header : web.getLastAdditionalHttpHeaders().entrySet())
            connection.setRequestProperty(header.getKey(), header.getValue());
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream())
          {
            Matcher link = Pattern.compile("href=\"(sms:[^\"]+)\"").matcher(new String(in.readAllBytes(), "UTF-8"));
            assertTrue(link.find());
            return link.group(1);
          }
      }

    static boolean follow(MyWebView page, String url)
      {
        WebView view = page.findViewById(R.id.webview);
        // True when the page's client handles the URL itself instead of loading it, as it must for
        // the sms: link.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
      }

    @Test
    public void unpaidPurchaseSendsThePagesSmsThenFailsAfterTheRetryLimit() throws Exception
      {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        String[] id = new String[1];
        MyWebView page = openPage(id);
        // With SEND_SMS granted, following the link sends the SMS at once and closes the page.
        assertTrue(follow(page, smsLink(page)));

        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(VBGamerPaths.SMS_NUMBER, sms.getDestinationAddress());
        // The SMS body is "VB", the purchase id and the sku, sent to VBGamerPaths.SMS_NUMBER.
        assertEquals("VB " + id[0] + " " + sku, sms.getText());
        assertTrue(page.isFinishing());
        // As if the minute the verification may take had passed.
        VBGamerBilling.activeInstance.requestTime = 1;
        waitFor(() -> IAPLib.getResult() == 3);
        // -5 is the error left when verification runs out, after four verifications of this id.
        assertEquals(-5, IAPLib.getError());
        assertEquals(4, VBGamerPaths.verifications(id[0]));
      }

    @Test
    public void paidPurchaseEndsSevenAndDelivers() throws Exception
      {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        String[] id = new String[1];
        MyWebView page = openPage(id);
        // Paid before the SMS, so verification succeeds.
        VBGamerPaths.pay(id[0]);
        follow(page, smsLink(page));
        waitFor(() -> IAPLib.getResult() == 7);
        assertEquals(7, IAPLib.Update());
        // The 2000-coin item's amount, as the verification gave it.
        assertEquals(2000, IAPLib.GetLastVirtualCurrencyPurchased());
        // The delivered order id is "O" followed by the purchase id.
        waitFor(() -> VBGamerPaths.isDelivered("O" + id[0]));
      }

    @Test
    public void deniedSmsPermissionShowsTheWarningAndEndsThePurchase() throws Exception
      {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.SEND_SMS);
        String[] id = new String[1];
        MyWebView page = openPage(id);
        follow(page, smsLink(page));
        // The test gives the page's permission callback the user's denial itself.
        page.onRequestPermissionsResult(0, new String[] {Manifest.permission.SEND_SMS}, new int[] {PackageManager.PERMISSION_DENIED});

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.GP_DENIED), shadowOf(dialog).getTitle().toString());
        ShadowSmsManager.TextSmsParams last = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // No SMS carrying this purchase id may have gone out.
        assertTrue(last == null || !last.getText().contains(id[0]));
        // Confirming the warning ends the purchase as a cancel: result 3, error -100.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, IAPLib.getResult());
        assertEquals(-100, IAPLib.getError());
      }

    static void finishPage(MyWebView page, String url)
      {
        WebView view = page.findViewById(R.id.webview);
        view.loadUrl(url);
        // The client's onPageFinished is called directly with the URL, so the page's result
        // handling runs for it.
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
      }

    @Test
    public void resultPagesVerifyOrFailThePurchase() throws Exception
      {
        String[] id = new String[1];
        MyWebView page = openPage(id);
        VBGamerPaths.pay(id[0]);
        smsLink(page); // the browser loads the payment page, which names the item
        // A result page with r=1, the purchase id, a transaction id and v closes the page and
        // leads to verification and result 7.
        finishPage(page, "http://localhost:18080/vbgamer/pay?r=1&id=" + id[0] + "&trxid=T9&v=2");
        assertTrue(page.isFinishing());
        waitFor(() -> IAPLib.getResult() == 7);
        assertEquals(7, IAPLib.Update());

        // Update cleared the 7, so this second purchase starts fresh; openPage writes its new id
        // into the same array.
        page = openPage(id);
        // A result page with an error closes the page and fails the purchase at once, with result
        // 3 and error -1, so no wait is needed.
        finishPage(page, "http://localhost:18080/vbgamer/pay?r=1&error=4&message=declined");
        assertTrue(page.isFinishing());
        assertEquals(3, IAPLib.getResult());
        assertEquals(-1, IAPLib.getError());
      }
  }
