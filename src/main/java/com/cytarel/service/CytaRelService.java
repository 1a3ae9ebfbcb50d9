/*
 * Keeps geofences around intersections from IntersectionRepository registered with Play Services
 * location while either danger alert preference is on. Each create or start command runs
 * checkNotify, which reads both preference flags. With both flags off it unregisters the fences
 * and drops the client; otherwise it loads the intersection rows and connects a new client. Once
 * connected, onConnected turns each row into a circular fence and registers them all with one
 * pending intent aimed at GeofenceTransitionsIntentService. checkNotify, onDestroy and
 * onTaskRemoved rebuild that same pending intent to remove the fences.
 */
package com.cytarel.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.cytarel.database.IntersectionRepository;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CytaRelService extends Service
  implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status>
{
  /**
   * Static handle set in onCreate and onStartCommand so other code can reach the running service
   * through getInstance.
   */
  public static CytaRelService instance;
  /**
   * Mirror the dangerNotification and dangerBroadcast preferences as last read by checkNotify;
   * onStartCommand uses them to choose a sticky or not-sticky restart.
   */
  private boolean dangerNotificationOn=false,dangerBroadcastOn=false;
  public LocationManager locationManager = null;
  private IntersectionRepository database;
  /**
   * Loaded in checkNotify before connecting; onConnected reads LATITUDE and LONGITUDE from each
   * row, and a row's list position becomes its fence request id.
   */
  private List<Map> intersectionList;
  private List<Geofence> mGeofences = new ArrayList<Geofence>();
  /**
   * Null means no client has been built or it was dropped; checkNotify treats null as the signal
   * to load rows and build a new one.
   */
  private GoogleApiClient mGoogleApiClient;
  
  public static CytaRelService getInstance() {
     return instance;
  }
  
  /**
   * Builds a GoogleApiClient. Uses the addApi() method to request the LocationServices API.
   */
  private void buildGoogleApiClient() {
	// Without Play Services no client is built, so mGoogleApiClient stays null and the next
	// checkNotify tries again.
	if(!isPlayServicesAvailable()) {
		return;
	}
	mGoogleApiClient = new GoogleApiClient.Builder(this)
      .addApi(LocationServices.API)
      .addConnectionCallbacks(this)
      .addOnConnectionFailedListener(this)
      .build();
		
	// connect is asynchronous; the geofences are registered only later, in onConnected.
	mGoogleApiClient.connect();
  }
  
  private PendingIntent getGeofencePendingIntent() {
    Intent intent = new Intent(this, GeofenceTransitionsIntentService.class);
	// Request code 0 with FLAG_UPDATE_CURRENT yields a matching PendingIntent on every call. That
	// is what lets removeGeofences find fences that were added with a separately built instance.
	return PendingIntent.getService(this, 0,intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }
  
  private GeofencingRequest buildGeofencingRequest() {
    GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
    // INITIAL_TRIGGER_ENTER makes a device that is already inside a fence at registration get an
    // enter event at once.
    builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
	builder.addGeofences(mGeofences);
	return builder.build();
  }
  
  private boolean isPlayServicesAvailable() {
		return GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
  }
  
  public void checkNotify() {
	  Log.d("SampleB2C", "[CytaRelService]checkNotify");
	  SharedPreferences globalPreferences = getSharedPreferences("cathayins_b2c_Preference", Context.MODE_PRIVATE);
	  this.dangerNotificationOn = globalPreferences.getString("dangerNotification", "").equals("Y");
	  this.dangerBroadcastOn = globalPreferences.getString("dangerBroadcast", "").equals("Y");
	  // With both flags off the fences are unregistered and the client is dropped, so location
	  // monitoring stops; a client that is not connected is left as it is.
	  if( !dangerNotificationOn && !dangerBroadcastOn ) {
		  if(mGoogleApiClient != null && mGoogleApiClient.isConnected() ) {
			  LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, getGeofencePendingIntent());
			  mGoogleApiClient.disconnect();
			  mGoogleApiClient = null;
		  }
	  }
	  else {
		Log.d("SampleB2C", "[CathyInsBsCService]mGoogleApiClient = " + mGoogleApiClient);
		// An existing client is reused, so the rows are reloaded only when a new client is built.
		// The list must be set before connect because onConnected reads it.
		if( mGoogleApiClient == null ) {
			database = new IntersectionRepository(this);
			intersectionList = database.listIntersectionNotices();
			buildGoogleApiClient();
		}
	  }
  }
  
  @Override
  public void onConnectionSuspended(int cause) {
	  
  }

  @Override
  public void onConnected(Bundle bundle) {
      // Clearing first keeps a reconnect from registering each intersection twice.
      mGeofences.clear();
      // The request id is the row index as text, e.g. the third row gets "2", which
      // GeofenceTransitionsIntentService parses back into an index; the radius is 800 metres.
      for(int i=0;i<intersectionList.size();i++){
	      mGeofences.add(new Geofence.Builder()
			// Set the request ID of the geofence. This is a string to identify this
			// geofence.
			.setRequestId(String.valueOf(i))

			.setCircularRegion(Double.parseDouble(intersectionList.get(i).get("LATITUDE").toString()), Double.parseDouble(intersectionList.get(i).get("LONGITUDE").toString()), 800)
			// Set the expiration duration of the geofence; -1 means it never expires.
			.setExpirationDuration(-1)

			// Set the transition types of interest. Alerts are only generated for
			// these
			// transition. We track entry and exit transitions.
			.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER
					| Geofence.GEOFENCE_TRANSITION_EXIT)
					
			// Create the geofence.
			.build());
      }
      // Register the geofences created
      LocationServices.GeofencingApi.addGeofences(
    		  mGoogleApiClient,
    		  buildGeofencingRequest(),
    		  getGeofencePendingIntent()
      ).setResultCallback(this);
      
      
  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {

	  
  }

  @Override
  public void onResult(Status status) {
	  Log.d("SampleB2C", "[CytaRelService]onResult:" + status);
  }
  
  
  /**
   * Started-only service; binding returns no interface.
   */
  @Override
  public IBinder onBind(Intent intent) {
     return null;
  }

  @Override
  public void onCreate() {
     instance = this;	 
     // Acquire a reference to the system Location Manager
     locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
     locationManager.getLastKnownLocation(
           LocationManager.NETWORK_PROVIDER); 
     this.checkNotify();
  }

  @Override
  public void onDestroy() {
	 if(mGoogleApiClient != null && mGoogleApiClient.isConnected() ) {
		  LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, getGeofencePendingIntent());
		  mGoogleApiClient.disconnect();
	 }
     locationManager = null;
     super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
     super.onStart(intent, startId);
     instance = this; 
     this.checkNotify();
     // START_STICKY asks the system to recreate the service after it is killed, but only while an
     // alert is enabled.
     if( !dangerNotificationOn && !dangerBroadcastOn ) {
    	 return START_NOT_STICKY;
     }
     else {
    	 return START_STICKY;
     }           
  }
  @Override
  public void onTaskRemoved(Intent rootIntent) {
	  // Runs when the user swipes the app away; the fences are removed and the client is nulled so
	  // a later checkNotify starts from scratch.
	  if(mGoogleApiClient != null && mGoogleApiClient.isConnected() ) {
		  LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, getGeofencePendingIntent());
		  mGoogleApiClient.disconnect();
		  mGoogleApiClient = null;
	  }
	  locationManager = null;  
  }
  
}
