/*
 * Socket factory for the HttpClient library. It layers TLS over an existing socket using its own
 * context, then checks the server's host name with the platform's default verifier before
 * returning the socket. createSocketFactory is the entry point: it builds one from an empty
 * keystore and falls back to the library's default factory if that fails. Both createSocket
 * methods rely on the constructor having initialized sslContext.
 */
package com.net.http.client;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Builds TLS sockets from its own sslContext; the truststore only reaches the superclass
 * constructor, never this context.
 */
public class HostnameVerifyingSslSocketFactory extends cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory {

	/**
	 * This initializer runs after super(truststore) and before the constructor's init, so the
	 * context exists by the time init is called.
	 */
	final SSLContext sslContext = SSLContext.getInstance( "TLS" );

	public HostnameVerifyingSslSocketFactory(KeyStore truststore)
			throws NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, UnrecoverableKeyException {
		super(truststore);
		// Validates certificate chains with the platform's default trust managers
		sslContext.init(null, null, null);
	}

	/**
	 * Closes the socket before throwing, so a name mismatch leaves no open connection. Sockets
	 * that are not SSLSocket pass unchecked.
	 */
	private static void verifyHostname(String host, Socket socket)
			throws IOException {
		if (socket instanceof SSLSocket) {
			// getSession finishes the handshake if it has not run yet, so the server's certificate
			// is ready for the verifier.
			SSLSession session = ((SSLSocket) socket).getSession();
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host,
					session)) {
				socket.close();
				throw new SSLPeerUnverifiedException("Host name '" + host
						+ "' does not match the server certificate");
			}
		}
	}
	
	/**
	 * Returns null if the keystore cannot be created or loaded; the error is only printed.
	 */
	public static KeyStore createEmptyKeyStore(){
		KeyStore ks =null;
		try{
			 // Loading with a null stream creates a new, empty keystore of the default type.
			 ks = KeyStore.getInstance(KeyStore.getDefaultType());
			 ks.load(null, null);
		}catch(Throwable e){
			e.printStackTrace();
		}
		return ks;
	}
	
	/**
	 * When construction fails, the result of cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory.getSocketFactory() is returned instead.
	 */
	public static cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory createSocketFactory() {
		try {
			return new HostnameVerifyingSslSocketFactory(createEmptyKeyStore());
		} catch (Throwable e) {
			e.printStackTrace();
			return cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory.getSocketFactory();
		}
	}
	
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException {
		Socket sslSocket = sslContext.getSocketFactory().createSocket(socket,
				host, port, autoClose);
		// The check runs on the new TLS socket before the caller can use it.
		verifyHostname(host, sslSocket);
		return sslSocket;
	}

	@Override
	public Socket createSocket() throws IOException {
		// No host is known at this point, so no host name check runs here.
		return sslContext.getSocketFactory().createSocket();
	}
}
