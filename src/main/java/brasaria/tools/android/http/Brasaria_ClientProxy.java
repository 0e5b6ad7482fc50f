/*
 * Speaks HTTP/1.0 over a raw socket. update parses the URL into host, request target and connect
 * address, and the setters fill a header table and body. call then opens a socket, writes the
 * request, reads the response header line by line and reads the body until the server closes. A
 * 301 or 302 reply is followed by parsing its Location and calling again on the same object. The
 * socket passes through secure right after connecting, so a subclass can wrap it. update must run
 * before setHeader, since it creates the header table.
 */
package brasaria.tools.android.http;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import brasaria.tools.android.logs.Logs;

@SuppressWarnings("deprecation")
public class Brasaria_ClientProxy extends Brasaria_Client {

	/** 本类的 TAG */
	public static final String TAG = "brasaria_http";

	/**
	 * Set by setProxy; while true, init leaves proxy and port alone, so later URL changes still
	 * connect through the proxy.
	 */
	private boolean isProxy;
	private String URL;
	private String Host;
	/**
	 * Address and port the socket connects to: the proxy's, or the URL's own host and port.
	 */
	private String proxy;
	private int port;
	
	/**
	 * Used as both the connect timeout and the read timeout, in milliseconds.
	 */
	private int TimeOut = 30 * 1000;
	/** Port when the URL names none. */
	protected int DefaultPort = 80;
	
	/**
	 * Request headers; Hashtable order is not fixed, so headers go out in no set order, and a
	 * second put with the same key replaces the first.
	 */
	private Hashtable<String, String> ht;
	private String Type = "GET";
	private byte[] postData = null;
	private Socket socket;

	@Override
	public void update(String httpURL) {
		init(httpURL);
	}

	@SuppressLint("DefaultLocale")
	private void init(String httpURL) {
		Logs.i(TAG, "Brasaria_ClientProxy, url == " + httpURL);
		String hh = httpURL;
		hh = hh.replaceAll("&amp;", "&");
		// A path-only URL, as a redirect Location may be, reuses the Host from the previous parse.
		if (hh.startsWith("/")) {
			hh = Host + hh;
		} else if (hh.indexOf("://") > 0) {
			hh = hh.substring(hh.indexOf("://") + 3);
		}
		int idx = hh.indexOf("/");
		// No slash after the host means the whole rest is the host and the request target is
		// empty.
		if (idx <= 0) {
			idx = hh.length();
		}
		Host = hh.substring(0, idx);
		if (!isProxy) {
			proxy = Host;
			port = DefaultPort;
			if (Host.indexOf(":") > -1) {
				proxy = Host.substring(0, Host.indexOf(":"));
				port = Integer.parseInt(Host.substring(
						Host.indexOf(":") + 1));
			}
		}
		URL = hh.substring(idx);
		if (ht == null) {
			ht = new Hashtable<String, String>();
		}
		// The Host header always tracks the latest URL, so a redirect to another host updates it.
		ht.put("Host", Host);
	}

	@Override
	public void setPostValue(byte[] postData) {
		this.postData = postData;
		Type = "POST";
	}

	@Override
	public void SetGet() {
		postData = null;
		Type = "GET";
	}

	@Override
	public void SetTimeOut(int TimeOut) {
		this.TimeOut = TimeOut;
	}

	@Override
	public void setProxy(String proxy,int port) {
		this.port = port;
		this.proxy = proxy;
		isProxy = true;
	}

	@Override
	public void setHeader(String key, String value) {
		// Null values are dropped, so a missing value never prints as the text null.
		if (value != null)
			ht.put(key, value);
	}

