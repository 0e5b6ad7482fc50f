/*
 * Runs one HTTP request and returns its body as a string or as bytes, reporting failure as null
 * plus a code in mErrorCode. Each request builds a new client, the SSL one when the URL starts
 * with https in any letter case. The client is set up in a fixed order: URL first, then GET or a
 * UTF-8 POST body with its Content-Type, then caller headers, three network headers from
 * ConnectivityManager, and the timeout. Client exceptions are caught, mapped to the error
 * constants, and the connection is closed.
 */
package brasaria.tools.android.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;

import brasaria.tools.android.logs.Logs;

public class Brasaria_Go_Http {

	/** 本类  TAG */
	public static final String TAG = "brasaria_http";
	/** 传入url是空 */
	private static final int mErrorUrl = 1;
	/** 不支持当前字符集 */
	private static final int mErrorUnsupportedEncoding = 2;
	/** 不能解析当前域名 */
	private static final int mErrorUnknownHost = 3;
	/** IO异常 */
	private static final int mErrorIO = 4;
	/** 链接超时 */
	private static final int mErrorTimeOut = 5;
	/** 其他未知错误 */
	private static final int mErrorOther = 1000;

	/** Context */
	private Context mContext;

	/** 异常情况码 */
	private int mErrorCode = 0;

	/** 本类一个client */
	private Brasaria_Client client;

	/** 自定义 超时时间 */
	private int TimeOut = 0;
	/**
	 * Filled as a side effect of getNetType and sent right after it as netWorkTypeName and
	 * networkSubType.
	 */
	private String _strTypeName = "";
	private String _strSubTypeName = "";

	/**
	 * The context may be null; getNetType then reports "0" and leaves the type names as they were.
	 */
	public Brasaria_Go_Http(Context context) {
		mContext = context;
	}

	/**
	 * 设置 连接超时
	 * 
	 * @param timeOut
	 */
	public void SetTimeOut(int timeOut) {
		// 0 keeps the client's own default, which is 30 seconds for Brasaria_ClientProxy.
		TimeOut = timeOut;
	}

	/**
	 * 链接 http post/get 返回文本
	 * 
	 * @param url
	 * @param body
	 * @param unused
	 * @param isForm
	 * @return
	 */
	@SuppressLint("DefaultLocale")
	public String Get_HttpString(String url, String body,
			boolean unused, boolean isForm, HashMap<String, String> headers, int caFlag)
	{
		byte[] bytes = null;
		String result = null;
		// Cleared first, since the field is shared by every call on this object.
		mErrorCode = 0;
		if (url == null || url.equals(""))
		{
			mErrorCode = mErrorUrl;
			Logs.e(TAG, "Brasaria_Go_Http, mErrorCode == " + mErrorCode + ", url == " + url);
			return result;
		}

		if (body != null) {
			Logs.i(TAG,"*********************Go_HttpConnect data********************");
			Logs.i(TAG, body);
			Logs.i(TAG,"************************************************************");
		}

		if (url.toUpperCase().startsWith("HTTPS"))
		{
			client = new Brasaria_SSLClientProxy_ex(mContext);
		}
		else
		{
			client = new Brasaria_ClientProxy();
		}
		// update must come before the setHeader calls below, which need the header table it
		// creates.
		client.update(url);

		// A null body means GET; an empty string still makes a POST with Content-Length 0.
		if (body == null)
		{
			client.SetGet();
		}
		else
		{
			try
			{
				client.setPostValue(body.getBytes("UTF-8"));
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
				mErrorCode = mErrorUnsupportedEncoding;
				Logs.e(TAG, "Brasaria_Go_Http, mErrorCode == " + mErrorCode);
				return result;
			}

			if (isForm)
			{
				client.setHeader("Content-Type", "application/x-www-form-urlencoded");
			}
			else
			{
				client.setHeader("Content-Type", "text/plain");
			}
		}

		// Caller headers are set after Content-Type, so a caller's Content-Type replaces it; null
		// values are skipped by the client.
		if ((headers != null) && (headers.size() > 0)) {
			Iterator<String> iterator = headers.keySet().iterator();
			while (iterator.hasNext())
			{
				String key = iterator.next();
				client.setHeader(key, headers.get(key));
			}
		}

		// getNetType runs before the next two lines read _strTypeName and _strSubTypeName, so they
		// describe the current network. When it returns early, the fields keep their previous
		// values.
		client.setHeader("workNetType", getNetType(mContext));
		client.setHeader("netWorkTypeName", _strTypeName);
		client.setHeader("networkSubType", _strSubTypeName);

		if (TimeOut != 0)
		{
			Logs.i(TAG,"go_http, TimeOut == " + TimeOut);
			client.SetTimeOut(TimeOut);
		}

		// UnknownHostException and SocketTimeoutException are IOException subclasses, so they are
		// caught before it to get their own codes. Exception covers the remaining failures,
		// including the SSL setup exceptions that call declares, and maps them to mErrorOther.
		try
		{
			bytes = client.call();
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
			mErrorCode = mErrorUnknownHost;
			Logs.e("msg", "e == " + e);
			client.close();
		}
		catch (SocketTimeoutException e)
		{
			e.printStackTrace();
			mErrorCode = mErrorTimeOut;
			Logs.e("msg", "e == " + e);
			client.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			mErrorCode = mErrorIO;
			Logs.e("msg", "e == " + e);
			client.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			mErrorCode = mErrorOther;
			Logs.e("msg", "e == " + e);
			client.close();
		}

		// Any caught failure returns null here.
		if (mErrorCode != 0)
		{
			Logs.e(TAG, "Brasaria_Go_Http, mErrorCode == " + mErrorCode + ", url == " + url);
			return result;
		}

		if (bytes != null)
		{
			try
			{
				// The body is decoded as UTF-8 and trimmed, so leading and trailing whitespace or
				// newlines are dropped.
				result = new String(bytes, "UTF-8").trim();
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
				mErrorCode = mErrorUnsupportedEncoding;
				Logs.e(TAG, "Brasaria_Go_Http, mErrorCode == " + mErrorCode + ", url == " + url);
				return result;
			}
		}

		if (result != null) {
			Logs.i(TAG,"**************************Go_HttpConnect结果******************");
			Logs.i(TAG, result);
			Logs.i(TAG,"**************************************************************");
		}

		return result;

	}

