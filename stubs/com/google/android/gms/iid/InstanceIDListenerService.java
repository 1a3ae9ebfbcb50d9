// Stand-in for Google Play services' InstanceIDListenerService: a Service that the push host starts when this app
// instance's tokens are renewed; it drops the old tokens and calls onTokenRefresh().
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		InstanceID.getInstance(this).deleteInstanceID();
		onTokenRefresh();
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	public void onTokenRefresh() {
	}
}
