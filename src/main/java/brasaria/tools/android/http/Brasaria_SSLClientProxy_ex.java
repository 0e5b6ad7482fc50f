/*
 * Wraps an already-connected socket in TLS for the client proxy's secure step. The host loses any
 * port part, the handshake runs, and the session must then pass the platform's default host-name
 * check before the socket is returned.
 */
package brasaria.tools.android.http;

import android.content.Context;

import java.io.IOException;
import java.net.Socket;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

/**
 * Brasaria_ClientProxy over TLS (port 443 by default): the server chain is checked against the
 * platform trust store and the host name is verified, as the gw charge type's SSL client does.
 */
public class Brasaria_SSLClientProxy_ex extends Brasaria_ClientProxy {

	public Brasaria_SSLClientProxy_ex(Context context) {
		// DefaultPort is inherited from Brasaria_ClientProxy; the context is not used.
		DefaultPort = 443;
	}

	@Override
	protected Socket secure(Socket socket, String host) throws IOException {
		// "host:8443" becomes "host", so the name can be matched against the certificate.
		if (host.indexOf(":") > -1)
			host = host.substring(0, host.indexOf(":"));
		SSLSocket ssl;
		try {
			SSLContext ctx = SSLContext.getInstance("SSL");
			ctx.init(null, null, new SecureRandom());
			// The final true makes closing the TLS socket also close the underlying socket.
			ssl = (SSLSocket) ctx.getSocketFactory().createSocket(socket, host, socket.getPort(), true);
		} catch (java.security.GeneralSecurityException e) {
			throw new SSLException(e);
		}
		// The handshake runs here so the session exists for the host check below; handshake
		// failures propagate as IOException.
		ssl.startHandshake();
		if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.getSession())) {
			ssl.close();
			throw new SSLPeerUnverifiedException("Hostname " + host + " not verified");
		}
		return ssl;
	}
}
