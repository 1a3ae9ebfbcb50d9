/*
 * Receives the outcome of MessageManager.loadMessages. The response is null on a network or
 * decoding failure, and it can also be null alongside REQUEST_SUCCESS when Gson could not parse
 * the body.
 */
package tw.renrelin.gcmmodule.msg;

import tw.renrelin.gcmmodule.gcm.ResultCode;
import tw.renrelin.gcmmodule.gson.model.MessageListResponse;

public interface MessageListCallback {
    void onResult(final ResultCode resultCode, final MessageListResponse response);
}
