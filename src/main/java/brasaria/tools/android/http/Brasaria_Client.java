/*
 * Declares the operations an HTTP client offers: point it at a URL with update, choose GET or a
 * POST body, add headers, proxy and timeout, then run call to get the response body as bytes or
 * written to a file. close drops the connection. Brasaria_Go_Http picks an implementation for each
 * request and drives it through these calls in that order.
 */
package brasaria.tools.android.http;

import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

public abstract class Brasaria_Client {

	/** 本类的 TAG */
	public static final String TAG = "brasaria_http";

	/**
	 * 更新当前http链接
	 * 
	 * @param url
	 */
	public abstract void update(String url);

	/**
	 * 连接 get
	 * 
	 * @return 文本
	 * @throws IOException
	 */
	public abstract byte[] call() throws IOException,
			KeyManagementException, NoSuchAlgorithmException;

	/**
	 * 连接 get
	 * 
	 * @return 是文件
	 * @throws IOException
	 */
	public abstract boolean call(File conPath, Handler h, int downType)
			throws IOException;

	/**
	 * 设置链接超时时间
	 * 
	 * @param timeOut
	 */
	public abstract void SetTimeOut(int timeOut);

	/**
	 * 设置 发包值
	 * 
	 * @param PostValue
	 */
	public abstract void setPostValue(byte[] PostValue);

	/**
	 * 设置 get
	 * 
	 */
	public abstract void SetGet();

	/**
	 * 设置 proxy
	 * 
	 * @param proxy
	 * @param port
	 */
	public abstract void setProxy(String proxy, int port);

	/**
	 * 设置 Key-Value
	 * 
	 * @param key
	 * @param value
	 */
	public abstract void setHeader(String key, String value);

	/**
	 * 关闭链接
	 */
	public abstract void close();

}
