/*
 * Callback receiving a result code, message and parsed return-code response.
 */
package tw.renrelin.gcmmodule.gcm;

import tw.renrelin.gcmmodule.gson.model.ReturnCodeResponse;

public interface ResultListener {
    void onResult(ResultCode resultCode, String message, ReturnCodeResponse returnCodeResponse);
}
