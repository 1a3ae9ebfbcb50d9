/*
 * Keeps the push-module configuration in one shared object: sender id, access and secret keys,
 * package name, target activity and service class names, sound path and user id. Each value is
 * mirrored in the private SharedPreferences file "GCMModuleSharedPreferences". Setters write
 * through to the file. Getters return the field when it is set, otherwise they read the file and
 * cache the value, so services started later can still find the configuration. register stores the
 * configuration, checks Play services and starts RegistrationService; that service later calls
 * uploadRegistration with the token. The upload posts device info with an HMAC-signed
 * Authorization header, and its callback writes status and notifies the caller's listener.
 */
package tw.renrelin.gcmmodule.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import tw.renrelin.gcmmodule.api.ApiUrls;
import tw.renrelin.gcmmodule.http.FormData;
import tw.renrelin.gcmmodule.http.HttpCallback;
import tw.renrelin.gcmmodule.http.HttpRequest;
import tw.renrelin.gcmmodule.gson.GsonHelper;
import tw.renrelin.gcmmodule.gson.model.DeviceInfo;
import tw.renrelin.gcmmodule.gson.model.ReturnCodeResponse;
import tw.renrelin.gcmmodule.log.Logger;

public class GcmTool {
    /**
     * Lazily created by getInstance; every class in the module reaches the shared state through
     * this one object.
     */
    private static GcmTool instance;
    private ResultListener resultCallback;

    /**
     * Held only in memory, so it is back to NOT_INITIAL after a process restart. register sets
     * NOT_SUPPORT, RegistrationService sets REGISTER_SUCCESS or REGISTER_FAIL, and the upload
     * callbacks set UPLOAD_SUCCESS, UPLOAD_FAIL or PARSING_FAIL.
     */
    private ResultCode status = ResultCode.NOT_INITIAL;

    private String secretKey;
    private String accessKey;
    private String packageName;
    private String senderId;
    private String soundPath;
    /**
     * Holds a class name string, not a Class, because it must survive in preferences;
     * MyGcmListenerService turns it back into a class with Class.forName.
     */
    private String targetUrlActivity;
    private String contentAvailableService;

    /**
     * In-memory copy only; getNotificationIcon ignores this field and always decodes the saved
     * file.
     */
    private Bitmap notificationIcon;

    private NotificationListener messageListener; // GCMTool 監聽器
    private RegisterCallback registerCallback;

    /**
     * Once generated or loaded by getUserId, it is cached here and sent as "userID" in every
     * registration upload.
     */
    private String userId;

    public static GcmTool getInstance() {
        if (instance == null) {
            instance = new GcmTool();
        }

        return instance;
    }

    /**
     * Passing null removes the key instead of storing it, so getAccessKey then returns null.
     * commit writes synchronously, so the value is on disk before register goes on.
     */
    private void saveAccessKey(Context context, String accessKey) {
        this.accessKey = accessKey;
        SharedPreferences mPrefs;
        SharedPreferences.Editor ed;
        mPrefs = context.getSharedPreferences("GCMModuleSharedPreferences", Context.MODE_PRIVATE);
        ed = mPrefs.edit();
        if (accessKey != null) {
            ed.putString("accessKey", accessKey);
        } else {
            ed.remove("accessKey");
        }
        ed.commit();
    }

    private void saveSecretKey(Context context, String secretKey) {
        this.secretKey = secretKey;
        SharedPreferences mPrefs;
        SharedPreferences.Editor ed;
        mPrefs = context.getSharedPreferences("GCMModuleSharedPreferences", Context.MODE_PRIVATE);
        ed = mPrefs.edit();
        if (secretKey != null) {
            ed.putString("secretKey", secretKey);
        } else {
            ed.remove("secretKey");
        }
        ed.commit();
    }

    private void savePackageName(Context context, String packageName) {
        this.packageName = packageName;
        SharedPreferences mPrefs;
        SharedPreferences.Editor ed;
        mPrefs = context.getSharedPreferences("GCMModuleSharedPreferences", Context.MODE_PRIVATE);
        ed = mPrefs.edit();
        if (packageName != null) {
            ed.putString("packageName", packageName);
        } else {
            ed.remove("packageName");
        }
        ed.commit();
    }

