/*
 * Receives pushes that arrive while the app is in the foreground.
 */
package tw.renrelin.gcmmodule.gcm;

public interface NotificationListener {
    void onNotification(String pushTitle, String pushContent, String extraUrl, String targetUrl, String msgId);
}
