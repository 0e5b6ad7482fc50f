package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for the user centre (sign-in service, config initUserUrl = /ucenter): accounts kept in
 * memory. POST /ucenter/uMember/userLoginMgr.do with jsonStr=DES({"common":{"interfaceId"},"options":{...}})&dk=...;
 * the answer is DES({"status":0,"userInfo":{"id","palmId","userName","phone","email","token"}}) or a status:
 * 1 name taken, 2 no such account, 3 wrong password, 4 unknown token, 5 bad request.
 * Also the web pages /ucenter/sdk/forgetPwd.do (jsonStr={"uname":URL-encoded Base64 of the name}:
 * says whether that account exists) and /ucenter/sdk/toProtocol.do.
 */
public class UserCentrePaths
  {
    static class Account
      {
        String id, uname = "", pwd = "", phone = "", email = "";
      }

    private static final Map<String, Account> byName = new HashMap<String, Account>();
    private static final Map<String, Account> byDevice = new HashMap<String, Account>();
    private static final Map<String, Account> byToken = new HashMap<String, Account>();
    private static int nextId = 10001;

    static void register(HttpServer server)
      {
        server.createContext("/ucenter/uMember/userLoginMgr.do", new HttpHandler()
          {
            public void handle(HttpExchange exchange) throws IOException
              {
                String answer;
                try
                  {
                    JSONObject req = StubServer.desField(exchange, "jsonStr");
                    answer = answer(req.getJSONObject("common").getString("interfaceId"), req.getJSONObject("options")).toString();
                  }
                catch (Exception e)
                  {
                    answer = "{\"status\":5,\"desc\":\"bad request\"}";
                  }
                StubServer.reply(exchange, 200, StubServer.des(answer));
              }
          });
        HttpHandler page = new HttpHandler()
          {
            public void handle(HttpExchange exchange) throws IOException
              {
                StubServer.reply(exchange, 200, "<html><body>" + exchange.getRequestURI().getPath() + "</body></html>");
              }
          };
        server.createContext("/ucenter/sdk/forgetPwd.do", new HttpHandler()
          {
            public void handle(HttpExchange exchange) throws IOException
              {
                String text;
                try
                  {
                    String uname = new JSONObject(StubServer.form(exchange.getRequestURI().getRawQuery()).get("jsonStr")).getString("uname");
                    uname = new String(Base64.getDecoder().decode(URLDecoder.decode(uname, StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
                    text = "Account " + uname + (exists(uname) ? " exists" : " does not exist");
                  }
                catch (Exception e)
                  {
                    text = "bad request";
                  }
                StubServer.reply(exchange, 200, "<html><body>" + text + "</body></html>");
              }
          });
        server.createContext("/ucenter/sdk/toProtocol.do", page);
      }

    public static synchronized JSONObject answer(String interfaceId, JSONObject options) throws Exception
      {
        String uname = options.optString("uname");
        Account account = null;
        if (interfaceId.equals("login"))
          {
            account = byName.get(uname);
            if (account == null)
                return status(2);
            if (!account.pwd.equals(options.optString("pwd")))
                return status(3);
          }
        else if (interfaceId.equals("regist"))
          {
            if (byName.containsKey(uname))
                return status(1);
            account = create();
            account.uname = uname;
            account.pwd = options.optString("pwd");
            byName.put(uname, account);
          }
        else if (interfaceId.equals("registQuick"))
          {
            account = byDevice.get(options.optString("deviceId"));
            if (account == null)
              {
                account = create();
                byDevice.put(options.optString("deviceId"), account);
              }
          }
        else
          {
            account = byToken.get(options.optString("token"));
            if (account == null)
                return status(4);
            if (interfaceId.equals("bindAccount"))
              {
                if (!account.uname.equals("") || byName.containsKey(uname))
                    return status(1);
                account.uname = uname;
                account.pwd = options.optString("pwd");
                byName.put(uname, account);
              }
            else if (interfaceId.equals("bindPhone"))
                account.phone = options.optString("phone");
            else if (interfaceId.equals("bindEmail"))
                account.email = options.optString("email");
            else
                return status(5);
          }
        String token = UUID.randomUUID().toString();
        byToken.put(token, account);
        JSONObject user = new JSONObject().put("id", account.id).put("palmId", "palm" + account.id)
                .put("userName", account.uname).put("phone", account.phone).put("email", account.email).put("token", token);
        return status(0).put("userInfo", user);
      }

    static synchronized boolean exists(String uname)
      {
        return byName.containsKey(uname);
      }

    /** The palmId of the user a token was given to, or null. */
    static synchronized String palmIdOfToken(String token)
      {
        Account account = byToken.get(token);
        return account == null ? null : "palm" + account.id;
      }

    private static Account create()
      {
        Account account = new Account();
        account.id = String.valueOf(nextId++);
        return account;
      }

    private static JSONObject status(int status) throws Exception
      {
        return new JSONObject().put("status", status);
      }
  }
