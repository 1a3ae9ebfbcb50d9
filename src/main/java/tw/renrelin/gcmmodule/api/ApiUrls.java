/*
 * Builds the push server's endpoint addresses by appending a fixed path to one shared base
 * address. Callers reach them through a single, lazily created instance.
 */
package tw.renrelin.gcmmodule.api;

import android.content.Context;

/**
 * Push server endpoints. All requests are signed form POSTs (see GcmTool.addAuthHeader).
 */
public class ApiUrls {
    /**
     * Every endpoint is this prefix plus a relative path, so changing it moves all requests
     * together.
     */
    private static final String BASE_URL = "https://w3.insurer.example/push/";

    private static ApiUrls instance;

    /**
     * Creates the instance on first call and returns that same object afterwards.
     */
    public static ApiUrls getInstance() {
        if (instance == null) {
            instance = new ApiUrls();
        }

        return instance;
    }

    public String getRegisterUrl(Context context) {
        return BASE_URL + "device/register";
    }

    public String getMessageListUrl(Context context) {
        return BASE_URL + "message/list";
    }

    public String getReadMessageUrl(Context context) {
        return BASE_URL + "message/read";
    }

    public String getTagListUrl(Context context) {
        return BASE_URL + "tag/list";
    }

    public String getTagSubscribeUrl(Context context) {
        return BASE_URL + "tag/subscribe";
    }

    /**
     * Re-registers the device when the app returns to the foreground and answers with the
     * message list.
     */
    public String getContentAvailableService(Context context) {
        return BASE_URL + "device/foreground";
    }
}
