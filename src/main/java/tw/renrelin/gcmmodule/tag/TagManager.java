/*
 * Lists notification tags and turns a user's subscription to one tag on or off over HTTP,
 * reporting each outcome through a callback. Each request builds a form with the user id from
 * GcmTool and the current time, has GcmTool add an auth header from the form's string, and sends
 * it to a URL from ApiUrls. Replies are read as UTF-8 and parsed by GsonHelper. The ResultCode
 * passed on comes from GcmTool whenever its isUploadSuccess is false. It keeps no cached state.
 */
package tw.renrelin.gcmmodule.tag;

import android.content.Context;

import tw.renrelin.gcmmodule.api.ApiUrls;
import tw.renrelin.gcmmodule.gcm.GcmTool;
import tw.renrelin.gcmmodule.gcm.ResultCode;
import tw.renrelin.gcmmodule.gson.GsonHelper;
import tw.renrelin.gcmmodule.gson.model.ReturnCodeResponse;
import tw.renrelin.gcmmodule.gson.model.TagListResponse;
import tw.renrelin.gcmmodule.http.FormData;
import tw.renrelin.gcmmodule.http.HttpCallback;
import tw.renrelin.gcmmodule.http.HttpRequest;

public class TagManager {
    /**
     * Created on the first getInstance call without locking; the class holds no other state.
     */
    private static TagManager instance;

    public static TagManager getInstance() {
        if (instance == null) {
            instance = new TagManager();
        }
        return instance;
    }

    /**
     * subscribe and unsubscribe differ only in the flag they pass, so both reach the same request
     * code.
     */
    public void subscribe(Context context, final String tagId, final TagSubscribeCallback callback) {
        setSubscription(context, tagId, true, callback);
    }

    public void unsubscribe(Context context, final String tagId, final TagSubscribeCallback callback) {
        setSubscription(context, tagId, false, callback);
    }

    private void setSubscription(Context context, final String tagId, final boolean isSubscribed,
                                 final TagSubscribeCallback callback) {
        HttpRequest request = new HttpRequest();

        FormData fd = new FormData();
        fd.put("userID", GcmTool.getInstance().getUserId(context));
        fd.put("tagID", tagId);
        fd.put("timestamp", "" + System.currentTimeMillis());
        // The boolean becomes the text "true" or "false", so subscribe sends isSubscribed=true.
        fd.put("isSubscribed", "" + isSubscribed);

        // Taken after all four fields are put, so the header covers userID, tagID, timestamp and
        // isSubscribed. A field put later would be left out.
        String sig = fd.toString();
        // The request returned by addAuthHeader is the one sent below.
        request = GcmTool.getInstance().addAuthHeader(context, request, sig);

        HttpCallback httpCallback = new HttpCallback() {
            @Override
            public void onSuccess(byte[] responseBody) {
                try {
                    String result = new String(responseBody, "UTF-8");
                    ReturnCodeResponse rc = (ReturnCodeResponse) GsonHelper.getInstance()
                            .fromJson(result, ReturnCodeResponse.class);
                    // GsonHelper returns null instead of throwing on bad JSON, and this check
                    // sends such replies to PARSING_FAIL with a null response. Any non-null parse
                    // counts as success, since returnCode is not inspected here.
                    if (rc != null) {
                        if (callback != null) {
                            // When isUploadSuccess is false, GcmTool's getStatus replaces every
                            // code chosen in this callback, including REQUEST_SUCCESS.
                            ResultCode statusCode = GcmTool.getInstance().isUploadSuccess() ?
                                    ResultCode.REQUEST_SUCCESS : GcmTool.getInstance().getStatus();
                            // tagId and isSubscribed are echoed back so one callback can tell
                            // which request finished.
                            callback.onResult(statusCode, tagId, isSubscribed, rc);
                        }
                    } else {
                        if (callback != null) {
                            ResultCode statusCode = GcmTool.getInstance().isUploadSuccess() ?
                                    ResultCode.PARSING_FAIL : GcmTool.getInstance().getStatus();
                            callback.onResult(statusCode, tagId, isSubscribed, null);
                        }
                    }
                } catch (Exception e) {
                    // Reached when UTF-8 decoding or anything above throws; it is reported the
                    // same way as an unparseable reply.
                    if (callback != null) {
                        ResultCode statusCode = GcmTool.getInstance().isUploadSuccess() ?
                                ResultCode.PARSING_FAIL : GcmTool.getInstance().getStatus();
                        callback.onResult(statusCode, tagId, isSubscribed, null);
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                // A failed request reports NETWORK_FAIL with the original tagId and flag and no
                // response.
                if (callback != null) {
                    ResultCode statusCode = GcmTool.getInstance().isUploadSuccess() ?
                            ResultCode.NETWORK_FAIL : GcmTool.getInstance().getStatus();
                    callback.onResult(statusCode, tagId, isSubscribed, null);
                }
            }
        };

        request.send(context, ApiUrls.getInstance().getTagSubscribeUrl(context), fd, httpCallback);
    }

    /**
     * Fetches the tag list with only userID and timestamp in the form, and hands the parsed result
     * to the callback without storing it.
     */
    public void loadTags(Context context, final TagListCallback callback) {
        HttpRequest request = new HttpRequest();
        FormData fd = new FormData();
        fd.put("userID", GcmTool.getInstance().getUserId(context));
        fd.put("timestamp", "" + System.currentTimeMillis());

        String sig = fd.toString();
        request = GcmTool.getInstance().addAuthHeader(context, request, sig);

        HttpCallback httpCallback = new HttpCallback() {
            @Override
            public void onSuccess(byte[] responseBody) {
                try {
                    String result = new String(responseBody, "UTF-8");
                    // Unlike setSubscription there is no null check, so a body that Gson cannot
                    // parse arrives as a null result paired with REQUEST_SUCCESS or GcmTool's
                    // status.
                    TagListResponse response = (TagListResponse) GsonHelper.getInstance()
                            .fromJson(result, TagListResponse.class);
                    if (callback != null) {
                        ResultCode statusCode = GcmTool.getInstance().isUploadSuccess() ?
                                ResultCode.REQUEST_SUCCESS : GcmTool.getInstance().getStatus();
                        callback.onResult(statusCode, response);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        ResultCode statusCode = GcmTool.getInstance().isUploadSuccess() ?
                                ResultCode.PARSING_FAIL : GcmTool.getInstance().getStatus();
                        callback.onResult(statusCode, null);
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (callback != null) {
                    ResultCode statusCode = GcmTool.getInstance().isUploadSuccess() ?
                            ResultCode.NETWORK_FAIL : GcmTool.getInstance().getStatus();
                    callback.onResult(statusCode, null);
                }
            }
        };
        request.send(context, ApiUrls.getInstance().getTagListUrl(context), fd, httpCallback);
    }
}
