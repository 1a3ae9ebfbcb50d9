package tw.renrelin.gcmmodule.http;

/**
 * Result of an HttpRequest, delivered on the main thread.
 */
public interface HttpCallback {
    /**
     * 2xx reply; the raw response body.
     */
    void onSuccess(byte[] responseBody);

    /**
     * Network error or non-2xx reply.
     */
    void onFailure(Throwable error);
}
