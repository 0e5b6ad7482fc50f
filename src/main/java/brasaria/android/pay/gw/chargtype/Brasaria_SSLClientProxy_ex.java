package brasaria.android.pay.gw.chargtype;

import android.annotation.SuppressLint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import brasaria.tools.android.logs.Logs;

public class Brasaria_SSLClientProxy_ex {
	private String URL;
	private boolean isProxy;
	private String proxy;
	private String Host;
	private int port;
	private int TimeOut = 30000;
	private String Type = "GET";
	private Hashtable<String, String> ht, htRep;
	private byte[] postData = null;
	private SSLSocket socket;
	public static final String TAG = "brasaria_https";

	/**
	 * Must run before setHeader and call, because init creates the header table and fixes Host,
	 * URL and the connect target.
	 */
	public void update(String url) {
		init(url);
	}

	@SuppressLint("DefaultLocale")
	private void init(String url) {
		Logs.i(TAG, "Brasaria_ClientProxy, url == " + url);
		// Turns HTML-escaped ampersands back into plain '&' before the URL is split.
		url = url.replaceAll("&amp;", "&");
		String URLBuf = url;
		if (url.startsWith("/")) {
			URLBuf = Host + url;
		} else if (url.indexOf("://") > 0) {
			URLBuf = url.substring(url.indexOf("://") + 3);
		}
		// Without a path the whole remainder is the host
		int pathIndex = URLBuf.indexOf("/");
		if (pathIndex <= 0) {
			pathIndex = URLBuf.length();
		}
		Host = URLBuf.substring(0, pathIndex);

		// With a proxy set, only Host changes and the connect target stays as setProxy left it.
		// Otherwise the host's own port is used, 443 by default, so 'a.com:8443' gives proxy
		// 'a.com' and port 8443.
		if (!isProxy) {
			proxy = Host;
			port = 443;
			if (Host.indexOf(":") > -1) {
				proxy = Host.substring(0, Host.indexOf(":"));
				port = Integer.parseInt(Host.substring(Host.indexOf(":") + 1));
			}
		}
		// URL keeps the path and query, e.g. '/p?x=1', and is empty when no path was given.
		URL = URLBuf.substring(pathIndex);
		if (ht == null) {
			ht = new Hashtable<String, String>();
		}
		// The Host header is overwritten on every init, so a redirect sends the new host.
		ht.put("Host", Host);
	}

	/**
	 * Switches the request to POST, and SetGet clears the body and switches back.
	 */
	public void setPostValue(byte[] b) {
		this.postData = b;
		Type = "POST";
	}

	public void SetGet() {
		this.postData = null;
		Type = "GET";
	}

	public void SetTimeOut(int a) {
		TimeOut = a;
	}

	/**
	 * Connects through s:p instead of the URL's host. Afterwards init no longer touches proxy or
	 * port, and getHeader adds X-Online-Host.
	 */
	public void setProxy(String s, int p) {
		this.port = p;
		this.proxy = s;
		this.isProxy = true;
	}

	public void setHeader(String key, String Value) {
		ht.put(key, Value);
	}

	/**
	 * Builds the request line, every stored header, a Content-Length taken from postData (0
	 * without a body) and the blank line that ends the header block. Header order follows the
	 * Hashtable enumeration, not insertion order.
	 */
	private String getHeader() {
		if (this.isProxy)
			setHeader("X-Online-Host", Host);
		StringBuffer sb = new StringBuffer();
		sb.append(Type).append(" ").append(URL).append(" HTTP/1.0")
				.append("\r\n");
		String key = "";
		String value = "";
		Enumeration<String> enu = ht.keys();
		while (enu.hasMoreElements()) {
			key = enu.nextElement();
			value = ht.get(key);
			sb.append(key).append(": ").append(value).append("\r\n");
		}
		if (postData != null) {
			sb.append("Content-Length").append(": ").append(postData.length)
					.append("\r\n");
		} else {
			sb.append("Content-Length").append(": ").append(0).append("\r\n");
		}

		sb.append("\r\n");
		String s = sb.toString();
		Logs.i(TAG, "//////////////////set header start///////////////////");
		Logs.i(TAG, s);
		Logs.i(TAG, "//////////////////set header end///////////////////");
		return s;
	}

	public void close() {
		try {
			if (socket != null && !socket.isClosed())
				socket.close();
		} catch (IOException e) {
			Logs.i(TAG, "Close Socket is error, ex == " + e);
		}
	}

