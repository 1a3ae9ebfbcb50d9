/*
 * Reports a registration outcome with the sender id and registration id.
 */
package tw.renrelin.gcmmodule.gcm;

public interface RegisterCallback {
    public void onRegisterResult(ResultCode code, String senderId, String regId);
}
