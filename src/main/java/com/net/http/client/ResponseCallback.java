/*
 * A callback contract for one HTTP exchange. The setters record the URI, headers and status, the
 * on-methods report lifecycle stages and outcomes, and isCancelled and isFinished let the caller
 * query its state.
 */
package com.net.http.client;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;

import java.net.URI;

public interface ResponseCallback {
	void setUri(URI uri);
	void setHeaders(Header[] headers);
	void setStatusCode(int statusCode);
	void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error);
	void onRedirect(ResponseCallback response, HttpResponse httpResponse);
	void onRetry(ResponseCallback response, HttpResponse httpResponse);
	void onResponse(HttpResponse httpResponse);
	void onStart();
	void onFinish();
	void onCancel();
	boolean isCancelled();
	boolean isFinished();
}
