/*
 * Runs one HTTP or HTTPS request at a time on a worker thread and hands the reply to an XPlayer. A
 * caller picks the verb with setMethod and then calls send. send waits until the previous request
 * is done, builds the URL, starts a 60-second TimeoutTimer and launches run on a new thread. run
 * opens the connection, adds the device, carrier and account headers, writes the body for POST and
 * PUT, reads the reply into response and passes it to player.handleResponse. The busy flag, the
 * worker thread and the open connection and streams are shared by send, run and disconnect, and
 * every exit of run clears busy and cancels the timer.
 */
package com.solsatra.android2d.iap.utils;

import android.os.Build;
import android.text.TextUtils;

import com.solsatra.android.ANMP.GloftANCN.R;
import com.solsatra.android2d.iap.IAPLib;
import com.solsatra.android2d.iap.Links;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public final class HTTP implements Runnable {

	/**
	 * Set true by run when the status is neither 200 nor 201, the body is missing, or an exception
	 * is caught; send resets it to false just before starting the worker.
	 */
	public boolean			failed;
	/**
	 * Assigned only after a complete successful read, so a failed request leaves the previous
	 * reply in place.
	 */
	public String			response;
	private String			url;
	private String			body;
	private XPlayer				player			= null;
	private TimeoutTimer	timer			= null;
	/**
	 * When true, the POST and PUT body is written as "b=" followed by the body.
	 */
	private boolean			prefixBody;
	/**
	 * 0 is GET, 1 is POST and 2 is PUT, as indexes into METHODS; only 1 and 2 send a body and open
	 * an output stream.
	 */
	private int				methodIndex		= 0;
	/**
	 * Empty means no Accept-Encoding header is sent and the reply is read as plain text; any other
	 * value is sent as that header, and the reply bytes go through GZip.Decompress.
	 */
	private String			acceptEncoding	= "";
	/**
	 * Chunk size of the reply read loop: a 40-byte reply is read as 16, 16 and 8 bytes, and then
	 * read returns -1.
	 */
	private final int		bufferSize		= 16;

	public static final String[] METHODS = { "GET", "POST", "PUT" };

	/**
	 * Thread running run for the current request; send joins it before starting the next one, and
	 * disconnect nulls it.
	 */
	private Thread				worker		= null;
	// connection released by disconnect()
	private HttpURLConnection	connection	= null;
	// the HttpURLConnection connector for HTTP connections
	private HttpURLConnection	httpConnection	= null;
	// the HttpsURLConnection connector for HTTPS connections
	private HttpsURLConnection	httpsConnection	= null;
	private InputStream		inputStream	= null;
	private OutputStream	outputStream= null;
	/**
	 * True from the moment send claims the instance until run or disconnect finishes; send polls
	 * it so requests never overlap.
	 */
	boolean					busy		= false;

	/**
	 * Constructor for HTTP connection
	 * 
	 * @param p
	 *            XPlayer reference
	 * @param addPrefix
	 *            Add the b= prefix before post body
	 * @param compressionName
	 *            value of the Accept-Encoding header, empty for none
	 */
	public HTTP(XPlayer p, boolean addPrefix, String compressionName)
	{
		player = p;
		prefixBody = addPrefix;
		this.acceptEncoding = compressionName;
	}

	/**
	 * Set the HTTP verb to use, as an index into {@link #METHODS}.
	 */
	public void setMethod(int method)
	{
		// Not range-checked here: an index outside 0 to 2 throws from METHODS inside run's try
		// block, so the request ends as failed without an error code.
		methodIndex = method;
	}

	public boolean isBusy()
	{
		return busy;
	}

	/**
	 * Closes the streams and the connection, if there is any, and clears the busy flag.
	 */
	public void disconnect()
	{
		 // connection is still null when run fails before opening one; then no stream is closed
		 // and only the fields below are cleared.
		 if (connection != null)
		 {
		 try
		 {
		 // The locks matter because send's timeout path calls this from the caller's thread while
		 // run may still be reading on the worker.
		 synchronized (connection)
		 {
		 inputStream.close();
		 }
		 }
		 catch (Exception ex)
		 {
		 }
		 
		 try
		 {
		 synchronized (connection)
		 {
		 connection.disconnect();
		 }
		 }
		 catch (Exception ex)
		 {
		 }
		 
		 // Only POST and PUT open an output stream, so GET has none to close.
		 if (methodIndex == 1 || methodIndex == 2)
		 {
		 try
		 {
		 synchronized (outputStream)
		 {
		 outputStream.close();
		 }
		 }
		 catch (Exception ex)
		 {
		 }
		
		 outputStream = null;
		 }
		 }
		
		inputStream = null;
		connection = null;
		// Because worker is nulled here, send saves the thread in a local before calling this
		// method, so it can still join it.
		worker = null;

		System.gc();

		// Clearing busy is what lets a send that is polling in its wait loop go on.
		busy = false;
	}

	/**
	 * Performs the given URL transaction
	 * 
	 * @param address
	 *            The URL to connect to
	 * @param data
	 *            The query parameters, or the body for POST and PUT
	 */
	public void send(String address, String data)
	{

		// Polls in 50 ms waits until the running request clears busy; the one-minute check
		// measures from player.lastActivityTime, not from when this call began.
		for (; busy;)
		{
			try
			{
				// a request running over a minute is dropped, and ends before the next one starts
				if (System.currentTimeMillis() - player.lastActivityTime > 60000)
				{
					// Taken before disconnect nulls worker, so the stalled thread can still be
					// joined and has ended before the new request starts.
					Thread running = worker;
					disconnect();
					if (running != null)
						running.join();
				}
				synchronized (this)
				{
					wait(50);
				}
			}
			catch (Exception ex)
			{
			}
		}

		// Claims the instance; run or disconnect clears it again.
		busy = true;

		
			if (methodIndex == 1 || methodIndex == 2)
			{
				url = address;
				body = data;
			}
			else
			{
				if (address.indexOf("?") != -1)
				{
					url = address + "&" + data;
				}
				else
				{
					url = address + "?" + data;
				}
			}
		
		// ask the server for the configured response format
		if (XPlayer.responseFormat.equals("TextHtml") || XPlayer.responseFormat.equals("texthtml") || XPlayer.responseFormat.equals("TEXTHTML"))
		{
			url += (url.indexOf("?") != -1 ? "&" : "?") + "texthtml=1";
		}
		else if (XPlayer.responseFormat.equals("TextPlain") || XPlayer.responseFormat.equals("textplain") || XPlayer.responseFormat.equals("TEXTPLAIN"))
		{
			url += (url.indexOf("?") != -1 ? "&" : "?") + "textplain=1";
		}

		// Waits until the previous worker has fully returned, even after it cleared busy, so two
		// run calls never share the connection fields.
		if (worker != null)
		{
			try
			{
				worker.join();
			}
			catch (Exception err)
			{
			}
		}
		// A fresh timer for each request; every exit path of run cancels it through stopTimer.
		timer = new TimeoutTimer();

		timer.start(60000L, this);
		failed = false;

		worker = new Thread(this);
		worker.start();

	}

	private boolean isHttps()
	{
		// Case-sensitive prefix test, so only a lower-case "https:" URL takes the HTTPS branch.
		if (url.startsWith("https:"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public void run()
	{
		

		// Both branches perform the same request steps; the HTTPS branch adds its TLS setup and
		// sends the extra x-app headers when crmEnabled is set as well.
		if (isHttps() == false)
		{
			if (methodIndex == 1 || methodIndex == 2)
			{
				// A POST or PUT without a body fails at once, before any connection is opened, and
				// must cancel the timer itself because it skips the common exit below.
				if (body == null)
				{
					disconnect();
					failed = true;
					busy = false;
					stopTimer();
					return;
				}
			}
			try
			{

				failed = false;

				DeviceSettings carrier = XPlayer.getCarrier();

				// Turns off connection reuse for the whole process, matching the "Connection:
				// close" request header.
				System.setProperty("http.keepAlive", "false");

				URL tmpURL = new URL(url);

				// use the carrier's proxy on 3G
				if ((carrier.isProxyEnabled() == true) && ((SUtils.isUsing3G()) == true))
				{
					String phost = carrier.getProxyHost();
					int pport = carrier.getProxyPort();

					// The proxy host is resolved here; a name that cannot be resolved throws
					// UnknownHostException, which reports error code -2.
					InetAddress proxyHost = InetAddress.getByName(phost);
					InetSocketAddress address = new InetSocketAddress(proxyHost, pport);
					httpConnection = (HttpURLConnection) tmpURL.openConnection(new Proxy(Proxy.Type.HTTP, address));
				}
				else
					httpConnection = (HttpURLConnection) tmpURL.openConnection();
				// Published to the shared field so that disconnect, on either thread, can close
				// it.
				connection = httpConnection;

				// set connection headers and parameters
				httpConnection.setRequestMethod(METHODS[methodIndex]);

				httpConnection.setDoInput(true);
				// enable output for POST and PUT
				if (methodIndex == 1 || methodIndex == 2)
				{
					httpConnection.setDoOutput(true);
				}
				httpConnection.setRequestProperty("Connection", "close");

				// a configured user agent replaces the device one
				if (IAPLib.gameCode != null && !IAPLib.gameCode.equals(""))
				{
					httpConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerUserAgent), IAPLib.gameCode);
				}
				else
				{
					httpConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerUserAgent), XPlayer.getDevice().getUserAgent());
				}

				httpConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerBuildModel), Build.MODEL);
				httpConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerSubno), XPlayer.getDevice().getLineNumber());

				// Get_HDIDFV_Update chooses the identifier headers: 0 sends only k_headerIMEI, 2
				// sends only k_headerHDIDFV, and any other value sends both.
				if (IAPLib.Get_HDIDFV_Update() != 2)
				{
					// Send IMEI
					httpConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerIMEI), XPlayer.getDevice().getImei());	
				}				
				if (IAPLib.Get_HDIDFV_Update() != 0)
				{
					// Send HDID
					httpConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerHDIDFV), XPlayer.getDevice().getHdidfv());
				}
				
				// The serial key, line-id and MSISDN headers are added only on Wi-Fi, and the
				// serial key only when GetSerialKey returns a value.
				if (SUtils.isUsingWIFI())
				{
				
					if (SUtils.GetSerialKey() != null)
					{
						httpConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerD), SUtils.GetSerialKey());
					}
					httpConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerLineID), XPlayer.getDevice().getLineNumber());
					httpConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerMSISDN), XPlayer.getDevice().getLineNumber());
				}

				// user credentials, sent empty when not set
				String userCreds;
				String credential = Links.IAP_GetUserCredential();
				// A credential that is null, empty or "null:null" counts as unset and is sent as
				// an empty header.
				if (!TextUtils.isEmpty(credential) && !credential.equalsIgnoreCase("null:null"))
				{
					userCreds = credential;
				}
				else
				{
					userCreds = "";
				}
				httpConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerCredential), userCreds);
				httpConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerFedClientID), Links.IAP_GetClientId());
				httpConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerFederationDC), Links.IAP_GetDatacenter());

				httpConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerSimOperator), XPlayer.getDevice().getSimOperator());
				httpConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerSimOperatorName), XPlayer.getDevice().getSimOperatorName());
				httpConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerSimCountryIso), XPlayer.getDevice().getSimCountryIso());
				httpConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerNetworkOperator), XPlayer.getDevice().getNetworkOperator());
				httpConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerNetworkOperatorName), XPlayer.getDevice().getNetworkOperatorName());
				httpConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerNetworkCountryIso), XPlayer.getDevice().getNetworkCountryIso());
				httpConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerNetworkRoaming), "" + XPlayer.getDevice().isNetworkRoaming());

				// Time Check
				httpConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerTime), "1");

				String ggi = SUtils.getJADProperty(SUtils.getStringRS(R.string.k_getJADGameGGI));
				// A missing GGI property is sent as "0".
				if (ggi == null)
					ggi = "0";

				httpConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerGGI), ggi);

				httpConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerPurchaseID), RMS.getWAPPurchaseID());
				httpConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerAccept), IAPLib.contentTypePlain);
				// Echoes the ETag saved from an earlier reply; a 304 reply then yields only the
				// status code and no body is read.
				httpConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerIfNoneMatch), IAPLib.lastFeedEtag);
				if (IAPLib.legacyFlagL)
				{
					httpConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerXAppVersion), IAPLib.getVersionNumber());
					httpConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerXAppProductId), SUtils.getJADProperty(SUtils.getStringRS(R.string.k_getJADGameProductId)));
					httpConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerXAppNounce), player.getNonce());
				}
				// add the compression header
				if (!acceptEncoding.equalsIgnoreCase(""))
				{
					httpConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerAcceptEncoding), acceptEncoding);
				}

				// write the body for POST and PUT
				if (methodIndex == 1 || methodIndex == 2)
				{
					httpConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerContentType), IAPLib.contentTypeHtml);
					String toWrite = body;
					// With prefixBody, body "x=5" is written as "b=x=5" and Content-Length is set
					// to 5.
					if (prefixBody)
					{
						toWrite = "b=" + body;
					}
					httpConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerContentLength), String.valueOf(toWrite.length()));
					outputStream = httpConnection.getOutputStream();
					outputStream.write(toWrite.getBytes(), 0, toWrite.length());
					outputStream.flush();
				}

				// Reading a header makes the connection send the request, so the body has to be
				// written before this point.
				String etag = httpConnection.getHeaderField(SUtils.getStringRS(R.string.k_headerEtag));
				if (etag != null)
				{
					IAPLib.lastFeedEtag = etag;
				}

				// x-app hash from header
				if (IAPLib.legacyFlagL)
				{
					String xAppHash = httpConnection.getHeaderField(SUtils.getStringRS(R.string.k_headerXInAppHash));
					player.setAppHash(xAppHash);
				}

				int responseCode = -1;

				responseCode = httpConnection.getResponseCode();

				// Only 200 and 201 count as success. 429 and 403 give the player the status code
				// and then the error body, 304 gives only the code, and any other status fails
				// without informing the player.
				if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_CREATED)
				{
					if (responseCode == 429 || responseCode == 403 || responseCode == 304)
					{
						player.setErrorCode(responseCode);

						if (responseCode != 304)
						{
							InputStream streamError = httpConnection.getErrorStream();
							String jstrError = SUtils.convertInputStreamToString(streamError);
							player.handleResponse(jstrError);
						}
					}
					disconnect();
					failed = true;
					busy = false;
					stopTimer();
					return;
				}

				// Locked so that disconnect cannot close the connection while the stream is being
				// obtained.
				synchronized (httpConnection)
				{
					inputStream = httpConnection.getInputStream();
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[bufferSize];
				int count = 0;
				// Reads to end of stream and keeps the whole reply in memory before it is decoded.
				while (count != -1)
				{
					count = inputStream.read(buffer, 0, bufferSize);
					if (count != -1)
						baos.write(buffer, 0, count);
				}
				// Without compression the bytes are decoded with the platform default charset.
				if (acceptEncoding.equalsIgnoreCase(""))
				{
					response = baos.toString();
				}
				else
				{
					response = GZip.Decompress(baos.toByteArray());
				}
				
				// The player receives the reply on this worker thread, not on the thread that
				// called send.
				player.handleResponse(response);
			}
			catch (SocketException se)
			{
				// Socket errors and unresolved hosts report -2 to the player; any other exception
				// only sets failed.
				failed = true;
				busy = false;
				player.setErrorCode(-2);
			}
			catch (UnknownHostException she)
			{
				failed = true;
				busy = false;
				player.setErrorCode(-2);
			}
			catch (Exception e)
			{
				failed = true;
				busy = false;
			}

			// Reached after success or after any caught exception; it releases the connection and
			// then cancels the timer.
			disconnect();
			busy = false;
			stopTimer();
		
	}
	else
	{
		// BEGIN HTTPS METHOD

		if (methodIndex == 1 || methodIndex == 2)
		{
			if (body == null)
			{
				disconnect();
				failed = true;
				busy = false;
				stopTimer();
				return;
			}
		}
		try
		{
			failed = false;

			// The TLS context uses an HttpsTrustManager that is given this instance.
			SSLContext sslContext = SSLContext.getInstance("TLS");
			TrustManager[] tm = new TrustManager[] { new HttpsTrustManager(this) };
			sslContext.init(null, tm, null);

			// Installed as the process-wide default, so this factory applies to every
			// HttpsURLConnection opened afterwards, not only to this one.
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
			// Reads the current default verifier and sets it back, so hostname checking is left as
			// it was.
			HostnameVerifier hostNameVerifer = HttpsURLConnection.getDefaultHostnameVerifier();
			HttpsURLConnection.setDefaultHostnameVerifier(hostNameVerifer);

			DeviceSettings carrier = XPlayer.getCarrier();
			System.setProperty("http.keepAlive", "false");
			URL tmpURL = new URL(url);
			if ((carrier.isProxyEnabled() == true) && ((SUtils.isUsing3G()) == true))
			{
				String phost = carrier.getProxyHost();
				int pport = carrier.getProxyPort();
				InetAddress proxyHost = InetAddress.getByName(phost);
				InetSocketAddress address = new InetSocketAddress(proxyHost, pport);
				httpsConnection = (HttpsURLConnection) tmpURL.openConnection(new Proxy(Proxy.Type.HTTP, address));
			}
			else
				httpsConnection = (HttpsURLConnection) tmpURL.openConnection();
			connection = httpsConnection;

			// set connection headers and parameters
			httpsConnection.setRequestMethod(METHODS[methodIndex]);

			httpsConnection.setDoInput(true);
			// enable output for POST and PUT
			if (methodIndex == 1 || methodIndex == 2)
			{
				httpsConnection.setDoOutput(true);
			}
			httpsConnection.setRequestProperty("Connection", "close");

			// a configured user agent replaces the device one
			if (IAPLib.gameCode != null && !IAPLib.gameCode.equals(""))
			{
				httpsConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerUserAgent), IAPLib.gameCode);
			}
			else
			{
				httpsConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerUserAgent), XPlayer.getDevice().getUserAgent());
			}
			httpsConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerBuildModel), Build.MODEL);
			httpsConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerSubno), XPlayer.getDevice().getLineNumber());

			if (IAPLib.Get_HDIDFV_Update() != 2)
			{
				// Send IMEI
				httpsConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerIMEI), XPlayer.getDevice().getImei());	
			}
			if (IAPLib.Get_HDIDFV_Update() != 0)
			{
				// Send HDID
				httpsConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerHDIDFV), XPlayer.getDevice().getHdidfv());
			}

			if (SUtils.isUsingWIFI())
			{
				if (SUtils.GetSerialKey() != null)
				{
					httpsConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerD), SUtils.GetSerialKey());	
				}
				httpsConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerLineID), XPlayer.getDevice().getLineNumber());
				httpsConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerMSISDN), XPlayer.getDevice().getLineNumber());
			}

			// user credentials, sent empty when not set
			String userCreds;
			String credential = Links.IAP_GetUserCredential();
			if (!TextUtils.isEmpty(credential) && !credential.equalsIgnoreCase("null:null"))
			{
				userCreds = credential;
			}
			else
			{
				userCreds = "";
			}
			httpsConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerCredential), userCreds);
			httpsConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerFedClientID), Links.IAP_GetClientId());
			httpsConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerFederationDC), Links.IAP_GetDatacenter());

			httpsConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerSimOperator), XPlayer.getDevice().getSimOperator());
			httpsConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerSimOperatorName), XPlayer.getDevice().getSimOperatorName());
			httpsConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerSimCountryIso), XPlayer.getDevice().getSimCountryIso());
			httpsConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerNetworkOperator), XPlayer.getDevice().getNetworkOperator());
			httpsConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerNetworkOperatorName), XPlayer.getDevice().getNetworkOperatorName());
			httpsConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerNetworkCountryIso), XPlayer.getDevice().getNetworkCountryIso());
			httpsConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerNetworkRoaming), "" + XPlayer.getDevice().isNetworkRoaming());

			// Time Check
			httpsConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerTime), "1");

			String ggi = SUtils.getJADProperty(SUtils.getStringRS(R.string.k_getJADGameGGI));
			if (ggi == null)
				ggi = "0";

			httpsConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerGGI), ggi);

			httpsConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerPurchaseID), RMS.getWAPPurchaseID());
			httpsConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerAccept), IAPLib.contentTypePlain);
			httpsConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerIfNoneMatch), IAPLib.lastFeedEtag);
			// Unlike the HTTP branch, these headers are also sent when crmEnabled is set, and they
			// include the demo code and the user id from RMS.
			if (IAPLib.crmEnabled || IAPLib.legacyFlagL)
			{
				
				httpsConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerXApp), IAPLib.getDemoCode());

				httpsConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerXAppVersion), IAPLib.getVersionNumber());
				httpsConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerXAppProductId), SUtils.getJADProperty(SUtils.getStringRS(R.string.k_getJADGameProductId)));
				httpsConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerXAppNounce), player.getNonce());
				httpsConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerXAmazonUserId), RMS.getUserID());
			}
			// add the compression header
			if (!acceptEncoding.equalsIgnoreCase(""))
			{
				httpsConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerAcceptEncoding), acceptEncoding);
			}

			// write the body for POST and PUT
			if (methodIndex == 1 || methodIndex == 2)
			{
				httpsConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerContentType), IAPLib.contentTypeHtml);
				String toWrite = body;
				if (prefixBody)
				{
					toWrite = "b=" + body;
				}

				httpsConnection.setRequestProperty(SUtils.getStringRS(R.string.k_headerContentLength), String.valueOf(toWrite.length()));
				outputStream = httpsConnection.getOutputStream();
				outputStream.write(toWrite.getBytes(), 0, toWrite.length());
				outputStream.flush();
			}

			String etag = httpsConnection.getHeaderField(SUtils.getStringRS(R.string.k_headerEtag));
			if (etag != null)
			{
				IAPLib.lastFeedEtag = etag;
			}

			// x-app hash from header
			if (IAPLib.crmEnabled || IAPLib.legacyFlagL)
			{
				// setAppHash is called even when the header is absent; in that case getHeaderField
				// returns null.
				String xAppHash = httpsConnection.getHeaderField(SUtils.getStringRS(R.string.k_headerXInAppHash));
				player.setAppHash(xAppHash);
			}

			int responseCode = -1;
			responseCode = httpsConnection.getResponseCode();

			// Same status handling as in the HTTP branch: 429 and 403 also pass the error body to
			// the player, and 304 passes only its code.
			if (responseCode != HttpsURLConnection.HTTP_OK && responseCode != HttpsURLConnection.HTTP_CREATED)
			{
				if (responseCode == 429 || responseCode == 403 || responseCode == 304)
				{
					player.setErrorCode(responseCode);

					if (responseCode != 304)
					{
						InputStream streamError = httpsConnection.getErrorStream();
						String jstrError = SUtils.convertInputStreamToString(streamError);
						player.handleResponse(jstrError);
					}
				}

				disconnect();
				failed = true;
				busy = false;
				stopTimer();
				return;
			}

			synchronized (httpsConnection)
			{
				inputStream = httpsConnection.getInputStream();
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[bufferSize];
			int count = 0;
			while (count != -1)
			{
				count = inputStream.read(buffer, 0, bufferSize);
				if (count != -1)
					baos.write(buffer, 0, count);
			}
			if (acceptEncoding.equalsIgnoreCase(""))
				response = baos.toString();
			else
			{
				response = GZip.Decompress(baos.toByteArray());
			}
			player.handleResponse(response);

			// the response lines are not inspected any further
			String[] lines = response.split("\n");
			for (int i = 0; i < lines.length; i++)
			{
			}

		}
		catch (SocketException se)
		{
			failed = true;
			busy = false;
			player.setErrorCode(-2);
		}
		catch (UnknownHostException she)
		{
			failed = true;
			busy = false;
			player.setErrorCode(-2);
		}
		catch (Exception e)
		{
			failed = true;
			busy = false;
		}

		disconnect();
		busy = false;

		stopTimer();
		
	}
}

		/**
		 * timer is created in send, so run depends on having been started by send.
		 */
		private void stopTimer()
		{

			timer.cancel();
		}

	}
