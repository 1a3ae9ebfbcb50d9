/*
 * Receives the outcome of MessageManager.readMessage together with the message id that was sent.
 * The response is null unless the reply parsed.
 */
package tw.renrelin.gcmmodule.msg;

import tw.renrelin.gcmmodule.gcm.ResultCode;
import tw.renrelin.gcmmodule.gson.model.ReturnCodeResponse;

public interface MessageReadCallback {
    void onResult(final ResultCode resultCode, final String msgId, final ReturnCodeResponse response);
}