    /**
     * Builds the name from the package plus the simple name, e.g. com.example.app plus
     * MainActivity gives "com.example.app.MainActivity". This matches what Class.forName expects
     * for a top-level class.
     */
    private void saveTargetUrlActivity(Context context, Class activity) {
        String activityName;
        if (activity != null) {
            activityName = activity.getPackage().getName() + "." + activity.getSimpleName();
        } else {
            activityName = null;
        }
        targetUrlActivity = activityName;
        SharedPreferences mPrefs;
        SharedPreferences.Editor ed;
        mPrefs = context.getSharedPreferences("GCMModuleSharedPreferences", Context.MODE_PRIVATE);
        ed = mPrefs.edit();
        if (targetUrlActivity != null) {
            // This key string must stay identical to the one read in getTargetUrlActivity, or
            // stored values will not be found.
            ed.putString("targetUrlActivtiy", targetUrlActivity);
        } else {
            ed.remove("targetUrlActivtiy");
        }
        ed.commit();
    }

    /**
     * Follows the same naming and storage steps as saveTargetUrlActivity, for the service that
     * handles content-available pushes.
     */
    private void saveContentAvailableService(Context context, Class service) {
        String serviceName;
        if (service != null) {
            serviceName = service.getPackage().getName() + "." + service.getSimpleName();
        } else {
            serviceName = null;
        }
        contentAvailableService = serviceName;
        SharedPreferences mPrefs;
        SharedPreferences.Editor ed;
        mPrefs = context.getSharedPreferences("GCMModuleSharedPreferences", Context.MODE_PRIVATE);
        ed = mPrefs.edit();
        if (contentAvailableService != null) {
            ed.putString("contentAvailableService", contentAvailableService);
        } else {
            ed.remove("contentAvailableService");
        }
        ed.commit();
    }

    /**
     * Returns true only when Play services reports SUCCESS. For an error the user can resolve, it
     * shows the platform dialog on the given activity, with request code 9000, and still returns
     * false. The caller treats false as NOT_SUPPORT.
     */
    private boolean checkPlayServices(Activity context) {

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(status)) {
                googleApiAvailability.getErrorDialog(context, status, 9000).show();
            }

