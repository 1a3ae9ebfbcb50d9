/*
 * Result codes for GCM registration, upload, request and status outcomes.
 */
package tw.renrelin.gcmmodule.gcm;

public enum ResultCode {
    REQUEST_SUCCESS,
    NETWORK_FAIL,
    PARSING_FAIL,
    NOT_SUPPORT,
    NOT_INITIAL,
    REGISTER_SUCCESS,
    REGISTER_FAIL,
    UPLOAD_SUCCESS,
    UPLOAD_FAIL
}
