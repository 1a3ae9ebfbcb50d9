package com.net.http.client;

import b.a.a.a.n_2;
import b.a.a.a.q;
import b.a.a.a.r;

/**
 * Attaches credentials before any challenge, only when no scheme is set yet and the provider has
 * credentials for the target host and port.
 */
public class PreemptiveAuthInterceptor implements r{

	@Override
	public void a(q request, b.a.a.a.n.e context)
			  {
		
		// If no auth scheme has been initialized yet
        b.a.a.a.a.h authState = (b.a.a.a.a.h) context.a("http.auth.target-scope");
        // Expects the context to hold the auth state, credentials provider and target host.
        if (authState.c() == null) {
            // Obtain credentials matching the target host
            b.a.a.a.b.i credsProvider = (b.a.a.a.b.i) context
                    .a("http.auth.credentials-provider");
            // If found, set a scheme and the credentials preemptively
            n_2 targetHost = (n_2) context.a("http.target_host");
            b.a.a.a.a.m credentials = credsProvider.a(
                    new b.a.a.a.a.g(targetHost.a(),targetHost.b()));
            if (credentials != null) {
                authState.a(new b.a.a.a.i.a.b_2());
                authState.a(credentials);
            }
        }
	}

}
