/*
 * Receives cloud messaging broadcasts, asks GoogleCloudMessaging for the message type and logs the
 * extras for send-error, deleted and normal messages. Other types and empty extras are ignored,
 * and nothing further is started.
 */
package com.cytarel.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;


public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
     
    @Override
    public void onReceive(Context context, Intent intent) {
     
        Bundle bundle = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        String type = gcm.getMessageType(intent);

        if (!bundle.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(type)) {
                Log.i(getClass() + " GCM ERROR", bundle.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(type)) {
                Log.i(getClass() + " GCM DELETE", bundle.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(type)) {
                Log.i(getClass() + " GCM MESSAGE", bundle.toString());
            }
        }
     
        // The result code is set whether or not anything was logged.
        setResultCode(Activity.RESULT_OK);
    }
}