	@SuppressLint("TrulyRandom")
	public String call() throws IOException, KeyManagementException,
			NoSuchAlgorithmException {
		String reString = null;
		Vector<String> v = new Vector<String>();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		Logs.i(TAG, "create new socket");
		SSLContext ctx = SSLContext.getInstance("SSL");
		// The custom trust manager hands server checks to the platform default, so certificate
		// acceptance follows the system store.
		TrustManager[] tms = new TrustManager[] { new PlatformTrustManager() };
		ctx.init(null, tms, new SecureRandom());
		SSLSocketFactory ssf = ctx.getSocketFactory();
		socket = (SSLSocket) ssf.createSocket(proxy, port);
		socket.setTcpNoDelay(true);
		socket.setSoTimeout(TimeOut);
		socket.startHandshake();
		HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
		// The port is cut off before matching, since the certificate is checked against the bare
		// host name.
		String name = Host.indexOf(":") > -1 ? Host.substring(0, Host.indexOf(":")) : Host;
		// A name mismatch closes the socket before throwing, so no request bytes are written.
		if (!hv.verify(name, socket.getSession())) {
			close();
			throw new SSLPeerUnverifiedException("Hostname " + name
					+ " not verified");
		}
		InputStream in = socket.getInputStream();
		OutputStream ou = socket.getOutputStream();
		byte[] bytes = getHeader().getBytes();
		ou.write(bytes, 0, bytes.length);
		if (postData != null) {
			ou.write(postData, 0, postData.length);
		}
		ou.flush();
		// Read the response header lines up to the first empty line
		StringBuffer temp = new StringBuffer();
		boolean isr = true;
		int k = -1;
		// Reads byte by byte so that nothing past the header block is consumed. CR (13) is
		// dropped, LF (10) ends a line, and an empty line stops the loop and fills htRep. Each
		// byte is cast to char on its own, so header text is read as single-byte characters.
		while (isr && (k = in.read()) > -1) {
			if (k != 13) {
				if (k == 10) {
					if (temp.toString().equals("")) {
						isr = false;
						setRepHeader(v);
					} else {
						String element = temp.toString();
						v.addElement(element);
						temp = new StringBuffer();
						isr = true;
					}
				} else {
					temp.append((char) k);
				}
			}
		}
		if (getCode(v) == 301 || getCode(v)==302) {
			Logs.i(TAG, "302 moved");
			String location = htRep.get("LOCATION");
			if (!location.contains("weixin://")) {
				init(location);
				reString = call();
			} else {
				reString = location;
			}
		} else {
			byte[] data = new byte[128];
			int len;
			// The request is HTTP/1.0, so reading to end of stream collects the whole body without
			// using Content-Length.
			while ((len = in.read(data)) > -1) {
				bout.write(data, 0, len);
			}
		}
		ou.close();
		in.close();
		close();
		// An empty body leaves reString null unless the redirect branch set it.
		if (bout.size() > 0) {
			reString = new String(bout.toByteArray(), "utf-8");
			Logs.i(TAG, "weixinh5 result == " + reString);
		}
		bout.close();
		return reString;
	}

	/**
	 * Trust manager given to the SSLContext: client chains are only logged, server chains go to
	 * the platform default, and no accepted issuers are advertised.
	 */
	class PlatformTrustManager implements X509TrustManager {

		public void checkClientTrusted(java.security.cert.X509Certificate[] chain,
				String authType) {
			Logs.i(TAG, " checkClientTrusted");
			if (chain != null) {
				for (int i = 0; i < chain.length; ++i) {
					X509Certificate cert = chain[i];

					print(cert);
				}

			}
		}

		// Validates the server chain with the platform's default trust store
		public void checkServerTrusted(
				java.security.cert.X509Certificate[] chain, String authType)
				throws CertificateException {
			try {
				TrustManagerFactory factory = TrustManagerFactory
						.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init((KeyStore) null);
				// The first X509TrustManager from the default factory decides. Returning normally
				// accepts the chain, and its CertificateException propagates as a rejection.
				for (TrustManager tm : factory.getTrustManagers()) {
					if (tm instanceof X509TrustManager) {
						((X509TrustManager) tm).checkServerTrusted(chain, authType);
						return;
					}
				}
			} catch (NoSuchAlgorithmException e) {
				throw new CertificateException(e);
			} catch (KeyStoreException e) {
				throw new CertificateException(e);
			}
			// Reached only when the default factory offers no X509TrustManager, so the chain is
			// rejected.
			throw new CertificateException("No default X509TrustManager");
		}

		public X509Certificate[] getAcceptedIssuers() {
			Logs.i(TAG, "get acceptedissuer");
			return new X509Certificate[0];
		}
	}

	private void print(X509Certificate cert) {
		int version = cert.getVersion();
		String sigalgname = cert.getSigAlgName();
		String type = cert.getType();
		String algorname = cert.getPublicKey().getAlgorithm();
		BigInteger serialnum = cert.getSerialNumber();
		String principalname = cert.getIssuerDN().getName();
		Logs.i(TAG, "version=" + version + ", sinname=" + sigalgname
				+ ", type=" + type + ", algorname=" + algorname
				+ ", serialnum=" + serialnum + ", principalname="
				+ principalname);
	}

	/**
	 * Takes the second space-separated token of the status line, so 'HTTP/1.1 302 Found' gives
	 * 302. With no header lines at all it returns 404.
	 */
	private int getCode(Vector<String> res) {
		if (res == null || res.size() < 1) {
			return 404;
		} else {
			String[] g = res.elementAt(0).split(" ");
			return Integer.parseInt(g[1]);
		}
	}

	@SuppressLint("DefaultLocale")
	private void setRepHeader(Vector<String> rep) {
		htRep = new Hashtable<String, String>();
		String temp;
		int index;
		Logs.i(TAG, "////////////////////setRepHeader is start///////////////");
		Logs.i(TAG, rep.elementAt(0));
		for (int i = 1; i < rep.size(); i++) {
			temp = rep.elementAt(i);
			Logs.i(TAG, temp);
			index = temp.indexOf(": ");
			if (index > -1) {
				String key = temp.substring(0, index).toUpperCase();
				String value = temp.substring(index + 2);
				htRep.put(key, value);
			}
		}
		Logs.i(TAG, "///////////////////setRepHeader is end//////////////////");
	}
}