            return false;
        }

        return true;
    }

    /**
     * Write-through like the private savers. RegistrationService falls back to this stored value
     * when its start intent carries no sender id, as on token refresh.
     */
    public void setSenderId(Context context, String senderId) {
        this.senderId = senderId;
        SharedPreferences mPrefs;
        SharedPreferences.Editor ed;
        mPrefs = context.getSharedPreferences("GCMModuleSharedPreferences", Context.MODE_PRIVATE);
        ed = mPrefs.edit();
        if (senderId != null) {
            ed.putString("senderId", senderId);
        } else {
            ed.remove("senderId");
        }
        ed.commit();
    }

    public void setSoundPath(Context context, String soundPath) {
        this.soundPath = soundPath;

        // Ensures a trailing slash on the path, in memory and stored, because the listener service
        // appends the file name directly: "/sdcard/snd" becomes "/sdcard/snd/".
        if (this.soundPath != null && !this.soundPath.endsWith("/")) {
            this.soundPath = this.soundPath + "/";
        }

        SharedPreferences mPrefs;
        SharedPreferences.Editor ed;
        mPrefs = context.getSharedPreferences("GCMModuleSharedPreferences", Context.MODE_PRIVATE);
        ed = mPrefs.edit();
        if (soundPath != null) {
            ed.putString("soundPath", this.soundPath);
        } else {
            ed.remove("soundPath");
        }
        ed.commit();
    }

    /**
     * If nothing is cached and nothing is stored, it returns null, and the preferences are read
     * again on every later call until a value exists.
     */
    public String getSoundPath(Context context) {
        if (this.soundPath != null) {
            return this.soundPath;
        } else {
            SharedPreferences mPrefs;
            mPrefs =
                    context.getSharedPreferences("GCMModuleSharedPreferences", Context.MODE_PRIVATE);
            if (mPrefs.getString("soundPath", null) == null) {
                return null;
            } else {
                this.soundPath = mPrefs.getString("soundPath", null);
                return this.soundPath;
            }
        }
    }

    /**
     * Returns the name built by saveTargetUrlActivity, or null, in which case the listener service
     * opens target URLs as intent data instead.
     */
    public String getTargetUrlActivity(Context context) {
        if (this.targetUrlActivity != null) {
            return this.targetUrlActivity;
        } else {
            SharedPreferences mPrefs;
            mPrefs =
                    context.getSharedPreferences("GCMModuleSharedPreferences", Context.MODE_PRIVATE);
            if (mPrefs.getString("targetUrlActivtiy", null) == null) {
                return null;
            } else {
                this.targetUrlActivity = mPrefs.getString("targetUrlActivtiy", null);
                return this.targetUrlActivity;
            }
        }
    }

    public String getContentAvailableService(Context context) {
        if (this.contentAvailableService != null) {
            return this.contentAvailableService;
        } else {
            SharedPreferences mPrefs;
            mPrefs =
                    context.getSharedPreferences("GCMModuleSharedPreferences", Context.MODE_PRIVATE);
            if (mPrefs.getString("contentAvailableService", null) == null) {
                return null;
            } else {
                this.contentAvailableService =
                        mPrefs.getString("contentAvailableService", null);
                return this.contentAvailableService;
            }
        }
    }

    private void setResultCallback(ResultListener resultListener) {
        this.resultCallback = resultListener;
    }

    /**
     * Every value is persisted before the Play services check. That way RegistrationService and
     * MyGcmListenerService can read the configuration even when they run after a restart. On
     * failure, only the registerCallback is told, with a null registration id. On success, the
     * result arrives later through resultCallback, once the upload completes.
     */
    public void register(Activity context,
                         String senderId,
                         String accessKey,
                         String secretKey,
                         Class targetUrlActivity,
                         Class contentAvailableService,
                         ResultListener resultCallback) {
        Logger.getInstance().init(context, "registerGcm");
        setSenderId(context, senderId);
        saveAccessKey(context, accessKey);
        saveSecretKey(context, secretKey);
        // The package name is taken from the calling activity. MyGcmListenerService compares it
        // with the top task to decide whether the app is in the foreground.
        savePackageName(context, context.getPackageName());
        saveTargetUrlActivity(context, targetUrlActivity);
        saveContentAvailableService(context, contentAvailableService);
        setResultCallback(resultCallback);
        if (!checkPlayServices(context)) {
            Logger.getInstance().init(context, "registerGcm not support");
            setStatus(ResultCode.NOT_SUPPORT);
            if (getRegisterCallback() != null) {
                getRegisterCallback().onRegisterResult(getStatus(), senderId, null);
            }
        } else {
            Logger.getInstance().init(context, "registerGcm support");
            Intent intent = new Intent(context, RegistrationService.class);
            // The sender id goes along in the intent, so the service does not depend on reading it
            // back from preferences.
            intent.putExtra("senderId", senderId);
            context.startService(intent);
        }
    }

    public boolean isUploadSuccess() {
        return getStatus() == ResultCode.UPLOAD_SUCCESS;
    }

    /**
     * A null or recycled bitmap deletes the saved file and returns, so getNotificationIcon then
     * yields null. Otherwise the bitmap is compressed to PNG in memory and copied to
     * "notifi_icon.png" in the app's files dir. Any exception is swallowed.
     */
    public void saveNotificationIcon(Context context, Bitmap bitmap) {
        try {
            notificationIcon = bitmap;
            if (bitmap == null || bitmap.isRecycled()) {
                File file = new File(context.getFilesDir(), "notifi_icon.png");
                if (file.exists()) file.delete();
                return;
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            notificationIcon.compress(Bitmap.CompressFormat.PNG, 100, stream);
            InputStream in = new ByteArrayInputStream(stream.toByteArray());
            File file = new File(context.getFilesDir(), "notifi_icon.png");
            OutputStream fout = new FileOutputStream(file);
            copyStream(in, fout);
            in.close();
            fout.close();
        } catch (Exception e) {

        }
    }

    /**
     * Decodes the file as ARGB_8888. A missing file throws FileNotFoundException, which is logged
     * and turned into null, so callers must handle null.
     */
    public Bitmap getNotificationIcon(Context context) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            File file = new File(context.getFilesDir(), "notifi_icon.png");
            InputStream fin = new FileInputStream(file);

            return BitmapFactory.decodeStream(fin, null, options);
        } catch (Exception e) {
            Logger.getInstance().error("GcmTool", e.getMessage());
            return null;
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Errors end the copy without reaching the
     * caller.
     */
    private void copyStream(InputStream in, OutputStream out) {
        try {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {

        }
    }

    /**
     * The header value is "POB_APP" + access key + ":" + signature, with no space after the
     * prefix. The signature is the HMAC-SHA256 hex of body, here the form string. It is "" when
     * signing fails, e.g. when no secret key is stored.
     */
    public HttpRequest addAuthHeader(Context context, HttpRequest request, String body) {
        request.addHeader("Authorization",
                "POB_APP" + getAccessKey(context) + ":" + getSignature(context, body));
        return request;
    }

    public void setUserId(Context context, String userId) {
        this.userId = userId;
        SharedPreferences mPrefs;
        mPrefs = context.getSharedPreferences("GCMModuleSharedPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putString("userId", userId);
        ed.commit();
    }

    /**
     * The id is generated only once: the SHA-1 hex of the device id concatenated with the current
     * milliseconds. It is then persisted, so it stays stable across restarts. If SHA-1 is
     * unavailable, the raw concatenation is used instead.
     */
    public String getUserId(Context context) {
        if (userId != null) {
            return userId;
        } else {
            SharedPreferences mPrefs;
            mPrefs =
                    context.getSharedPreferences("GCMModuleSharedPreferences", Context.MODE_PRIVATE);
            String id = mPrefs.getString("userId", null);
            if (id == null) {
                try {
                    id = sha1(getDeviceId(context) + System.currentTimeMillis());
                    userId = id;
                } catch (Exception e) {
                    id = getDeviceId(context) + System.currentTimeMillis();
                    userId = id;
                }
                setUserId(context, id);
            } else {
                userId = id;
            }

            return userId;
        }
    }

    /**
     * Devices with no phone radio return Settings.Secure.ANDROID_ID. Others return the telephony
     * device id.
     */
    public String getDeviceId(Context context) {
        TelephonyManager tmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tmgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return tmgr.getDeviceId();
    }

    public ResultCode getStatus() {
        return status;
    }

    public void setStatus(ResultCode status) {
        this.status = status;
    }

    public ResultListener getResultCallback() {
        return resultCallback;
    }

    public String getPackageName(Context context) {
        if (packageName != null) {
            return packageName;
        } else {
            SharedPreferences mPrefs;
            mPrefs =
                    context.getSharedPreferences("GCMModuleSharedPreferences", Context.MODE_PRIVATE);
            if (mPrefs.getString("packageName", null) == null) {
                return null;
            } else {
                packageName = mPrefs.getString("packageName", null);
                return packageName;
            }
        }
    }

    /**
     * This key is read back here and used in the Authorization header; null yields the text "null"
     * in that header.
     */
    public String getAccessKey(Context context) {
        if (accessKey != null) {
            return accessKey;
        } else {
            SharedPreferences mPrefs;
            mPrefs =
                    context.getSharedPreferences("GCMModuleSharedPreferences", Context.MODE_PRIVATE);
            if (mPrefs.getString("accessKey", null) == null) {
                return null;
            } else {
                accessKey = mPrefs.getString("accessKey", null);
                return accessKey;
            }
        }
    }

    /**
     * Feeds getSignature; a null result makes hmacSha256 fail, which turns the signature into "".
     */
    public String getSecretKey(Context context) {
        if (secretKey != null) {
            return secretKey;
        } else {
            SharedPreferences mPrefs;
            mPrefs =
                    context.getSharedPreferences("GCMModuleSharedPreferences", Context.MODE_PRIVATE);
            if (mPrefs.getString("secretKey", null) == null) {
                return null;
            } else {
                secretKey = mPrefs.getString("secretKey", null);
                return secretKey;
            }
        }
    }

    public String getSenderId(Context context) {
        if (senderId != null) {
            return senderId;
        } else {
            SharedPreferences mPrefs;
            mPrefs =
                    context.getSharedPreferences("GCMModuleSharedPreferences", Context.MODE_PRIVATE);
            if (mPrefs.getString("senderId", null) == null) {
                return null;
            } else {
                senderId = mPrefs.getString("senderId", null);
                return senderId;
            }
        }
    }

    /**
     * The upload runs asynchronously; the status and listener are updated only in the callbacks.
     * The form keys are "userID" and "deviceID", with capital ID. The signature is computed over
     * params.toString(), while params itself is what send transmits.
     */
    public void uploadRegistration(final Context context,
                                   final String token,
                                   final ResultListener resultListener) {
        final HttpRequest request = new HttpRequest();
        final DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.osType = "android";
        // Epoch milliseconds as a decimal string.
        deviceInfo.timestamp = System.currentTimeMillis() + "";
        deviceInfo.userId = getInstance().getUserId(context);
        deviceInfo.token = token;
        deviceInfo.deviceId = getInstance().getDeviceId(context);
        final FormData params = new FormData();
        params.put("osType", deviceInfo.osType);
        params.put("timestamp", deviceInfo.timestamp);
        params.put("userID", deviceInfo.userId);
        params.put("token", deviceInfo.token);
        params.put("deviceID", deviceInfo.deviceId);
        final String body = params.toString();
        Logger.getInstance().debug("GcmTool", "register url = " + body);
        HttpCallback callback = new HttpCallback() {
            @Override
            public void onSuccess(byte[] responseBody) {
                try {
                    Logger.getInstance().debug("GcmTool", new String(responseBody, "UTF-8"));
                    ReturnCodeResponse response = (ReturnCodeResponse) GsonHelper.getInstance()
                            .fromJson(new String(responseBody, "UTF-8"),
                                    ReturnCodeResponse.class);

                    // Counts as success only when the body parses and returnCode equals "0000"
                    // exactly. A parse that yields null, or any other code, sets UPLOAD_FAIL and
                    // still passes the parsed response to the listener.
                    if (response == null || !"0000".equals(response.returnCode)) {
                        GcmTool.this.setStatus(ResultCode.UPLOAD_FAIL);
                        Logger.getInstance().init(context, "register upload server failed");
                        if (resultListener != null) {
                            resultListener.onResult(getInstance().getStatus(), token, response);
                        }
                    } else {
                        GcmTool.this.setStatus(ResultCode.UPLOAD_SUCCESS);
                        Logger.getInstance().init(context, "register upload server success");
                        if (resultListener != null) {
                            resultListener.onResult(getInstance().getStatus(), token, response);
                        }
                    }
                } catch (Exception e) {
                    Logger.getInstance().init(context, "register upload server error " + e.getMessage());
                    Logger.getInstance().error("GcmTool", e.getMessage());
                    GcmTool.this.setStatus(ResultCode.PARSING_FAIL);

                    if (resultListener != null) {
                        resultListener.onResult(getInstance().getStatus(), token, null);
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (error != null) {
                    if (error.getMessage() != null) {
                        Logger.getInstance().error("GcmTool", error.getMessage());
                    }
                }
                Logger.getInstance().init(context, "register upload server network error " + error.getMessage());

                GcmTool.this.setStatus(ResultCode.UPLOAD_FAIL);
                if (resultListener != null) {
                    resultListener.onResult(getInstance().getStatus(), token, null);
                }
            }
        };
        // addAuthHeader returns the same request it was given, which allows send to be chained.
        getInstance().addAuthHeader(context, request, body)
                .send(context, ApiUrls.getInstance().getRegisterUrl(context), params, callback);
    }

    protected RegisterCallback getRegisterCallback() {
        return registerCallback;
    }

    /**
     * Each byte is turned into two lowercase hex digits. Adding 0x100 forces three digits and
     * substring(1) drops the leading 1: byte 0x0a gives "10a", then "0a". s.getBytes uses the
     * platform default charset.
     */
    private String sha1(String s) throws NoSuchAlgorithmException {
        MessageDigest digester = MessageDigest.getInstance("SHA1");
        byte[] digest = digester.digest(s.getBytes());
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            sb.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    /**
     * Encodes both key and message as UTF-8 and returns a 64-character hex string for the 32-byte
     * MAC. Failures, including a null key, are logged and rethrown.
     */
    public String hmacSha256(String key, String message) throws
            InvalidKeyException, NoSuchAlgorithmException {
        try {
            final Charset utf8 = Charset.forName("UTF-8");
            final Mac mac = Mac.getInstance("HmacSHA256");
            final SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(utf8), "HmacSHA256");
            mac.init(keySpec);
            final byte[] macData = mac.doFinal(message.getBytes(utf8));
            return toHex(macData);
        } catch (Exception e) {
            Logger.getInstance().error("GcmTool", "fail to create app secret key, " + e.getMessage());
            throw e;
        }
    }

    /**
     * Uses the same 0x100 padding trick as sha1, so every byte becomes exactly two hex digits.
     */
    private static String toHex(byte[] data) {
        String result = "";
        for (byte b : data) {
            result += Integer.toString((b & 0xff) + 0x100, 16).substring(1);
        }
        return result;
    }

    /**
     * Turns any signing exception into "", so addAuthHeader always gets a string and the request
     * is still sent.
     */
    private String getSignature(Context context, String body) {
        String signature = null;
        try {
            signature = hmacSha256(getSecretKey(context), body);
        } catch (Exception e) {
            Logger.getInstance().error("GcmTool", "getSignature " + e.getMessage());
            return "";
        }
        return signature;
    }

    public NotificationListener getMessageListener() {
        return messageListener;
    }
}
