/*
 * Gets a GCM registration token and starts its upload. The service is started either by
 * GcmTool.register, with a senderId extra, or by a token refresh, without one. It resolves the
 * sender id, fetches the InstanceID token on a background thread through TokenTask, and then, on
 * the main thread, calls GcmTool.uploadRegistration. It also starts ForegroundService, records a
 * REGISTER status and stops itself.
 */
package tw.renrelin.gcmmodule.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import tw.renrelin.gcmmodule.log.Logger;
import tw.renrelin.gcmmodule.service.ForegroundService;

/**
 * 該類別用於向GCM平台取得註冊token，並上傳至伺服器
 */
public class RegistrationService extends Service {
    private final String tag = "RegistrationService";

    /**
     * Written in onStartCommand and read by the inner TokenTask on its worker thread.
     */
    private String senderId;

    public RegistrationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.getInstance().init(this, "register get sender id");
        try {
            // A refresh-triggered start has no extra, so the stored sender id is used. Without
            // either, the service stops and no token is requested.
            senderId = intent.getStringExtra("senderId");
            if (senderId == null) {
                senderId = GcmTool.getInstance().getSenderId(this);
            }
            if (senderId == null) {
                stopSelf();
                return super.onStartCommand(intent, flags, startId);
            }
            Logger.getInstance().init(this, "register get token");
            TokenTask tokenTask = new TokenTask(this);
            tokenTask.execute(new String[0]);
        } catch (Exception e) {
            Logger.getInstance().init(this, "register get sender id failed " + e.getMessage());
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public class TokenTask extends AsyncTask {
        private Context context;

        public TokenTask(Context context) {
            this.context = context;
        }

        /**
         * Returns "" when getToken throws, so handleToken sees a blank token rather than an
         * exception.
         */
        protected String fetchToken(String... str) {
            String token = "";
            try {
                InstanceID instanceID = InstanceID.getInstance(context);
                token = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                Log.i(tag, "GCM Registration Token received");
            } catch (Exception e) {
                Log.d(tag, "Failed to complete token refresh", e);
            }
            return token;
        }

        /**
         * The upload is started even for a blank token. Because it is asynchronous, the REGISTER_
         * status set below is normally overwritten later by the upload callback's UPLOAD_ or
         * PARSING_FAIL status.
         */
        protected void handleToken(String token) {
            super.onPostExecute(token);
            if (token == null) {
                Logger.getInstance().init(context, "register get token failed");
            }
            Logger.getInstance().init(context, "register upload server");
            GcmTool.getInstance()
                    .uploadRegistration(context, token, GcmTool.getInstance().getResultCallback());
            Intent intent = new Intent();
            intent.setClass(context, ForegroundService.class);
            startService(intent);
            // A null or whitespace-only token counts as REGISTER_FAIL; any other token counts as
            // REGISTER_SUCCESS.
            if (token == null || "".equals(token.trim())) {
                GcmTool.getInstance().setStatus(ResultCode.REGISTER_FAIL);
            } else {
                GcmTool.getInstance().setStatus(ResultCode.REGISTER_SUCCESS);
            }
            stopSelf();
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return fetchToken((String[]) args);
        }

        @Override
        protected void onPostExecute(Object token) {
            handleToken((String) token);
        }
    }
}
