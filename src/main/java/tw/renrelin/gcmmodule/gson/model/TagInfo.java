/*
 * One tag as Gson reads it, with its id, name and parent id as text. isSubscribed is a primitive,
 * so it reads false when the JSON lacks the key.
 */
package tw.renrelin.gcmmodule.gson.model;

import com.google.gson.annotations.SerializedName;

public class TagInfo {
    @SerializedName("tagName")
    public String tagName;
    @SerializedName("tagID")
    public String tagId;
    @SerializedName("parentID")
    public String parentId;
    @SerializedName("isSubscribed")
    public boolean isSubscribed;
}