	/**
	 * 链接 http post/get 返回bytes
	 * 
	 * @param url
	 * @param body
	 * @param unused
	 * @param isForm
	 * @return
	 */
	@SuppressLint("DefaultLocale")
	public byte[] Get_HttpBytes(String url, String body,
			boolean unused, boolean isForm, HashMap<String, String> headers,  int caFlag)
	{
		// Follows the same steps as Get_HttpString but returns the raw body bytes untrimmed, and
		// its error logs carry only the code, without the URL.
		byte[] bytes = null;
		mErrorCode = 0;
		if (url == null || url.equals(""))
		{
			mErrorCode = mErrorUrl;
			Logs.e(TAG, "Brasaria_Go_Http, mErrorCode == " + mErrorCode);
			return bytes;
		}

		if (body != null) {
			Logs.i(TAG,"*********************Go_HttpConnect data********************");
			Logs.i(TAG, body);
			Logs.i(TAG,"************************************************************");
		}

		if (url.toUpperCase().startsWith("HTTPS"))
		{
			client = new Brasaria_SSLClientProxy_ex(mContext);
		}
		else
		{
			client = new Brasaria_ClientProxy();
		}
		client.update(url);

		if (body == null)
		{
			client.SetGet();
		}
		else
		{
			try
			{
				client.setPostValue(body.getBytes("UTF-8"));
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
				mErrorCode = mErrorUnsupportedEncoding;
				Logs.e(TAG, "Brasaria_Go_Http, mErrorCode == " + mErrorCode);
				return bytes;
			}

			if (isForm)
			{
				client.setHeader("Content-Type", "application/x-www-form-urlencoded");
			}
			else
			{
				client.setHeader("Content-Type", "text/plain");
			}
		}

		if ((headers != null) && (headers.size() > 0)) {
			Iterator<String> iterator = headers.keySet().iterator();
			while (iterator.hasNext())
			{
				String key = iterator.next();
				client.setHeader(key, headers.get(key));
			}
		}
		client.setHeader("workNetType", getNetType(mContext));
		client.setHeader("netWorkTypeName", _strTypeName);
		client.setHeader("networkSubType", _strSubTypeName);

		if (TimeOut != 0)
		{
			Logs.i(TAG,"go_http, TimeOut == " + TimeOut);
			client.SetTimeOut(TimeOut);
		}

		try
		{
			bytes = client.call();
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
			mErrorCode = mErrorUnknownHost;
			client.close();
		}
		catch (SocketTimeoutException e)
		{
			e.printStackTrace();
			mErrorCode = mErrorTimeOut;
			client.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			mErrorCode = mErrorIO;
			client.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			mErrorCode = mErrorOther;
			client.close();
		}

		if (mErrorCode != 0)
		{
			Logs.e(TAG, "Brasaria_Go_Http, mErrorCode == " + mErrorCode);
			// Returns null on any failure; a successful empty response gives an empty array, not
			// null.
			return null;
		}
		return bytes;
	}
	
	/**
	 * Maps the active network to "1" for Wi-Fi, "2" for mobile and "0" otherwise, including when
	 * there is no context or no connected network. It also stores the type name and the subtype
	 * name in the fields sent alongside; the subtype is blank for Wi-Fi.
	 */
	private String getNetType(Context context) {
        String netType = "0";

        if (context == null) {
            return netType;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if ((networkInfo == null) || (!networkInfo.isConnected())) {
            return netType;
        }

        _strTypeName = networkInfo.getTypeName();
        Logs.i("msg", "_strTypeName == " + _strTypeName);

        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            netType = "1";
            _strSubTypeName = "";
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            netType = "2";
            _strSubTypeName = networkInfo.getSubtypeName();
        } else {
            _strSubTypeName =networkInfo.getSubtypeName();
        } 
        Logs.i("msg", "_strSubTypeName == " + _strSubTypeName);
        return netType;
    }

}
