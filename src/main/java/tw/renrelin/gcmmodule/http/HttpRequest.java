/*
 * Sends a FormData body as an asynchronous form POST through an AsyncHttpClient and reports the
 * outcome to an HttpCallback. Headers added before send stay on the client and go with every later
 * send from the same object. The library's response handler is bound to the main looper, so
 * callback methods run on the UI thread.
 */
package tw.renrelin.gcmmodule.http;

import android.content.Context;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;

/**
 * Asynchronous form POST; the callback runs on the main thread.
 */
public class HttpRequest {
    /**
     * Headers belong to this client, so an Authorization header added for one body would be reused
     * by later sends unless the caller makes a new HttpRequest.
     */
    private final AsyncHttpClient client = new AsyncHttpClient();

    public void addHeader(String name, String value) {
        client.addHeader(name, value);
    }

    /**
     * Posts formData.toString() as application/x-www-form-urlencoded, so the body is exactly the
     * signed string.
     */
    public void send(Context context, String url, FormData formData, final HttpCallback callback) {
        byte[] body;
        try {
            // The bytes come from the same toString() call whose text is signed, so a header
            // computed from formData matches the body byte for byte.
            body = formData.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        // Passing the content type here labels the raw entity as form data.
        client.post(context, url, new ByteArrayEntity(body), "application/x-www-form-urlencoded",
                new AsyncHttpResponseHandler(Looper.getMainLooper()) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // A null callback is allowed and simply discards the result, on success
                        // and on failure alike.
                        if (callback != null) {
                            callback.onSuccess(responseBody);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        if (callback != null) {
                            callback.onFailure(error);
                        }
                    }
                });
    }
}
