/*
 * A request interceptor that sends Basic credentials before any server challenge. When the target
 * auth state has no scheme yet, it looks up credentials for the target host and port. If some are
 * found, it puts a BasicScheme and those credentials into the state, so the first request already
 * carries them.
 */
package com.net.http.client;

import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.HttpRequestInterceptor;

public class PreemptiveAuthInterceptor implements HttpRequestInterceptor{

	@Override
	public void process(HttpRequest request, cz.msebera.android.httpclient.protocol.HttpContext context)
			  {
		
		// If no auth scheme has been initialized yet
        cz.msebera.android.httpclient.auth.AuthState authState = (cz.msebera.android.httpclient.auth.AuthState) context.getAttribute("http.auth.target-scope");
        // A scheme already set, for example from an earlier challenge, is kept and not replaced.
        if (authState.getAuthScheme() == null) {
            // Obtain credentials matching the target host
            cz.msebera.android.httpclient.client.CredentialsProvider credsProvider = (cz.msebera.android.httpclient.client.CredentialsProvider) context
                    .getAttribute("http.auth.credentials-provider");
            // If found, set a scheme and the credentials preemptively
            HttpHost targetHost = (HttpHost) context.getAttribute("http.target_host");
            // The lookup is keyed by the target host's name and port, so credentials must be
            // registered for that scope to be sent preemptively.
            cz.msebera.android.httpclient.auth.Credentials credentials = credsProvider.getCredentials(
                    new cz.msebera.android.httpclient.auth.AuthScope(targetHost.getHostName(),targetHost.getPort()));
            // With no matching credentials, the state is left unchanged and the request goes out
            // without authentication.
            if (credentials != null) {
                authState.setAuthScheme(new cz.msebera.android.httpclient.impl.auth.BasicScheme());
                authState.setCredentials(credentials);
            }
        }
	}

}
