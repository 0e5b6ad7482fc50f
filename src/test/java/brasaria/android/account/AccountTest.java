package brasaria.android.account;

import android.app.Activity;
import android.app.Dialog;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.solsatra.android.ANMP.GloftANCN.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import brasaria.android.callback.Brasaria_CallBackListener;
import brasaria.android.info.Brasaria_UserInfo;
import brasaria.android.pay.Brasaria_Entry;
import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.android.view.Brasaria_Loading;
import stubserver.StartApp;
import stubserver.UserCentrePaths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The sign-in dialogs behind Brasaria_Entry.Brasaria_Login(), against the user centre stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest
  {
    /** What the game's listener hears. */
    static class Game implements Brasaria_CallBackListener
      {
        final List<String> calls = new ArrayList<String>();
        String token, json;

        public void Brasaria_InitSuccess() {}
        public void Brasaria_InitFail(int code) {}
        public void Brasaria_LogoutSuccess() {}
        public void Brasaria_LogoutFail(int code) {}
        public void Brasaria_ExitGame() {}
        public void Brasaria_LoginSuccess(String token, String json) { calls.add("login"); this.token = token; this.json = json; }
        public void Brasaria_LoginFail(int code) { calls.add("fail " + code); }
        public void Brasaria_SwitchingAccount(boolean ok, String token, String json) { calls.add("switch " + ok); this.token = token; this.json = json; }
      }

    private static int names;
    private Activity activity;
    private Game game = new Game();

    @Before
    public void start() throws Exception
      {
        activity = StartApp.launch();
        // A new device for each test: the user centre keeps one tourist account per device.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, name());
        Brasaria_Statics.mCallBackListener = game;
      }

    private static String name()
      {
        return "player" + (++names) + "x" + System.nanoTime() % 100000;
      }

    private static void waitFor(Callable<Boolean> done) throws Exception
      {
        for (int i = 0; i < 200 && !done.call(); i++)
          {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
          }
        assertTrue(done.call());
      }

    private void waitForCall() throws Exception
      {
        waitFor(() -> !game.calls.isEmpty());
      }

    private static Dialog dialog()
      {
        return ShadowDialog.getLatestDialog();
      }

    private static void type(Dialog d, int id, String text)
      {
        ((EditText) d.findViewById(id)).setText(text);
      }

    private static void click(Dialog d, int id)
      {
        d.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
      }

    private static void back(Dialog d)
      {
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
      }

    private static String string(int id)
      {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
      }

    private void login()
      {
        Brasaria_Entry.getInstance(activity).Brasaria_Login();
        ShadowLooper.idleMainLooper();
      }

    /** The game hears the user centre's userInfo, which is also the model's user now. */
    private void assertSignedIn(String call, String userName) throws Exception
      {
        waitForCall();
        assertEquals(call, game.calls.get(game.calls.size() - 1));
        JSONObject user = new JSONObject(game.json);
        assertEquals(user.getString("token"), game.token);
        if (userName != null)
            assertEquals(userName, user.getString("userName"));
        assertEquals(user.getString("id"), Brasaria_Entry_Model.getInstance().userInfo.getUserID());
        assertEquals(game.token, Brasaria_Entry_Model.getInstance().userInfo.getUserToken());
      }

    private static void registered(String name, String pwd) throws Exception
      {
        UserCentrePaths.answer("regist", new JSONObject().put("uname", name).put("pwd", pwd));
      }

    /** The chooser's channel login, for an account registered with one password, signing in with another (or the same). */
    private Dialog channelLogin(String name, String pwd, String typed) throws Exception
      {
        registered(name, pwd);
        login();
        click(dialog(), R.id.brasaria_login_ex_login);
        Dialog d = dialog();
        type(d, R.id.brasaria_login_editText, name);
        type(d, R.id.brasaria_login_pwd_editText, typed);
        click(d, R.id.brasaria_login_btn);
        return d;
      }

    @Test
    public void touristLoginFromTheChooser() throws Exception
      {
        login();
        Dialog chooser = dialog();
        assertTrue(chooser instanceof Brasaria_Authority_Login_ex);
        click(chooser, R.id.brasaria_login_ex_quick);
        assertSignedIn("login", "");
        assertFalse(chooser.isShowing());
      }

    /** A guest answer without userInfo: the chooser ends the login as failed; the tabs say so and stay. */
    @Test
    public void touristAnswerWithoutUserInfo() throws Exception
      {
        JSONObject answer = new JSONObject().put("status", 0);
        login();
        Dialog chooser = dialog();
        Brasaria_Loading.show_Loading(activity, "", false);
        Dialog spinner = dialog();
        ((Brasaria_LoginAuthority_Net.Login_Net_callback) ReflectionHelpers.getField(chooser, "mLogin_Net_callback")).LoginSuccess(10, "", answer);
        assertFalse(spinner.isShowing());
        assertEquals("[fail 10]", game.calls.toString());
        game.calls.clear();
        Dialog tabs = tabs();
        ((Brasaria_Authority_Login.Login_callback) ReflectionHelpers.getField(tabs, "mLogin_callback")).Login_Success(10, "", answer, true, "123456");
        assertEquals(string(R.string.brasaria_LoginFail_Login_Error), ShadowToast.getTextOfLatestToast());
        assertTrue(game.calls.isEmpty());
        assertTrue(tabs.isShowing());
      }

    @Test
    public void channelLoginWithARegisteredAccount() throws Exception
      {
        String name = name();
        assertTrue(channelLogin(name, "secret1", "secret1") instanceof Brasaria_Authority_Brasaria_Login);
        assertSignedIn("login", name);
        assertEquals(name, Brasaria_UserInfo.getUserInfoList(activity, false, true).get(0).getUserName());
      }

    /** Registered through the channel dialog, the account is saved: the next sign-in opens the tabs, filled in. */
    @Test
    public void channelRegisterThenLoginTab() throws Exception
      {
        String name = name();
        login();
        click(dialog(), R.id.brasaria_login_ex_login);
        click(dialog(), R.id.brasaria_login_quick_btn);
        Dialog regist = dialog();
        assertTrue(regist instanceof Brasaria_Authority_Brasaria_Regist);
        type(regist, R.id.brasaria_regist_editText, name);
        type(regist, R.id.brasaria_regist_pwd_editText, "secret2");
        click(regist, R.id.brasaria_regist_btn);
        assertSignedIn("login", name);
        game.calls.clear();
        login();
        Dialog tabs = dialog();
        assertTrue(tabs instanceof Brasaria_Authority_Account);
        assertEquals(name, ((EditText) tabs.findViewById(R.id.brasaria_login_editText)).getText().toString());
        click(tabs, R.id.brasaria_login_btn);
        assertSignedIn("login", name);
        assertFalse(tabs.isShowing());
      }

    @Test
    public void wrongPasswordShowsTheUserCentresMessageAndReportsNothing() throws Exception
      {
        Dialog d = channelLogin(name(), "secret3", "wrong33");
        waitFor(() -> string(R.string.brasaria_ucenter_3).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(game.calls.isEmpty());
        assertTrue(d.isShowing());
      }

    @Test
    public void backReportsCancel() throws Exception
      {
        login();
        back(dialog());
        assertEquals("[fail 11]", game.calls.toString());
        game.calls.clear();
        Brasaria_UserInfo.save(activity, savedUser(name()));
        login();
        back(dialog());
        assertEquals("[fail 11]", game.calls.toString());
      }

    /** A tourist's second login on the device offers binding; the bound account is what the game hears. */
    @Test
    public void touristWithMoreThanOneLoginIsOfferedBinding() throws Exception
      {
        login();
        click(dialog(), R.id.brasaria_login_ex_quick);
        waitForCall();
        login();
        click(dialog(), R.id.brasaria_login_ex_quick);
        waitFor(() -> dialog() instanceof Brasaria_Authority_Binding_Account);
        assertEquals(1, game.calls.size());
        String name = name();
        Dialog bind = dialog();
        type(bind, R.id.brasaria_binding_account_editText, name);
        type(bind, R.id.brasaria_binding_account_pwd_editText, "secret4");
        click(bind, R.id.brasaria_binding_account_btn);
        waitFor(() -> game.calls.size() == 2);
        assertEquals(name, new JSONObject(game.json).getJSONObject("userInfo").getString("userName"));
        assertEquals(name, Brasaria_Entry_Model.getInstance().userInfo.getUserName());
      }

    /** The channel register dialog's checks stop bad input before any request. */
    @Test
    public void channelRegisterInputChecks() throws Exception
      {
        login();
        click(dialog(), R.id.brasaria_login_ex_login);
        click(dialog(), R.id.brasaria_login_quick_btn);
        Dialog d = dialog();
        String[][] cases = {
            { "", "secret5", "brasaria_regist_tip_null_username" },
            { "abc", "secret5", "brasaria_regist_tip_username_error" },
            { "abc def", "secret5", "brasaria_regist_tip_username_spaces" },
            { "abcdefg", "sec", "brasaria_regist_tip_pwd_error" },
            { "abcdefg", "secret!", "brasaria_regist_tip_pwd_formaterror" },
            { "玩家abcdef", "secret5", "brasaria_tip_account_notchinese_error" },
            { "abc@def", "secret5", "brasaria_regist_tip_username_emailerror" },
            { "abc$defg", "secret5", "brasaria_regist_tip_username_formaterror" } };
        for (String[] c : cases)
          {
            type(d, R.id.brasaria_regist_editText, c[0]);
            type(d, R.id.brasaria_regist_pwd_editText, c[1]);
            click(d, R.id.brasaria_regist_btn);
            int id = activity.getResources().getIdentifier(c[2], "string", activity.getPackageName());
            assertEquals(c[0], string(id), ShadowToast.getTextOfLatestToast());
          }
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertTrue(game.calls.isEmpty());
      }

    private static Brasaria_UserInfo savedUser(String name) throws Exception
      {
        registered(name, "secret6");
        Brasaria_UserInfo user = new Brasaria_UserInfo();
        user.parseToBaseInfo(UserCentrePaths.answer("login", new JSONObject().put("uname", name).put("pwd", "secret6")));
        user.setUserPwd("secret6");
        user.setUserLoginFlag(1);
        return user;
      }

    private Dialog tabs() throws Exception
      {
        Brasaria_UserInfo.save(activity, savedUser(name()));
        login();
        return dialog();
      }

    /** The register tab registers, then binding (phone as shipped, e-mail with the setting BindingMode=1) completes the login. */
    @Test
    public void registerTabThenPhoneOrEmailBinding() throws Exception
      {
        java.util.Properties cfg = org.robolectric.util.ReflectionHelpers.getStaticField(Brasaria_Statics.class, "mCfg");
        String shipped = cfg.getProperty("BindingMode");
        try
          {
            for (boolean phone : new boolean[] { true, false })
              {
                if (!phone)
                  {
                    cfg.setProperty("BindingMode", "1");
                    start();
                  }
                game.calls.clear();
                Dialog tabs = tabs();
                click(tabs, R.id.brasaria_regist_title);
                assertEquals(1, ((brasaria.android.view.brasaria_ViewPage) tabs.findViewById(R.id.brasaria_account_viewpage)).getCurrentItem());
                String name = name();
                type(tabs, R.id.brasaria_regist_editText, name);
                type(tabs, R.id.brasaria_regist_pwd_editText, "secret7");
                click(tabs, R.id.brasaria_regist_remember_layout);
                click(tabs, R.id.brasaria_regist_btn);
                waitFor(() -> dialog() instanceof Brasaria_Authority_Binding);
                Dialog bind = dialog();
                assertEquals(phone, !(bind instanceof Brasaria_Authority_Binding_Email));
                int field = phone ? R.id.brasaria_binding_phone_editText : R.id.brasaria_binding_email_editText;
                int button = phone ? R.id.brasaria_binding_phone_btn : R.id.brasaria_binding_email_btn;
                if (!phone)
                  {
                    type(bind, field, "p@example");
                    click(bind, button);
                    assertEquals(string(R.string.brasaria_binding_tip_email_error), ShadowToast.getTextOfLatestToast());
                    assertTrue(bind.isShowing());
                  }
                type(bind, field, phone ? "13800138000" : "p@example.com");
                click(bind, button);
                assertSignedIn("login", name);
                assertFalse(bind.isShowing());
                // The remember box was unticked: the account is saved without its password.
                Brasaria_UserInfo saved = Brasaria_UserInfo.getUserInfoList(activity, false, false).get(0);
                assertEquals(name, saved.getUserName());
                assertEquals("", saved.getUserPwd());
                JSONObject kept = UserCentrePaths.answer("login", new JSONObject().put("uname", name).put("pwd", "secret7")).getJSONObject("userInfo");
                assertEquals(phone ? "13800138000" : "p@example.com", kept.getString(phone ? "phone" : "email"));
              }
          }
        finally
          {
            cfg.setProperty("BindingMode", shipped);
          }
      }

    /** The app's channel (4C) takes Brasaria_SwitchAccount() itself, so the SDK's switching is opened directly. */
    @Test
    public void switchingAccountAndBackOnSwitching() throws Exception
      {
        Brasaria_UserInfo.save(activity, savedUser(name()));
        Brasaria_Authority.SwitchAccount(activity);
        ShadowLooper.idleMainLooper();
        Dialog tabs = dialog();
        String name = ((EditText) tabs.findViewById(R.id.brasaria_login_editText)).getText().toString();
        click(tabs, R.id.brasaria_login_btn);
        assertSignedIn("switch true", name);
        game.calls.clear();
        Brasaria_Authority.SwitchAccount(activity);
        ShadowLooper.idleMainLooper();
        back(dialog());
        assertEquals("[switch false]", game.calls.toString());
      }

    /** The register page's own checks: all digits, bad characters, the agreement box. */
    @Test
    public void registerPageChecks() throws Exception
      {
        Dialog tabs = tabs();
        click(tabs, R.id.brasaria_regist_title);
        String[][] cases = {
            { "12345678", "brasaria_regist_tip_username_allnum" },
            { "abc$defg", "brasaria_regist_tip_username_formaterror" },
            { "abc defg", "brasaria_regist_tip_username_spaces" } };
        type(tabs, R.id.brasaria_regist_pwd_editText, "secret8");
        for (String[] c : cases)
          {
            type(tabs, R.id.brasaria_regist_editText, c[0]);
            click(tabs, R.id.brasaria_regist_btn);
            int id = activity.getResources().getIdentifier(c[1], "string", activity.getPackageName());
            assertEquals(c[0], string(id), ShadowToast.getTextOfLatestToast());
          }
        click(tabs, R.id.brasaria_regist_agreement_layout);
        type(tabs, R.id.brasaria_regist_editText, name());
        click(tabs, R.id.brasaria_regist_btn);
        assertEquals(string(R.string.brasaria_dialog_regist_readagreement), ShadowToast.getTextOfLatestToast());
        assertTrue(game.calls.isEmpty());
      }

    /** Binding skipped: the login is still reported, as the registered user. */
    @Test
    public void skippedBindingStillReportsTheNewUser() throws Exception
      {
        Dialog tabs = tabs();
        click(tabs, R.id.brasaria_regist_title);
        String name = name();
        type(tabs, R.id.brasaria_regist_editText, name);
        type(tabs, R.id.brasaria_regist_pwd_editText, "secret9");
        click(tabs, R.id.brasaria_regist_btn);
        waitFor(() -> dialog() instanceof Brasaria_Authority_Binding);
        click(dialog(), R.id.brasaria_binding_phone_skip);
        assertSignedIn("login", name);
      }

    /** A tourist's second login from the tabs: binding the account, then the phone, reports the login. */
    @Test
    public void touristBindingFromTheTabsReportsTheLogin() throws Exception
      {
        Dialog tabs = tabs();
        click(tabs, R.id.brasaria_login_tourist_btn);
        waitForCall();
        game.calls.clear();
        tabs = tabs();
        click(tabs, R.id.brasaria_login_tourist_btn);
        waitFor(() -> dialog() instanceof Brasaria_Authority_Binding_Account);
        String name = name();
        type(dialog(), R.id.brasaria_binding_account_editText, name);
        type(dialog(), R.id.brasaria_binding_account_pwd_editText, "secret10");
        click(dialog(), R.id.brasaria_binding_account_btn);
        waitFor(() -> dialog() instanceof Brasaria_Authority_Binding);
        type(dialog(), R.id.brasaria_binding_phone_editText, "13900139000");
        click(dialog(), R.id.brasaria_binding_phone_btn);
        waitForCall();
        assertEquals("[login]", game.calls.toString());
        assertEquals(name, new JSONObject(game.json).getJSONObject("userInfo").getString("userName"));
      }

    /** The channel login dialog fills in a saved account from its list, and asks for a new password with the account encoded in the URL; the page names the account. */
    @Test
    public void channelLoginPullListAndForgotPassword() throws Exception
      {
        String name = name();
        Brasaria_UserInfo.save(activity, savedUser(name));
        Dialog d = new Brasaria_Authority_Brasaria_Login(activity, R.style.brasaria_LoginDialog);
        d.show();
        type(d, R.id.brasaria_login_editText, "");
        click(d, R.id.brasaria_login_input_pull);
        android.widget.ListView list = (android.widget.ListView) dialog().findViewById(R.id.brasaria_pulllist_listview);
        ShadowLooper.idleMainLooper();
        org.robolectric.Shadows.shadowOf(list).performItemClick(0);
        assertEquals(name, ((EditText) d.findViewById(R.id.brasaria_login_editText)).getText().toString());
        assertEquals("secret6", ((EditText) d.findViewById(R.id.brasaria_login_pwd_editText)).getText().toString());
        click(d, R.id.brasaria_login_findpwd_layout);
        String url = org.robolectric.Shadows.shadowOf(findWebView(dialog().getWindow().getDecorView())).getLastLoadedUrl();
        assertEquals("http://localhost:18080/ucenter/sdk/forgetPwd.do?jsonStr="
                + android.net.Uri.encode(new JSONObject().put("uname", Brasaria_Statics.base64encode(name)).toString()), url);
        assertTrue(new String(new java.net.URL(url).openStream().readAllBytes(), "UTF-8").contains("Account " + name + " exists"));
      }

    private static android.webkit.WebView findWebView(View v)
      {
        if (v instanceof android.webkit.WebView)
            return (android.webkit.WebView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
              {
                android.webkit.WebView w = findWebView(((android.view.ViewGroup) v).getChildAt(i));
                if (w != null)
                    return w;
              }
        return null;
      }
  }
