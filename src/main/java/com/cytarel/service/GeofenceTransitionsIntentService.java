/*
 * Handles geofence transitions delivered through the pending intent that CytaRelService registers.
 * An enter event reloads the intersection rows and, for each triggering fence, shows a
 * notification, plays a voice clip or both, depending on the dangerNotification and
 * dangerBroadcast preferences. An exit event restarts CytaRelService so it re-reads those
 * preferences. Requests run one at a time on the IntentService worker thread, and calls within one
 * instance share the media player field.
 */
package com.cytarel.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.util.Log;

import com.cytarel.database.IntersectionRepository;
import com.cytarel.common.activity.FunctionList;
import com.cytarel.main.R;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;
import java.util.Map;

public class GeofenceTransitionsIntentService extends IntentService {

  private boolean notified=false,notificationOn=false,broadcastOn=false;
  /**
   * Created empty and released by the first playVoice before any clip is loaded. After that it
   * holds the clip being played, or null once a clip finishes.
   */
  private MediaPlayer mediaPlayer = new MediaPlayer();
  private IntersectionRepository database;
  private List<Map> intersectionList;
  
  public GeofenceTransitionsIntentService() {
      super("GeofenceTransitionsIntentService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
	  Log.e("SampleB2C", "[GeofenceTransitionsIntentService]Receive intent");
	  GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
	  // Error events are logged and dropped without touching any alert.
	  if (geofencingEvent.hasError()) {
		  Log.e("SampleB2C", "[GeofenceTransitionsIntentService]geofencingEvent hasError");
		  return;
	  }
	  int geofenceTransition = geofencingEvent.getGeofenceTransition();
	  
	  if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
		  // Get the geofences that were triggered. A single event can trigger
		  // multiple geofences.
		  database = new IntersectionRepository(this);
		  // Reloaded on each enter so the fence ids, which are row positions, index the current
		  // rows.
		  intersectionList = database.listIntersectionNotices();
		  List<Geofence> triggeringGeofences = geofencingEvent
				  .getTriggeringGeofences();

		  for(Geofence geofence : triggeringGeofences) {
			  onStationEntered(geofence.getRequestId());
		  }
	  }
	  else if( geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
		  // Restarting the service runs its checkNotify, which tears the fences down if both
		  // alerts have since been turned off.
		  Intent serviceIntent = new Intent(this,CytaRelService.class);
		  startService(serviceIntent);	  		  
	  }
  }
  
  private void onStationEntered(String requestId) {
	  
	  // The request id is the row position assigned in CytaRelService.onConnected, e.g. "2"
	  // selects the third row. This holds only while listIntersectionNotices returns rows in the
	  // same order.
	  Map intersection = intersectionList.get(Integer.parseInt(requestId));
	  // notified is reset right before its check, so each entered fence re-reads both preferences.
	  notified = false;
      Log.d("SampleB2C"," [GeofenceTransitionsIntentService]mbFlag = " + notified);
	  if( notified == false ) {
		  SharedPreferences globalPreferences = getSharedPreferences("cathayins_b2c_Preference", Context.MODE_PRIVATE);
		  notificationOn = globalPreferences.getString("dangerNotification", "").equals("Y");
		  broadcastOn = globalPreferences.getString("dangerBroadcast", "").equals("Y");
      	  if(notificationOn) {
      		Object descriptionValue = intersection.get("IS_DESCRIPTION");
      		String description = descriptionValue == null ? null : descriptionValue.toString();
    		// A row without IS_DESCRIPTION falls back to a fixed warning text.
    		if( description == null ) {
    			description = "前方路口事故發生頻繁，請小心！！";
    		}
      		showDangerNotification(description);
      	  }
      	  if(broadcastOn) {
      	  	playVoice(intersection);
      	  }
	  }

  }
  
  private void playVoice(Map intersection) {
	try {
		if( mediaPlayer != null ) {
			if( mediaPlayer.isPlaying() ) {
				mediaPlayer.stop();
			}
			// The previous player is stopped and released first, so two clips never overlap and
			// its resources are freed.
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// VOICE_BROADCAST_FILE names a raw resource that is looked up by name at run time. Any
		// exception from a missing name or a failed load is printed, and no clip plays.
		mediaPlayer = MediaPlayer.create(this,
				getResources().getIdentifier(intersection.get("VOICE_BROADCAST_FILE").toString(), "raw", getPackageName()));
		mediaPlayer.setLooping(false);

		mediaPlayer.start();
	    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer player) {
        	// Releases the finished player and clears the field so the next playVoice starts
        	// fresh.
        	mediaPlayer.release();
        	mediaPlayer = null;
        }
      });
	}catch(Exception e) {
		e.printStackTrace();
	}

	      
	  
  }
  
  private void showDangerNotification(String content) {
	try {
	    NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    Intent intent = new Intent(this, FunctionList.class);
	    // The single-top launcher intent brings the list screen forward instead of stacking
	    // another copy when one is already on top.
	    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    intent.setAction(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_LAUNCHER);
	    // Creates the PendingIntent
	    PendingIntent notifyPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    Notification notification = new Notification.Builder(this)  .setContentTitle(this.getString(R.string.app_name)+": 危險路口提醒")
	    .setContentText(content)
	    .setSmallIcon(R.drawable.icon_noti)
	    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),R.drawable.icon_noti))
	    .setAutoCancel(true)
	    .setDefaults(Notification.DEFAULT_ALL)
	    .setContentIntent(notifyPendingIntent)
	    .build();
	    // With the fixed id 0, a newer alert replaces the previous one rather than adding another.
	    mNotificationManager.notify(0, notification); 
	}catch(Exception e) {
		e.printStackTrace();
		e.toString();
	}
	 
  }
}
