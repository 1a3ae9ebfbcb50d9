/*
 * Gson target for replies that carry only a "returnCode" string. readMessage and setSubscription
 * treat any non-null parse as success without reading the value.
 */
package tw.renrelin.gcmmodule.gson.model;

import com.google.gson.annotations.SerializedName;

public class ReturnCodeResponse {
    @SerializedName("returnCode")
    public String returnCode;
}
