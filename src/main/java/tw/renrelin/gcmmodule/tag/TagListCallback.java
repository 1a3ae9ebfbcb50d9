/*
 * Receives the outcome of TagManager.loadTags. The result is null after a network or decoding
 * failure.
 */
package tw.renrelin.gcmmodule.tag;

import tw.renrelin.gcmmodule.gcm.ResultCode;
import tw.renrelin.gcmmodule.gson.model.TagListResponse;

public interface TagListCallback {
    void onResult(final ResultCode resultCode, final TagListResponse result);
}