	private String getHeader() {
		// Through a proxy, the real host also travels in X-Online-Host.
		if (isProxy) {
			setHeader("X-Online-Host", Host);
		}
		StringBuffer sBuffer = new StringBuffer(Type)
		.append(" ")
		.append(URL)
		.append(" HTTP/1.0")
		.append("\r\n");
		Enumeration<String> enumeration = ht.keys();
		while (enumeration.hasMoreElements()) {
			String key = enumeration.nextElement();
			String value = ht.get(key);
			sBuffer.append(key)
			.append(": ")
			.append(value)
			.append("\r\n");
		}
		// Content-Length is always sent, 0 for GET, matching the bytes written after the header.
		if (postData != null) {
			sBuffer.append("Content-Length")
			.append(": ")
			.append(postData.length)
			.append("\r\n");
		}else {
			sBuffer.append("Content-Length")
			.append(": ")
			.append(0)
			.append("\r\n");
		}
		sBuffer.append("\r\n");
		String headStr = sBuffer.toString();
		Logs.i(TAG,"//////////////////set header start///////////////////");
		Logs.i(TAG, headStr);
		Logs.i(TAG, "//////////////////set header end///////////////////");
		return headStr;
	}
	
	@Override
	public void close() {
		if (socket != null) {
			if (!socket.isClosed()){
				try {
					socket.close();
				} catch (IOException e) {
					Logs.i(TAG, "Close Socket is error, ex == " + e);
				}
			}
		}
	}

	@Override
	public byte[] call() throws IOException {
		Vector<String> vRep = new Vector<String>();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Logs.i(TAG,"create new socket");
		// Each call opens a new socket and keeps it in the field so close can reach it, including
		// a close from the caller after an exception.
		socket = new Socket();  
		socket.setTcpNoDelay(true);  
		socket.setSoTimeout(TimeOut);
		socket.connect(new InetSocketAddress(proxy, port), TimeOut);
		socket = secure(socket, Host);
		InputStream in = socket.getInputStream();
		OutputStream net2loc = socket.getOutputStream();
		byte[] bHeader = getHeader().getBytes();
		net2loc.write(bHeader, 0, bHeader.length);
		if (postData != null) {
			net2loc.write(postData, 0, postData.length);
		}
		net2loc.flush();
		boolean ok = true;
		StringBuffer sb = new StringBuffer();
		byte[] by = null;
		while (ok) {
			// Reads the header one byte at a time so no body bytes are pulled into a buffer before
			// the body loop. CR is dropped and LF ends a line, so an empty line marks the header's
			// end. Bytes become chars one to one.
			int b = in.read();
			if (b > -1) {
				if (b == 13) {
					continue;
				}
				if (b == 10) {
					if (sb.toString().equals("")) {
						ok = false;
						setRepHeader(vRep);
						break;
					}
					vRep.addElement(sb.toString());
					sb = new StringBuffer();
				} else {
					sb.append((char) b);
				}
			} else {
				break;
			}
		}
		// Location is looked up under the upper-cased key that setRepHeader stores. The recursive
		// call opens its own socket and its bytes become the result; this connection is then
		// closed below.
		if (getCode(vRep) == 301 || getCode(vRep) == 302) {
			Logs.i(TAG,"302 moved");
			String rep = htRep.get("LOCATION");
			init(rep);
			by = call();
		} else {
			byte[] buffer = new byte[128];
			// The request is HTTP/1.0, so the body is whatever arrives until the server closes;
			// the reply's Content-Length is not consulted.
			while (true) {
				int len = in.read(buffer);
				if (len > -1) {
					bos.write(buffer, 0, len);
				} else {
					break;
				}
			}
		}
		net2loc.close();
		in.close();
		close();
		if (by == null) {
			by = bos.toByteArray();
		}
		Logs.i(TAG,"http call() bytes len == " + by.length);
		bos.close();
		return by;
	}

