package com.net.http.client;

import android.os.SystemClock;

import cz.msebera.android.httpclient.NoHttpResponseException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;

import javax.net.ssl.SSLException;

/**
 * Exceptions in neither set are retried, unless a POST was already sent. Each retry sleeps on the
 * calling thread first.
 */
class HttpRetryHandler implements cz.msebera.android.httpclient.client.HttpRequestRetryHandler{
	private static final HashSet<Class<?>> retriableExceptions = new HashSet<Class<?>>();
	private static final HashSet<Class<?>> nonRetriableExceptions = new HashSet<Class<?>>();
	static{
		retriableExceptions.add(NoHttpResponseException.class);
		retriableExceptions.add(UnknownHostException.class);
		retriableExceptions.add(SocketException.class);
		
		nonRetriableExceptions.add(InterruptedIOException.class);
		nonRetriableExceptions.add(SSLException.class);
	}
	private final int maxRetries;
	private final int retryIntervalMillis;
	
	public HttpRetryHandler(int maxRetries, int retryIntervalMillis){
		this.maxRetries = maxRetries;
		this.retryIntervalMillis = retryIntervalMillis;
	}
	
	@Override
	public boolean retryRequest(IOException exception, int executionCount,
			cz.msebera.android.httpclient.protocol.HttpContext context) {
		
		Boolean requestSent = (Boolean) context.getAttribute("http.request_sent");
        boolean sent = (requestSent != null && requestSent.booleanValue());
        boolean retry = true;
        // executionCount is the number of attempts so far. With maxRetries 3, attempts 1 to 3 may
        // retry and the fourth failure stops.
        if (executionCount > maxRetries){
            // Do not retry if over max retry count
            retry = false;
        }
        // Do not retry an exception that is only listed as non-retriable
        if(!matchesAny(retriableExceptions, exception) && matchesAny(nonRetriableExceptions, exception)){
        	retry = false;
        }
        if(retry){
	        cz.msebera.android.httpclient.client.methods.HttpUriRequest request = (cz.msebera.android.httpclient.client.methods.HttpUriRequest) context.getAttribute("http.request");
	        // Do not retry if there is no request to repeat
	        if (request == null) {
	            return false;
	        }
	        // A POST whose body was fully sent is not repeated, so the server cannot apply it twice
	        retry = !sent || !"POST".equals(request.getMethod());
        }
        if (retry) {
        	// SystemClock.sleep ignores interrupts, so the full interval always passes.
        	SystemClock.sleep(retryIntervalMillis);
        }else{
        	exception.printStackTrace();
        }
        return retry;
	}

	/**
	 * isInstance also matches subclasses, so a ConnectException counts as a SocketException.
	 */
	protected boolean matchesAny(HashSet<Class<?>> categories,
			Throwable exception) {
		for(Class<?> cls:categories){
			if (cls.isInstance(exception)) {
	            return true;
	        }
		}
		return false;
	}
}
