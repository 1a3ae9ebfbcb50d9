// Stand-in for Google Play services' GcmListenerService: a Service that, for each received message the push host
// starts it with (extras "from" + the message's data; optional "message_type"), calls onMessageReceived(from, data).
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getExtras() != null) {
			String type = intent.getStringExtra("message_type");
			if (type == null || GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(type)) {
				Bundle data = new Bundle(intent.getExtras());
				String from = data.getString("from");
				data.remove("from");
				data.remove("message_type");
				// Runs on the main thread here; the real service calls it on a background thread.
				onMessageReceived(from, data);
			}
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	public void onMessageReceived(String from, Bundle data) {
	}
}
