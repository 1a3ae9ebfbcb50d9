/*
 * Holds a device registration record for Gson. Each @SerializedName gives the JSON key, so
 * "userID" in JSON fills userId and "deviceID" fills deviceId.
 */
package tw.renrelin.gcmmodule.gson.model;

import com.google.gson.annotations.SerializedName;

public class DeviceInfo {
    @SerializedName("userID")
    public String userId;
    @SerializedName("timestamp")
    public String timestamp;
    @SerializedName("osType")
    public String osType;
    @SerializedName("token")
    public String token;
    @SerializedName("deviceID")
    public String deviceId;
}
