package tw.renrelin.gcmmodule.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * 該類別為當 GCM refresh token之後產生的程式
 */

public class MyInstanceIDListenerService extends InstanceIDListenerService {
    /**
     * Started without a senderId extra, so RegistrationService uses the stored sender id, or stops
     * if none exists.
     */
    @Override
    public void onTokenRefresh() {
        // Fetch updated Instance ID token and notify our app's server of any changes (if applicable).
        Intent intent = new Intent(this, RegistrationService.class);
        startService(intent);
    }
}