	@Override
	public boolean call(File conPath, Handler mHand, int downType)
			throws IOException {
		Vector<String> vRep = new Vector<String>();
		Logs.i(TAG,"create new socket");
		socket = new Socket();  
		socket.setTcpNoDelay(true);  
		socket.setSoTimeout(TimeOut);
		socket.connect(new InetSocketAddress(proxy, port), TimeOut);
		socket = secure(socket, Host);
		InputStream in = socket.getInputStream();
		OutputStream net2loc = socket.getOutputStream();
		byte[] bHeader = getHeader().getBytes();
		net2loc.write(bHeader, 0, bHeader.length);
		if (postData != null) {
			net2loc.write(postData, 0, postData.length);
		}
		net2loc.flush();
		boolean ok = true;
		StringBuffer sb = new StringBuffer();
		while (ok) {
			int b = in.read();
			if (b > -1) {
				if (b == 13) {
					continue;
				}
				if (b == 10) {
					if (sb.toString().equals("")) {
						ok = false;
						setRepHeader(vRep);
						break;
					}
					vRep.addElement(sb.toString());
					sb = new StringBuffer();
				} else {
					sb.append((char) b);
				}
			} else {
				break;
			}
		}
		// Same redirect handling; the nested call writes the file and sends its own progress
		// messages.
		if (getCode(vRep) == 301 || getCode(vRep) == 302) {
			Logs.i(TAG,"302 moved");
			String rep = htRep.get("LOCATION");
			init(rep);
			call(conPath, mHand, downType);
		} else {
			FileOutputStream fos;
			// Appends to the existing file only when the server answers 206 with Accept-Ranges:
			// bytes, as for a resumed download; any other reply overwrites the file from the
			// start.
			if (htRep.containsKey("ACCEPT-RANGES")) {
				String range = htRep.get("ACCEPT-RANGES");
				if (range != null) {
					if (range.equals("bytes") && getCode(vRep) == 206) {
						fos = new FileOutputStream(conPath, true);
					} else {
						fos = new FileOutputStream(conPath);
					}
				} else {
					fos = new FileOutputStream(conPath);
				}
			} else {
				fos = new FileOutputStream(conPath);
			}
			byte[] buffer = new byte[128];
			int count = 0;
			while (true) {
				int len = in.read(buffer);
				if (len > -1) {
					fos.write(buffer, 0, len);
					// A progress message goes out every 20 reads, up to 2560 bytes with the
					// 128-byte buffer, and once more at end of stream. arg1 is the file's size on
					// disk and what is the caller's downType.
					if (++count == 20) {
						Message msg = new Message();
						msg.arg1 = (int) conPath.length();
						msg.what = downType;
						mHand.sendMessage(msg);
						count = 0;
					}
				} else {
					Message msg = new Message();
					msg.arg1 = (int) conPath.length();
					msg.what = downType;
					mHand.sendMessage(msg);
					break;
				}
			}
			fos.close();
		}
		net2loc.close();
		in.close();
		close();
		// Returns true on every path that does not throw.
		return true;
	}

	/** The connected socket to talk over; plain here. */
	protected Socket secure(Socket socket, String host) throws IOException {
		return socket;
	}

	private int getCode(Vector<String> vRep) {
		int code = 404;
		if (vRep != null) {
			if (vRep.size() >= 1) {
				// The code is the second space-separated token of the status line, so HTTP/1.1 302
				// Found gives 302. With no header lines read it stays 404.
				code = Integer.parseInt(vRep.elementAt(0).split(" ")[1]);
			}
		}
		return code;
	}
	

	private Hashtable<String, String> htRep;

	@SuppressLint("DefaultLocale")
	private void setRepHeader(Vector<String> vRep) {
		// Rebuilt for every response, so a redirect's table replaces the previous one.
		htRep = new Hashtable<String, String>();
		Logs.i(TAG,"////////////////////setRepHeader is start///////////////");
		Logs.i(TAG,vRep.elementAt(0));
		// Element 0 is the status line and is skipped. Each other line splits at its first
		// colon-space with the name upper-cased. Lines without a colon-space are ignored, and a
		// repeated name keeps its last value.
		for (int i = 1; i < vRep.size(); ++i) {
			String head = vRep.elementAt(i);
			Logs.i(TAG,head);
			int _index = head.indexOf(": ");
			if (_index > -1) {
				String key = head.substring(0, _index).toUpperCase();
				String value = head.substring(_index + 2);
				htRep.put(key, value);
			}
		}
		Logs.i(TAG,"///////////////////setRepHeader is end//////////////////");
	}	

}
