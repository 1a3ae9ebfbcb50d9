/*
 * Gson target for a tag list. The JSON array under "result" fills results, which stays null when
 * that key is missing.
 */
package tw.renrelin.gcmmodule.gson.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TagListResponse {
    @SerializedName("result")
    public List<TagInfo> results;
}
