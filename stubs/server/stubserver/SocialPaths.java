package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the GSC server (rank lists, friends: DES-wrapped "secretStr=" bodies, JSON answers
 * with status "0" for success, "1" for failure) and the customer-service server (its pages, the
 * reply list, closing and rating a question). Everything is kept in memory.
 */
public class SocialPaths
  {
    /** rankListId -> userId -> {userId, nickName, phone, score, level, time}. */
    static final Map<String, Map<String, JSONObject>> rankLists = new HashMap<String, Map<String, JSONObject>>();
    /** palmId -> {palmId, nickName, score, scoreDesc}. */
    static final Map<String, JSONObject> friendUsers = new LinkedHashMap<String, JSONObject>();
    static final Map<String, Set<String>> friends = new HashMap<String, Set<String>>();
    /** Friend requests {from, to, state}: state "0" waiting, "1" agreed, "2" refused. */
    static final List<String[]> friendRequests = new ArrayList<String[]>();
    /** qid -> {qid, title, status (1 waiting, 2 answered, 3 closed), repalyList, score, comment}. */
    public static final Map<String, JSONObject> questions = new LinkedHashMap<String, JSONObject>();
    static String lastClosedQid;
    static final int TOP_NN = 10;

    static void register(HttpServer server)
      {
        gsc(server, "submitRankScore", p -> submitRankScore(p));
        gsc(server, "editRankUser", p -> editRankUser(p));
        gsc(server, "selectRankList", p -> selectRankList(p));
        gsc(server, "selectRankTopNN", p -> selectRankTopNN(p));
        gsc(server, "friendLookUp", p -> friendLookUp(p));
        gsc(server, "friendAdd", p -> friendAdd(p));
        gsc(server, "friendAddInfo", p -> friendAddInfo(p));
        gsc(server, "friendReply", p -> friendReply(p));
        gsc(server, "friendAddResult", p -> friendAddResult(p));
        gsc(server, "friendRecommended", p -> friendRecommended(p));
        gsc(server, "friendUploadScore", p -> friendUploadScore(p));
        gsc(server, "friendAllRankList", p -> friendAllRankList(p));
        gsc(server, "friendRankList", p -> friendRankList(p));
        gsc(server, "friendNickName", p -> friendNickName(p));
        gsc(server, "friendWinningList", p -> friendWinningList(p));
        service(server, "/service/index.htm", f -> indexPage());
        service(server, "/service/ask.htm", f -> ask(f));
        service(server, "/service/answer.htm", f -> answer(f));
        service(server, "/service/addQuestion.htm", f -> addQuestionPage(f));
        service(server, "/service/replyList.htm", f -> replyList(f));
        service(server, "/service/closeQuestion.htm", f -> closeQuestion(f));
        service(server, "/service/evaluate.htm", f -> evaluate(f));
      }

    interface Handler<T>
      {
        String answer(T request) throws Exception;
      }

    /** A GSC path: the body "secretStr=<DES of the JSON>" is decrypted, the answer is plain JSON. */
    static void gsc(HttpServer server, String name, Handler<JSONObject> handler)
      {
        server.createContext("/activity/sdk/" + name + ".htm", exchange -> {
            String answer;
            try
              {
                JSONObject params = StubServer.desField(exchange, "secretStr");
                synchronized (SocialPaths.class)
                  {
                    answer = handler.answer(params);
                  }
              }
            catch (Exception e)
              {
                answer = fail("bad request: " + e);
              }
            StubServer.reply(exchange, 200, answer);
          });
      }

    /** A customer-service path: form fields from the query and the body. */
    static void service(HttpServer server, String path, Handler<Map<String, String>> handler)
      {
        server.createContext(path, exchange -> {
            String answer;
            try
              {
                Map<String, String> form = StubServer.form(exchange.getRequestURI().getRawQuery());
                form.putAll(StubServer.form(StubServer.body(exchange)));
                synchronized (SocialPaths.class)
                  {
                    answer = handler.answer(form);
                  }
              }
            catch (Exception e)
              {
                answer = fail("bad request: " + e);
              }
            StubServer.reply(exchange, 200, answer);
          });
      }

    static String ok(Object... keyValues) throws JSONException
      {
        JSONObject answer = new JSONObject().put("status", "0");
        for (int i = 0; i < keyValues.length; i += 2)
            answer.put((String) keyValues[i], keyValues[i + 1]);
        return answer.toString();
      }

    static String fail(String msg)
      {
        try
          {
            return new JSONObject().put("status", "1").put("msg", msg).toString();
          }
        catch (JSONException e)
          {
            return "{\"status\":\"1\"}";
          }
      }

    static String md5(String text) throws Exception
      {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
        return String.format("%032x", new BigInteger(1, digest));
      }

    static long number(String text)
      {
        try
          {
            return Long.parseLong(text.trim());
          }
        catch (Exception e)
          {
            return Long.MIN_VALUE;
          }
      }

    /** Highest score first; on a tie, the earlier one. */
    static List<JSONObject> sorted(Iterable<JSONObject> entries)
      {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject entry : entries)
            if (!entry.optString("score").isEmpty())
                list.add(entry);
        Collections.sort(list, Comparator.comparingLong((JSONObject e) -> -number(e.optString("score")))
            .thenComparingLong(e -> number(e.optString("time"))));
        return list;
      }

    static JSONArray ranked(List<JSONObject> list, int max) throws JSONException
      {
        JSONArray array = new JSONArray();
        for (int i = 0; i < list.size() && i < max; i++)
            array.put(new JSONObject(list.get(i).toString()).put("rank", i + 1));
        return array;
      }

    // Rank lists

    static JSONObject rankUser(String rankListId, String userId) throws JSONException
      {
        Map<String, JSONObject> list = rankLists.computeIfAbsent(rankListId, k -> new LinkedHashMap<String, JSONObject>());
        JSONObject user = list.get(userId);
        if (user == null)
          {
            user = new JSONObject().put("userId", userId).put("nickName", "").put("phone", "").put("score", "");
            list.put(userId, user);
          }
        return user;
      }

    static String submitRankScore(JSONObject p) throws Exception
      {
        String rankListId = p.optString("rankListId"), userId = p.optString("userId"), score = p.optString("score");
        if (rankListId.isEmpty() || userId.isEmpty() || number(score) == Long.MIN_VALUE)
            return fail("rankListId, userId and a numeric score are needed");
        if (!md5(rankListId + userId + score + p.optString("time")).equals(p.optString("reqkey")))
            return fail("reqkey does not match");
        JSONObject user = rankUser(rankListId, userId);
        if (user.optString("score").isEmpty() || number(score) > number(user.optString("score")))
            user.put("score", score).put("level", p.optString("level")).put("time", p.optString("time"));
        return ok("data", user);
      }

    static String editRankUser(JSONObject p) throws Exception
      {
        String rankListId = p.optString("rankListId"), userId = p.optString("userId");
        String nickName = p.optString("nickName"), phone = p.optString("phone");
        if (rankListId.isEmpty() || userId.isEmpty())
            return fail("rankListId and userId are needed");
        if (!md5(rankListId + userId + nickName + phone + p.optString("time")).equals(p.optString("reqkey")))
            return fail("reqkey does not match");
        JSONObject user = rankUser(rankListId, userId);
        if (!nickName.isEmpty())
            user.put("nickName", nickName);
        if (!phone.isEmpty())
            user.put("phone", phone);
        return ok("data", user);
      }

    static String selectRankList(JSONObject p) throws Exception
      {
        Map<String, JSONObject> list = rankLists.get(p.optString("rankListId"));
        if (list == null)
            return fail("no such rank list");
        return ok("data", new JSONObject().put("rankListId", p.optString("rankListId")).put("userCount", sorted(list.values()).size()).put("topNN", TOP_NN));
      }

    static String selectRankTopNN(JSONObject p) throws Exception
      {
        Map<String, JSONObject> list = rankLists.get(p.optString("rankListId"));
        if (list == null)
            return fail("no such rank list");
        JSONArray top = ranked(sorted(list.values()), TOP_NN);
        for (int i = 0; i < top.length(); i++)
            top.getJSONObject(i).remove("phone");
        return ok("data", top);
      }

    // Friends

    /** The signed-in user a request comes from (known to the friends server from then on). */
    static JSONObject friendUser(String palmId) throws JSONException
      {
        if (palmId == null || palmId.isEmpty())
            return null;
        JSONObject user = friendUsers.get(palmId);
        if (user == null)
          {
            user = new JSONObject().put("palmId", palmId).put("nickName", palmId).put("score", "");
            friendUsers.put(palmId, user);
            friends.put(palmId, new HashSet<String>());
          }
        return user;
      }

    static String[] request(String from, String to)
      {
        for (String[] request : friendRequests)
            if (request[0].equals(from) && request[1].equals(to))
                return request;
        return null;
      }

    static JSONObject shown(JSONObject user) throws JSONException
      {
        return new JSONObject().put("palmId", user.optString("palmId")).put("nickName", user.optString("nickName"))
            .put("score", user.optString("score"));
      }

    static String friendLookUp(JSONObject p) throws Exception
      {
        if (friendUser(p.optString("palmId")) == null)
            return fail("not signed in");
        JSONArray users = new JSONArray();
        JSONObject found = friendUsers.get(p.optString("searchPalmId"));
        if (found != null)
            users.put(shown(found));
        return ok("users", users);
      }

    static String friendAdd(JSONObject p) throws Exception
      {
        String palmId = p.optString("palmId"), friendPalmId = p.optString("friendPalmId");
        if (friendUser(palmId) == null)
            return fail("not signed in");
        if (!friendUsers.containsKey(friendPalmId) || friendPalmId.equals(palmId))
            return fail("no such user");
        if (friends.get(palmId).contains(friendPalmId))
            return fail("already friends");
        String[] request = request(palmId, friendPalmId);
        if (request != null && request[2].equals("0"))
            return fail("request already sent");
        friendRequests.remove(request);
        friendRequests.add(new String[] { palmId, friendPalmId, "0" });
        return ok("friendPalmId", friendPalmId);
      }

    static String friendAddInfo(JSONObject p) throws Exception
      {
        String palmId = p.optString("palmId");
        if (friendUser(palmId) == null)
            return fail("not signed in");
        JSONArray messages = new JSONArray();
        for (String[] request : friendRequests)
            if (request[1].equals(palmId) && request[2].equals("0"))
                messages.put(shown(friendUsers.get(request[0])));
        return ok("messages", messages);
      }

    static String friendReply(JSONObject p) throws Exception
      {
        String palmId = p.optString("palmId"), friendPalmId = p.optString("friendPalmId");
        if (friendUser(palmId) == null)
            return fail("not signed in");
        String[] request = request(friendPalmId, palmId);
        if (request == null || !request[2].equals("0"))
            return fail("no such request");
        boolean agree = p.optBoolean("isAgree");
        request[2] = agree ? "1" : "2";
        if (agree)
          {
            friends.get(palmId).add(friendPalmId);
            friends.get(friendPalmId).add(palmId);
          }
        return ok("friendPalmId", friendPalmId, "isAgree", agree);
      }

    static String friendAddResult(JSONObject p) throws Exception
      {
        String palmId = p.optString("palmId");
        if (friendUser(palmId) == null)
            return fail("not signed in");
        JSONArray results = new JSONArray();
        for (String[] request : friendRequests)
            if (request[0].equals(palmId) && !request[2].equals("0"))
                results.put(shown(friendUsers.get(request[1])).put("isAgree", request[2].equals("1")));
        return ok("callResults", results);
      }

    static String friendRecommended(JSONObject p) throws Exception
      {
        String palmId = p.optString("palmId");
        if (friendUser(palmId) == null)
            return fail("not signed in");
        JSONArray users = new JSONArray();
        for (JSONObject user : friendUsers.values())
          {
            String other = user.optString("palmId");
            String[] request = request(palmId, other);
            if (!other.equals(palmId) && !friends.get(palmId).contains(other) && (request == null || !request[2].equals("0")))
                users.put(shown(user));
          }
        return ok("users", users);
      }

    static String friendUploadScore(JSONObject p) throws Exception
      {
        JSONObject user = friendUser(p.optString("palmId"));
        if (user == null)
            return fail("not signed in");
        String score = p.optString("score");
        if (number(score) == Long.MIN_VALUE)
            return fail("score is not a number");
        if (user.optString("score").isEmpty() || number(score) > number(user.optString("score")))
            user.put("score", score).put("scoreDesc", p.optString("scoreDesc")).put("time", String.valueOf(System.currentTimeMillis()));
        return ok("score", user.optString("score"));
      }

    static String friendAllRankList(JSONObject p) throws Exception
      {
        if (friendUser(p.optString("palmId")) == null)
            return fail("not signed in");
        return ok("rankType", p.optString("rankType"), "users", ranked(sorted(friendUsers.values()), Integer.MAX_VALUE));
      }

    static String friendRankList(JSONObject p) throws Exception
      {
        String palmId = p.optString("palmId");
        if (friendUser(palmId) == null)
            return fail("not signed in");
        List<JSONObject> circle = new ArrayList<JSONObject>();
        circle.add(friendUsers.get(palmId));
        for (String friend : friends.get(palmId))
            circle.add(friendUsers.get(friend));
        return ok("friends", ranked(sorted(circle), Integer.MAX_VALUE));
      }

    static String friendNickName(JSONObject p) throws Exception
      {
        String palmId = UserCentrePaths.palmIdOfToken(p.optString("userToken"));
        String nickName = p.optString("nickName");
        if (palmId == null)
            return fail("not signed in");
        if (nickName.isEmpty())
            return fail("nickName is empty");
        friendUser(palmId).put("nickName", nickName);
        return ok("palmId", palmId, "nickName", nickName);
      }

    /** The winners of an activity: the three best scores. */
    static String friendWinningList(JSONObject p) throws Exception
      {
        if (p.optString("activityId").isEmpty())
            return fail("activityId is empty");
        return ok("activityId", p.optString("activityId"), "users", ranked(sorted(friendUsers.values()), 3));
      }

    // Customer service

    static String escape(String text)
      {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
      }

    static String page(String title, String body)
      {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body><h1>"
            + escape(title) + "</h1>" + body + "</body></html>";
      }

    static String indexPage()
      {
        StringBuilder body = new StringBuilder();
        JSONObject closed = questions.get(lastClosedQid);
        if (closed != null && closed.optInt("score") == 0)
          {
            body.append("<p>Rate the answer to \"").append(escape(closed.optString("title"))).append("\":");
            for (int stars = 1; stars <= 5; stars++)
                body.append(" <a href=\"brasaria-service://evaluate?eval=").append(stars).append("\">").append(stars).append("</a>");
            body.append("</p>");
          }
        body.append("<ul>");
        for (JSONObject q : questions.values())
            body.append("<li><a href=\"brasaria-service://reply?qid=").append(q.optString("qid")).append("&amp;status=")
                .append(q.optInt("status")).append("\">").append(escape(q.optString("title"))).append("</a> (")
                .append(new String[] { "", "waiting", "answered", "closed" }[q.optInt("status")]).append(")</li>");
        body.append("</ul><form method=\"post\" action=\"ask.htm\"><input name=\"title\"><textarea name=\"content\"></textarea>"
            + "<button>Ask</button></form>");
        return page("Customer service", body.toString());
      }

    static JSONObject reply(String replyer, String content) throws JSONException
      {
        return new JSONObject().put("replyer", replyer).put("content", content)
            .put("time", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
      }

    /** The player asks a question, or (with qid) follows one up, which opens it again. */
    static String ask(Map<String, String> f) throws Exception
      {
        String content = f.getOrDefault("content", "");
        JSONObject q = questions.get(f.get("qid"));
        if (q == null)
          {
            String title = f.getOrDefault("title", "");
            if (title.isEmpty())
                return fail("title is empty");
            String qid = String.valueOf(questions.size() + 1);
            q = new JSONObject().put("qid", qid).put("title", title).put("repalyList", new JSONArray());
            questions.put(qid, q);
          }
        q.getJSONArray("repalyList").put(reply("me", content));
        q.put("status", 1);
        return f.containsKey("back") ? page("Sent", "<a href=\"" + escape(f.get("back")) + "\">Back</a>") : indexPage();
      }

    /** The service staff answers a question. */
    static String answer(Map<String, String> f) throws Exception
      {
        JSONObject q = questions.get(f.get("qid"));
        if (q == null || q.optInt("status") == 3)
            return fail("no open question " + f.get("qid"));
        q.getJSONArray("repalyList").put(reply("service", f.getOrDefault("content", "")));
        q.put("status", 2);
        return ok("qid", q.optString("qid"));
      }

    static String addQuestionPage(Map<String, String> f)
      {
        JSONObject q = questions.get(f.get("qid"));
        if (q == null)
            return page("No such question", "");
        return page("Not solved: " + q.optString("title"), "<form method=\"post\" action=\"ask.htm\"><input type=\"hidden\" name=\"qid\" value=\""
            + escape(q.optString("qid")) + "\"><input type=\"hidden\" name=\"back\" value=\"" + escape(f.getOrDefault("back", "index.htm"))
            + "\"><textarea name=\"content\"></textarea><button>Send</button></form>");
      }

    static String replyList(Map<String, String> f) throws Exception
      {
        JSONObject q = questions.get(f.get("qid"));
        if (q == null)
            return fail("no such question");
        return ok("qid", q.optString("qid"), "repalyList", q.getJSONArray("repalyList"));
      }

    static String closeQuestion(Map<String, String> f) throws Exception
      {
        JSONObject q = questions.get(f.get("qid"));
        if (q == null || q.optInt("status") == 3)
            return fail("no open question " + f.get("qid"));
        q.put("status", 3);
        lastClosedQid = q.optString("qid");
        return ok("qid", lastClosedQid);
      }

    static String evaluate(Map<String, String> f) throws Exception
      {
        JSONObject q = questions.get(f.get("qid"));
        int score = (int) number(f.getOrDefault("score", ""));
        if (q == null || q.optInt("status") != 3)
            return fail("no closed question " + f.get("qid"));
        if (score < 1 || score > 5)
            return fail("score must be 1 to 5");
        q.put("score", score).put("comment", f.getOrDefault("comment", ""));
        return ok("qid", q.optString("qid"));
      }
  }
