/*
 * Sends HTTP requests on a background task and hands the outcome to a ResponseCallback as a
 * Bundle. A sendRequest overload packs the URL, the parameters, the header JSON and the method
 * code into a Bundle under short keys. RequestTask then runs executeRequest off the calling
 * thread, and openConnection prepares the connection and its method. executeRequest reuses the
 * same Bundle: it clears it and refills it with the status code, a result flag, the body text and
 * the response headers as JSON. All callers share one instance from getInstance, and so they also
 * share its timeout field.
 */
package com.solsatra.android2d.iap.utils;

import android.os.Bundle;
import android.text.TextUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class IABRequestHandler
{
    /**
     * Created on the first getInstance call and returned unchanged afterwards.
     */
    private static IABRequestHandler instance = null;

    /**
     * Method codes stored under key "a3" and compared in both executeRequest and openConnection.
     */
    public final int methodGet = 0;
    public final int methodPost = 1;
    public final int methodPut = 2;

    //Time (miliseconds) to wait for the server to respond before timing out
    private int timeout = 10000;

    /**
     * The value becomes the connect timeout in openConnection, and every sendRequest call
     * overwrites it.
     */
    void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    int getTimeout()
    {
        return timeout;
    }

    public static IABRequestHandler getInstance()
    {
        if (instance == null)
            instance = new IABRequestHandler();
        return instance;
    }

    /**
     * Sends no extra request headers.
     */
    public void sendRequest(String url, String params, ResponseCallback callback)
    {
        sendRequest(url, params, null, callback);
    }

    public void sendRequest(String url, String params, String requestProperties, ResponseCallback callback)
    {
        // The shorter overloads always pass 10000 ms, which replaces any timeout set earlier.
        sendRequest(url, params, requestProperties, 10000, callback);
    }

    //sends a GET request to the given URL with the given parameters
    public void sendRequest(String url, String params, String requestProperties, int timeout, ResponseCallback callback)
    {
        // The timeout goes into the shared field, not into the Bundle, and openConnection reads it
        // only when the task runs.
        setTimeout(timeout);
        Bundle b = new Bundle();
        // Input keys are a1 for the URL, a2 for the params, a7 for the header JSON and a3 for the
        // method. executeRequest reads these same keys back.
        b.putString("a1", url);
        b.putString("a2", params);
        b.putString("a7", requestProperties);
        b.putInt("a3", methodGet);
        // The Bundle reaches RequestTask.doInBackground, which does the blocking work.
        new RequestTask(callback).execute(b, null);
    }

    //Sends a HTTPUrlConnection Get or POST to 'url' using the params as parameters and blocks -> do not call this from the UI thread
    //Returns a bundle with the response, identical to the one the callback is called with in sendRequest
    private Bundle executeRequest(Bundle b)
    {
        try
        {
            String url = b.getString("a1");
            String params = b.getString("a2");
            String reqProp = b.getString("a7");
            int requestType = b.getInt("a3");

            // An empty string lets the isEmpty and length checks below run without null checks.
            if (params == null)
                params = "";

            String joinChar = "";
            if (url.contains("?"))
                joinChar = "&";
            else
                joinChar = "?";

            URL serverAddress = null;
            // POST and PUT keep params out of the URL because they go in the body. GET appends
            // them verbatim, so the caller must encode them first, for example with encodeUrl.
            if (requestType == methodPost || requestType == methodPut || TextUtils.isEmpty(params))
                serverAddress = new URL(url);
            else
                serverAddress = new URL(url + joinChar + params);
            // If openConnection failed it returns null, the next call on it throws, and the outer
            // catch then reports result -1.
            HttpURLConnection connection = this.openConnection(serverAddress, requestType);

            /**
             * 将请求属性加入到头信息中
             */
            if (!TextUtils.isEmpty(reqProp)) {
                try {
                    // reqProp must be a JSON object of header name to value, such as
                    // {"Accept":"text/plain"}. Empty values are skipped, and malformed JSON is
                    // ignored, so the request goes out without those headers.
                    JSONObject jo = new JSONObject(reqProp);

                    Iterator it = jo.keys();
                    while (it.hasNext()) {
                        String key = it.next().toString();
                        String value = jo.getString(key);

                        if (!TextUtils.isEmpty(value)) {
                            connection.setRequestProperty(key, value);
                        }
                    }
                } catch (JSONException je) {

                }

            }
            if (requestType == methodPost || requestType == methodPut)
            {
                if (!TextUtils.isEmpty(params))
                {
                    // A body is written only for POST or PUT with non-empty params, using
                    // fixed-length streaming sized by params.length().
                    connection.setFixedLengthStreamingMode(params.length());
                    OutputStream os = connection.getOutputStream();
                    os.write(params.getBytes(), 0, params.length());
                    os.flush();
                }
            }

            // The request is actually sent here, and the call blocks until the status line
            // arrives.
            int responseCode = connection.getResponseCode();
            // The input keys are removed so the returned Bundle holds only results.
            b.clear();

            //to get response headers
            JSONObject headers = new JSONObject();
            // The null-key entry, which holds the status line, is skipped. Multiple values are
            // joined with spaces, so ["a","b"] becomes "a b".
            Map<String, List<String>> headerFields = connection.getHeaderFields();

            if (headerFields != null)
            {
                for (Map.Entry<String, List<String>> entry : headerFields.entrySet())
                {
                    try
                    {
                        if (entry.getKey() != null)
                        {
                            Iterator<String> it = entry.getValue().iterator();
                            StringBuffer sb = new StringBuffer();

                            sb.append(it.next());
                            while (it.hasNext())
                            {
                                sb.append(" ");
                                sb.append(it.next());
                            }

                            headers.put(entry.getKey().toString(), sb.toString());
                        }
                    }
                    catch (JSONException je)
                    {
                    }
                }
            }

            // Key a6 holds the status code. Key a5 holds the result flag: 2 by default, 1 for 200
            // or 201, and -1 when an exception occurs. Key a4 holds the body text.
            b.putInt("a6", responseCode);
            b.putInt("a5", 2);
            // Only 200 and 201 count as success. Every other code, including 204, is read from the
            // error stream.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED)
            {
                InputStream is = connection.getInputStream();
                String response = SUtils.convertInputStreamToString(is);
                b.putInt("a5", 1);
                b.putString("a4", TextUtils.isEmpty(response) ? "" : response);
            }
            else
            {
                InputStream is = connection.getErrorStream();
                String response = SUtils.convertInputStreamToString(is);
                b.putString("a4", TextUtils.isEmpty(response) ? "" : response);
            }

            if (headers != null)
            {
                // Response headers come back under a7, the same key that carried the request
                // headers in.
                b.putString("a7", headers.toString());
            }
        }

        catch (Exception e)
        {
            // Any partial results are dropped, and a4 carries the exception message, which can be
            // null.
            b.clear();
            b.putInt("a5", -1);
            b.putString("a4", e.getMessage());
        }

        return b;
    }

    //URL-encodes the string as UTF-8
    public String encodeUrl(String s)
    {
        // Returns "" if encoding throws, for example on null input. "a b&c" becomes "a+b%26c".
        String result = "";
        try
        {

            result = URLEncoder.encode(s, "UTF-8");
        }
        catch (Exception e)
        {
        }
        return result;
    }

    private boolean isHttps(String url)
    {
        // This matches "https" anywhere in the string, not only in the scheme.
        if (url.indexOf("https") != -1)
            return true;
        else
            return false;
    }

    //预处理 https
    private HttpURLConnection openConnection(URL serverAddress, int requestType)
    {
        HttpURLConnection connection = null;

        try
        {
            HttpsURLConnection.setDefaultHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());

            if (isHttps(serverAddress.toString()))
                connection = (HttpsURLConnection) serverAddress.openConnection();
            else
                connection = (HttpURLConnection) serverAddress.openConnection();

            connection.setConnectTimeout(getTimeout()); //milliseconds
            connection.setDoInput(true);
            connection.setUseCaches(false);
            // This is a static setting, so it applies to every HttpURLConnection in the process.
            HttpURLConnection.setFollowRedirects(true);

            connection.setRequestProperty("Connection", "Keep-Alive");

            // POST and PUT enable output so that getOutputStream is allowed. Any other code keeps
            // the default method.
            if (requestType == methodPost)
            {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
            }
            else if (requestType == methodGet) //get
            {
                connection.setRequestMethod("GET");
            }
            else if (requestType == methodPut) //put
            {
                connection.setDoOutput(true);
                connection.setRequestMethod("PUT");
            }
        }
        catch (Exception e)
        {

        }

        // Returns null if anything above threw.
        return connection;
    }

    //Runs the request in the background and passes the result bundle to the callback
    class RequestTask extends IABAsyncTask
    {

        /**
         * When this is null, the result Bundle is simply dropped.
         */
        ResponseCallback listener = null;

        public RequestTask(ResponseCallback callback)
        {
            listener = callback;
        }

        @Override
        protected Integer doInBackground(Bundle b)
        {
            // The callback runs on the background thread, not on the UI thread.
            Bundle r = executeRequest(b);

            if (listener != null)
                listener.onResponse(r);
            return new Integer(0);
        }

    }

}
