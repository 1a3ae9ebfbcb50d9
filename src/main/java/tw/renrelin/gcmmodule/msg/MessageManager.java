/*
 * Fetches a user's pushed messages and reports a message as read over HTTP, handing results back
 * through callbacks. Each request builds a form with the user id from GcmTool and the current
 * time, has GcmTool add an auth header from the form's string, then sends it to a URL from
 * ApiUrls. Replies are decoded as UTF-8 and parsed by GsonHelper. A shared messageList cache, set
 * from outside, is edited in place when a read reply parses, and an optional UpdateListener is
 * told afterward.
 */
package tw.renrelin.gcmmodule.msg;

import android.content.Context;

import tw.renrelin.gcmmodule.api.ApiUrls;
import tw.renrelin.gcmmodule.gcm.GcmTool;
import tw.renrelin.gcmmodule.gcm.ResultCode;
import tw.renrelin.gcmmodule.gson.GsonHelper;
import tw.renrelin.gcmmodule.gson.model.MessageListResponse;
import tw.renrelin.gcmmodule.gson.model.ReturnCodeResponse;
import tw.renrelin.gcmmodule.http.FormData;
import tw.renrelin.gcmmodule.http.HttpCallback;
import tw.renrelin.gcmmodule.http.HttpRequest;
import tw.renrelin.gcmmodule.log.Logger;

public class MessageManager {
    /**
     * Created lazily by getInstance without locking. Every caller shares it, and with it the
     * message cache.
     */
    private static MessageManager instance;

    /**
     * Cache of the last list handed to setMessageList. loadMessages does not fill it, so
     * readMessage only updates entries that a caller stored here first.
     */
    private MessageListResponse messageList;
    /**
     * Read in this class only through getUpdateListener. When it is null, readMessage skips the
     * update notice.
     */
    private UpdateListener updateListener;

    public static MessageManager getInstance() {
        if (instance == null) {
            instance = new MessageManager();
        }

        return instance;
    }

    /**
     * Tells the server that messageId was read. On a parsed reply it marks the matching cached
     * entry, notifies the update listener and reports back. The callback may be null, in which
     * case results are dropped.
     */
    public void readMessage(Context context, final String messageId, final MessageReadCallback callback) {
        HttpRequest request = new HttpRequest();
        FormData fd = new FormData();
        fd.put("userID", GcmTool.getInstance().getUserId(context));
        fd.put("msgID", messageId);
        // Concatenating with "" turns the millisecond clock value into its decimal string.
        fd.put("timestamp", "" + System.currentTimeMillis());

        // The string is taken after every field is put, so the header GcmTool builds from it
        // covers userID, msgID and timestamp. A field added after this line would be left out.
        String sig = fd.toString();
        // addAuthHeader returns the request to use. Reassigning it makes send below act on that
        // returned object.
        request = GcmTool.getInstance().addAuthHeader(context, request, sig);

        HttpCallback httpCallback = new HttpCallback() {
            @Override
            public void onSuccess(byte[] responseBody) {
                try {
                    // The bytes are read as UTF-8. Any exception here or later in this block goes
                    // to the catch and is reported as PARSING_FAIL.
                    String result = new String(responseBody, "UTF-8");
                    ReturnCodeResponse rc = (ReturnCodeResponse) GsonHelper.getInstance()
                            .fromJson(result, ReturnCodeResponse.class);
                    // GsonHelper returns null on bad JSON instead of throwing, so this check is
                    // what routes an unparseable reply to the error branch.
                    if (rc != null) {
                        Logger.getInstance().debug("MsgUtils", result);
                        MessageListResponse cachedList = getMessageList();
                        // If there is no cache, no list or no id, the edit is skipped, but the
                        // listener is still notified and success is still reported.
                        if (cachedList != null && cachedList.results != null && messageId != null) {
                            // Scans in order and stops at the first entry whose messageId equals
                            // the given id, so only one entry changes even if ids repeat.
                            for (int i = 0; i < cachedList.results.size(); i++) {
                                if (cachedList.results.get(i).messageId != null &&
                                        cachedList.results.get(i).messageId.equals(messageId)) {
                                    // mark the cached message as read
                                    cachedList.results.get(i).readDateTime = "123";
                                    // Stores the same list object again; the assignment above has
                                    // already changed it in place.
                                    MessageManager.getInstance().setMessageList(cachedList);
                                    break;
                                }
                            }
                        }

                        // Runs whether or not a cached entry matched, so a listener cannot assume
                        // the cache changed.
                        if (getUpdateListener() != null) {
                            getUpdateListener().onUpdated();
                        }

                        if (callback != null) {
                            // Whenever isUploadSuccess is false, GcmTool's getStatus replaces the
                            // outcome, so a parsed reply then reports that status rather than
                            // REQUEST_SUCCESS. The same rule applies to PARSING_FAIL and
                            // NETWORK_FAIL below.
                            ResultCode statusCode = GcmTool.getInstance().isUploadSuccess() ?
                                    ResultCode.REQUEST_SUCCESS : GcmTool.getInstance().getStatus();
                            callback.onResult(statusCode, messageId, rc);
                        }
                    } else {
                        Logger.getInstance().error("MsgUtils", result);
                        if (callback != null) {
                            ResultCode statusCode = GcmTool.getInstance().isUploadSuccess() ?
                                    ResultCode.PARSING_FAIL : GcmTool.getInstance().getStatus();
                            callback.onResult(statusCode, messageId, null);
                        }
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        ResultCode statusCode = GcmTool.getInstance().isUploadSuccess() ?
                                ResultCode.PARSING_FAIL : GcmTool.getInstance().getStatus();
                        callback.onResult(statusCode, messageId, null);
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                // A network failure never touches the cache or the update listener.
                if (callback != null) {
                    ResultCode statusCode = GcmTool.getInstance().isUploadSuccess() ?
                            ResultCode.NETWORK_FAIL : GcmTool.getInstance().getStatus();
                    callback.onResult(statusCode, messageId, null);
                }
            }
        };

        request.send(context, ApiUrls.getInstance().getReadMessageUrl(context), fd, httpCallback);
    }

    /**
     * Requests the user's message list with only userID and timestamp in the form. The result goes
     * straight to the callback and is not cached.
     */
    public void loadMessages(Context context, final MessageListCallback callback) {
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
                    // There is no null check here, so a body that GsonHelper cannot parse reaches
                    // the callback as a null response paired with REQUEST_SUCCESS or GcmTool's
                    // status.
                    MessageListResponse response = (MessageListResponse) GsonHelper.getInstance()
                            .fromJson(result, MessageListResponse.class);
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
        request.send(context, ApiUrls.getInstance().getMessageListUrl(context), fd, httpCallback);
    }

    /**
     * Replaces the cached list by reference; readMessage later edits entries of this same object.
     */
    public void setMessageList(MessageListResponse list) {
        messageList = list;
    }

    public MessageListResponse getMessageList() {
        return messageList;
    }

    public UpdateListener getUpdateListener() {
        return updateListener;
    }
}
