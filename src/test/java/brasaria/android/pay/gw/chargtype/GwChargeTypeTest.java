/*
 * Exercises the query-result dialog and the HTTPS client of the charge-type package under
 * Robolectric, with JDK TLS so a locally made certificate can be trusted. The dialog test shows
 * Brasaria_QueryResult, presses back and its buttons, and records which listener method each press
 * reaches. Button ids are looked up by name at run time through Brasaria_GetResId. The HTTPS test
 * starts a local server through LocalServers and trusts it only for the test's duration. It then
 * checks what Brasaria_SSLClientProxy_ex.call() returns for a weixin redirect, a plain page and
 * two redirects it follows.
 */
package brasaria.android.pay.gw.chargtype;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.List;

import brasaria.android.pay.Brasaria_GetResId;
import brasaria.tools.android.http.LocalServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The query-result dialog and the HTTPS call that hands back a weixin:// redirect and follows others. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GwChargeTypeTest
  {
    @Test
    public void queryResultButtonsReachTheListener()
      {
        // A set-up activity is needed both as the dialog's context and to resolve the button ids
        // by name.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> clicks = new ArrayList<String>();
        Brasaria_QueryResult.OnTipClickListener listener = new Brasaria_QueryResult.OnTipClickListener() {
            public void onClickConfirm() { clicks.add("confirm"); }
            public void onClickCancel() { clicks.add("cancel"); }
        };
        // The second argument controls the cancel button, which is GONE when it is true (see the
        // third case). This case carries a "Paid" text and its query-result button is the one
        // clicked, which the listener records as confirm.
        Brasaria_QueryResult dialog = new Brasaria_QueryResult(activity, false, "Paid", null, "t", listener);
        dialog.show();
        // The back key is consumed but leaves the dialog open and reaches no listener method, so
        // only a button closes it.
        assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(dialog.isShowing());
        dialog.findViewById(Brasaria_GetResId.GetId(activity, "brasaria_tip_queryresult_btn", "id")).performClick();
        assertFalse(dialog.isShowing());

        dialog = new Brasaria_QueryResult(activity, false, null, null, "t", listener);
        dialog.show();
        dialog.findViewById(Brasaria_GetResId.GetId(activity, "brasaria_tip_cancel_btn", "id")).performClick();
        assertFalse(dialog.isShowing());
        // Each button press reached exactly one listener method, in click order.
        assertEquals("[confirm, cancel]", clicks.toString());

        // With the second argument true, the cancel button is hidden.
        dialog = new Brasaria_QueryResult(activity, true, null, null, "t", listener);
        dialog.show();
        assertEquals(View.GONE, dialog.findViewById(Brasaria_GetResId.GetId(activity, "brasaria_tip_cancel_btn", "id")).getVisibility());
      }

    @Test
    public void httpsCallHandsBackWeixinRedirect() throws Exception
      {
        // One handler serves every path. /pay, /moved and /plain answer 302 with no body (-1) and
        // each has its own Location. Any other path answers 200 with "page".
        HttpsServer server = LocalServers.https("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/pay") || path.equals("/moved") || path.equals("/plain")) {
                // The server's own port lets the plain-http absolute Location point back at this
                // same server.
                String port = ":" + exchange.getLocalAddress().getPort();
                exchange.getResponseHeaders().add("Location", path.equals("/pay") ? "weixin://wap/pay?prepayid=42"
                        : path.equals("/moved") ? "/page" : "http://localhost" + port + "/page");
                exchange.sendResponseHeaders(302, -1);
            } else {
                byte[] body = "page".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        // Must come after LocalServers.https(), which creates the key store that trust() points
        // the JVM at. It is undone in finally so other tests keep the default trust.
        LocalServers.trust();
        try {
            Brasaria_SSLClientProxy_ex client = new Brasaria_SSLClientProxy_ex();
            client.update("https://localhost:" + server.getAddress().getPort() + "/pay");
            client.setPostValue("order=42".getBytes("UTF-8"));
            assertEquals("weixin://wap/pay?prepayid=42", client.call());
            client = new Brasaria_SSLClientProxy_ex();
            client.update("https://localhost:" + server.getAddress().getPort() + "/page");
            // SetGet makes this fresh client send a GET, and a 200 answer yields the body text.
            client.SetGet();
            assertEquals("page", client.call());
            // A relative or a plain-http absolute location is followed on the same server.
            for (String path : new String[] { "/moved", "/plain" }) {
                client = new Brasaria_SSLClientProxy_ex();
                client.update("https://localhost:" + server.getAddress().getPort() + path);
                client.SetGet();
                assertEquals("page", client.call());
            }
        } finally {
            LocalServers.untrust();
            server.stop(0);
        }
      }
  }
