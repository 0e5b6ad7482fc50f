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
	private String _strTypeName = "";
	private String _strSubTypeName = "";

	public Brasaria_Go_Http(Context paramContext) {
		mContext = paramContext;
	}

	/**
	 * 设置 连接超时
	 * 
	 * @param paramInt
	 */
	public void SetTimeOut(int paramInt) {
		TimeOut = paramInt;
	}

	/**
	 * 链接 http post/get 返回文本
	 * 
	 * @param paramString1
	 * @param paramString2
	 * @param paramBoolean1
	 * @param paramBoolean2
	 * @return
	 */
	@SuppressLint("DefaultLocale")
	public String Get_HttpString(String paramString1, String paramString2,
			boolean paramBoolean1, boolean paramBoolean2, HashMap<String, String> paramHashMap, int caFlag)
	{
		byte[] arrayOfByte = null;
		String str = null;
		mErrorCode = 0;
		if (paramString1 == null || paramString1.equals(""))
		{
			mErrorCode = mErrorUrl;
			Logs.e(TAG, "Brasaria_Go_Http, mErrorCode == " + mErrorCode + ", url == " + paramString1);
			return str;
		}

		if (paramString2 != null) {
			Logs.i(TAG,"*********************Go_HttpConnect data********************");
			Logs.i(TAG, paramString2);
			Logs.i(TAG,"************************************************************");
		}

		if (paramString1.toUpperCase().startsWith("HTTPS"))
		{
			client = new Brasaria_SSLClientProxy_ex(mContext);
		}
		else
		{
			client = new Brasaria_ClientProxy();
		}
		client.update(paramString1);

		if (paramString2 == null)
		{
			client.SetGet();
		}
		else
		{
			try
			{
				client.setPostValue(paramString2.getBytes("UTF-8"));
			}
			catch (UnsupportedEncodingException localUnsupportedEncodingException1)
			{
				localUnsupportedEncodingException1.printStackTrace();
				mErrorCode = mErrorUnsupportedEncoding;
				Logs.e(TAG, "Brasaria_Go_Http, mErrorCode == " + mErrorCode);
				return str;
			}

			if (paramBoolean2)
			{
				client.setHeader("Content-Type", "application/x-www-form-urlencoded");
			}
			else
			{
				client.setHeader("Content-Type", "text/plain");
			}
		}

		if ((paramHashMap != null) && (paramHashMap.size() > 0)) {
			Iterator<String> localIterator = paramHashMap.keySet().iterator();
			while (localIterator.hasNext())
			{
				String str1 = localIterator.next();
				client.setHeader(str1, paramHashMap.get(str1));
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
			arrayOfByte = client.call();
		}
		catch (UnknownHostException localUnknownHostException)
		{
			localUnknownHostException.printStackTrace();
			mErrorCode = mErrorUnknownHost;
			Logs.e("msg", "e == " + localUnknownHostException);
			client.isClose();
		}
		catch (SocketTimeoutException localSocketTimeoutException)
		{
			localSocketTimeoutException.printStackTrace();
			mErrorCode = mErrorTimeOut;
			Logs.e("msg", "e == " + localSocketTimeoutException);
			client.isClose();
		}
		catch (IOException localIOException)
		{
			localIOException.printStackTrace();
			mErrorCode = mErrorIO;
			Logs.e("msg", "e == " + localIOException);
			client.isClose();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			mErrorCode = mErrorOther;
			Logs.e("msg", "e == " + e);
			client.isClose();
		}

		if (mErrorCode != 0)
		{
			Logs.e(TAG, "Brasaria_Go_Http, mErrorCode == " + mErrorCode + ", url == " + paramString1);
			return str;
		}

		if (arrayOfByte != null)
		{
			try
			{
				str = new String(arrayOfByte, "UTF-8").trim();
			}
			catch (UnsupportedEncodingException localUnsupportedEncodingException2)
			{
				localUnsupportedEncodingException2.printStackTrace();
				mErrorCode = mErrorUnsupportedEncoding;
				Logs.e(TAG, "Brasaria_Go_Http, mErrorCode == " + mErrorCode + ", url == " + paramString1);
				return str;
			}
		}

		if (str != null) {
			Logs.i(TAG,"**************************Go_HttpConnect结果******************");
			Logs.i(TAG, str);
			Logs.i(TAG,"**************************************************************");
		}

		return str;

	}

	/**
	 * 链接 http post/get 返回bytes
	 * 
	 * @param paramString1
	 * @param paramString2
	 * @param paramBoolean1
	 * @param paramBoolean2
	 * @return
	 */
	@SuppressLint("DefaultLocale")
	public byte[] Get_HttpBytes(String paramString1, String paramString2,
			boolean paramBoolean1, boolean paramBoolean2, HashMap<String, String> paramHashMap,  int caFlag)
	{
		byte[] arrayOfByte = null;
		mErrorCode = 0;
		if (paramString1 == null || paramString1.equals(""))
		{
			mErrorCode = mErrorUrl;
			Logs.e(TAG, "Brasaria_Go_Http, mErrorCode == " + mErrorCode);
			return arrayOfByte;
		}

		if (paramString2 != null) {
			Logs.i(TAG,"*********************Go_HttpConnect data********************");
			Logs.i(TAG, paramString2);
			Logs.i(TAG,"************************************************************");
		}

		if (paramString1.toUpperCase().startsWith("HTTPS"))
		{
			client = new Brasaria_SSLClientProxy_ex(mContext);
		}
		else
		{
			client = new Brasaria_ClientProxy();
		}
		client.update(paramString1);

		if (paramString2 == null)
		{
			client.SetGet();
		}
		else
		{
			try
			{
				client.setPostValue(paramString2.getBytes("UTF-8"));
			}
			catch (UnsupportedEncodingException localUnsupportedEncodingException1)
			{
				localUnsupportedEncodingException1.printStackTrace();
				mErrorCode = mErrorUnsupportedEncoding;
				Logs.e(TAG, "Brasaria_Go_Http, mErrorCode == " + mErrorCode);
				return arrayOfByte;
			}

			if (paramBoolean2)
			{
				client.setHeader("Content-Type", "application/x-www-form-urlencoded");
			}
			else
			{
				client.setHeader("Content-Type", "text/plain");
			}
		}

		if ((paramHashMap != null) && (paramHashMap.size() > 0)) {
			Iterator<String> localIterator = paramHashMap.keySet().iterator();
			while (localIterator.hasNext())
			{
				String str = localIterator.next();
				client.setHeader(str, paramHashMap.get(str));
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
			arrayOfByte = client.call();
		}
		catch (UnknownHostException localUnknownHostException)
		{
			localUnknownHostException.printStackTrace();
			mErrorCode = mErrorUnknownHost;
			client.isClose();
		}
		catch (SocketTimeoutException localSocketTimeoutException)
		{
			localSocketTimeoutException.printStackTrace();
			mErrorCode = mErrorTimeOut;
			client.isClose();
		}
		catch (IOException localIOException)
		{
			localIOException.printStackTrace();
			mErrorCode = mErrorIO;
			client.isClose();
		}
		catch (Exception localException)
		{
			localException.printStackTrace();
			mErrorCode = mErrorOther;
			client.isClose();
		}

		if (mErrorCode != 0)
		{
			Logs.e(TAG, "Brasaria_Go_Http, mErrorCode == " + mErrorCode);
			return null;
		}
		return arrayOfByte;
	}
	
	private String getNetType(Context paramContext) {
        String str = "0";

        if (paramContext == null) {
            return str;
        }

        ConnectivityManager localConnectivityManager = (ConnectivityManager)paramContext.getSystemService("connectivity");

        NetworkInfo localNetworkInfo = localConnectivityManager.getActiveNetworkInfo();

        if ((localNetworkInfo == null) || (!localNetworkInfo.isConnected())) {
            return str;
        }

        _strTypeName = localNetworkInfo.getTypeName();
        Logs.i("msg", "_strTypeName == " + _strTypeName);

        if (localNetworkInfo.getType() == 1) {
            str = "1";
            _strSubTypeName = "";
        } else if (localNetworkInfo.getType() == 0) {
            str = "2";
            _strSubTypeName = localNetworkInfo.getSubtypeName();
        } else {
            _strSubTypeName =localNetworkInfo.getSubtypeName();
        } 
        Logs.i("msg", "_strSubTypeName == " + _strSubTypeName);
        return str;
    }

}
