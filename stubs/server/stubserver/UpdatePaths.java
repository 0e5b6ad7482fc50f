package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the update server: it offers the version set here (none, an optional or a forced
 * update) to any app whose appVer differs from it, answering DES as the SDK's other servers do.
 * The start command chooses with -Dstub.update=none|optional|forced; tests set offer themselves.
 */
public class UpdatePaths
  {
    public static final String CHECK = "/update/check";

    /** "none", "optional" or "forced". */
    public static volatile String offer = System.getProperty("stub.update", "none");

    static final String VERSION = "2.0";

    /** Every update check taken (decrypted JSON). */
    public static final List<String> checks = new CopyOnWriteArrayList<String>();

    static void register(HttpServer server)
      {
        server.createContext(CHECK, UpdatePaths::check);
      }

    /** POST jsonStr=DES(request)&dk=..; answers DES({status, code, url, description, version, fileSize}). */
    static void check(HttpExchange exchange) throws IOException
      {
        try
          {
            JSONObject request = StubServer.desField(exchange, "jsonStr");
            checks.add(request.toString());
            String appVer = request.getJSONObject("common").optString("appVer");
            String code = "none".equals(offer) || VERSION.equals(appVer) ? "0" : "forced".equals(offer) ? "1" : "2";
            JSONObject answer = new JSONObject().put("status", "0").put("code", code)
                    .put("url", "0".equals(code) ? "" : "http://localhost:" + StubServer.PORT + "/update/game-" + VERSION + ".apk")
                    .put("description", "0".equals(code) ? "" : "<b>Version " + VERSION + "</b><br/>New levels.")
                    .put("version", "0".equals(code) ? "" : VERSION)
                    .put("fileSize", "0".equals(code) ? "" : "12.5M");
            StubServer.reply(exchange, 200, StubServer.des(answer.toString()));
          }
        catch (Exception e)
          {
            StubServer.reply(exchange, 400, e.toString());
          }
      }
  }
