package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the statistics and log-monitor server: the SDK's log POST (crash and order logs),
 * answered with logConfigs and validLogs, and the multipart crash / no-response uploads. Everything
 * received is kept for the tests.
 */
public class LogPaths
  {
    public static final String STATISTICS = "/statistics/sdk/log";

    /** Request JSON of every statistics POST taken. */
    public static final List<String> logs = new CopyOnWriteArrayList<String>();

    /** Every multipart upload taken. */
    public static final List<Upload> uploads = new CopyOnWriteArrayList<Upload>();

    /** While set, the statistics path answers 503 (a test's own call). */
    public static volatile boolean down;

    public static class Upload
      {
        public String path;
        public String json;
        public String fileName;
        public byte[] file;
      }

    static void register(HttpServer server)
      {
        server.createContext(STATISTICS, LogPaths::statistics);
        server.createContext("/logmonitor/sdk/upload/crash", LogPaths::upload);
        server.createContext("/logmonitor/sdk/upload/noresponse", LogPaths::upload);
      }

    static void statistics(HttpExchange exchange) throws IOException
      {
        String body = StubServer.body(exchange);
        if (down)
          {
            StubServer.reply(exchange, 503, "");
            return;
          }
        JSONArray valid = new JSONArray();
        try
          {
            JSONArray list = new JSONObject(body).getJSONArray("logs");
            for (int i = 0; i < list.length(); i++)
                valid.put(list.getJSONObject(i).getString("id"));
          }
        catch (Exception e)
          {
            StubServer.reply(exchange, 400, "");
            return;
          }
        logs.add(body);
        StubServer.reply(exchange, 200, "{\"logConfigs\":[],\"validLogs\":" + valid + "}");
      }

    static void upload(HttpExchange exchange) throws IOException
      {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        // ISO-8859-1 keeps every byte of the file part as one char.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Upload upload = new Upload();
        upload.path = exchange.getRequestURI().getPath();
        for (String part : body.split(java.util.regex.Pattern.quote(boundary)))
          {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0)
                continue;
            String head = part.substring(0, end);
            String content = part.substring(end + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            if (head.contains("name=\"jsonStr\""))
                upload.json = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            else if (head.contains("name=\"uploadFile\""))
              {
                int name = head.indexOf("filename=\"") + 10;
                upload.fileName = head.substring(name, head.indexOf('"', name));
                upload.file = content.getBytes(StandardCharsets.ISO_8859_1);
              }
          }
        if (upload.json == null || upload.file == null)
          {
            StubServer.reply(exchange, 400, "");
            return;
          }
        uploads.add(upload);
        StubServer.reply(exchange, 200, "{\"status\":\"0\"}");
      }
  }
