/*
 * Receives the outcome of TagManager.subscribe or unsubscribe: the code, the tag id and flag that
 * were sent, and the parsed reply, which is null on any failure.
 */
package tw.renrelin.gcmmodule.tag;

import tw.renrelin.gcmmodule.gcm.ResultCode;
import tw.renrelin.gcmmodule.gson.model.ReturnCodeResponse;

public interface TagSubscribeCallback {
    void onResult(final ResultCode resultCode, final String tagId, final boolean isSubscribed,
                  final ReturnCodeResponse response);
}
