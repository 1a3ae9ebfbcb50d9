package com.net.http.client;

import b.a.a.a.e_2;
import b.a.a.a.s;

import java.net.URI;

/**
 * Callback surface for a request; isCancelled and isFinished let the caller poll its state.
 */
public interface ResponseCallback {
	void setUri(URI uri);
	void setHeaders(e_2[] headers);
	void setStatusCode(int statusCode);
	void onFailure(int statusCode, e_2[] headers, byte[] body, Throwable error);
	void onRedirect(ResponseCallback response, s httpResponse);
	void onRetry(ResponseCallback response, s httpResponse);
	void onResponse(s httpResponse);
	void onStart();
	void onFinish();
	void onCancel();
	boolean isCancelled();
	boolean isFinished();
}
