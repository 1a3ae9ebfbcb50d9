/*
 * Holds one pushed message as Gson reads it, with keys such as "messageID" mapped to messageId by
 * @SerializedName. Every field is text, including the isPersonal flag and both date-times, and a
 * key missing from the JSON leaves its field null.
 */
package tw.renrelin.gcmmodule.gson.model;

import com.google.gson.annotations.SerializedName;

public class MessageInfo {
    @SerializedName("messageID")
    public String messageId;
    @SerializedName("pushTitle")
    public String pushTitle;
    @SerializedName("pushContent")
    public String pushContent;
    @SerializedName("targetUrl")
    public String targetUrl;
    @SerializedName("sendDateTime")
    public String sendDateTime;
    /**
     * MessageManager.readMessage overwrites this field on the cached entry after the server's
     * reply parses.
     */
    @SerializedName("readDateTime")
    public String readDateTime;
    @SerializedName("isPersonal")
    public String isPersonal;
    @SerializedName("personalTitle")
    public String personalTitle;
    @SerializedName("personalContent")
    public String personalContent;
}
