/*
 * Shows and saves two on/off choices, a voice alert and a text alert for dangerous intersections,
 * each stored as "Y" or "N" in a named shared preferences file. onCreate reads the stored values
 * and sets the two toggles from them. onResume requests fine and coarse location access each time
 * the screen comes forward, and the screen closes if either is refused. A toggle click writes the
 * new value, first checking that a location provider is on when a choice is turned on. It then
 * logs an analytics event and starts CytaRelService.
 */
package com.cytarel.BasicSetting;

import app.permission.UIComponentPermissionRequest;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.util.ArraySet;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cytarel.database.OptionRepository;
import com.cytarel.common.BaseDetailActivity;
import com.cytarel.main.R;
import com.cytarel.service.CytaRelService;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

//十大危險路口

public class Danger_BroadcastOneActivity extends BaseDetailActivity implements View.OnClickListener {

	private ToggleButton voiceToggle;//語音通知開關
	private ToggleButton textToggle;//文字通知開關
	/**
	 * Raw stored values read in onCreate; they are only used to set the toggles' starting state.
	 */
	private String voiceSetting;
	private String textSetting;
	private SharedPreferences preferences;
	private Context context;
	private TextView introText;
	private OptionRepository optionRepository;

	private UIComponentPermissionRequest permissionHelper;

	/**
	 * Builds the permission helper that onResume calls startRequest on, so this must run in
	 * onCreate before the first resume; the helper holds both location permissions and the
	 * callback that decides whether the screen may stay open.
	 */
	private void initPermissions() {
		//set up permission items
		final ArrayList<String> permissionList = new ArrayList<String>();
		permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
		permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);

		UIComponentPermissionRequest.UIComponentCallback callback = new UIComponentPermissionRequest.UIComponentCallback() {
			@Override
			public void onResult(UIComponentPermissionRequest req, ArrayList<String> permGranted,
								 ArrayList<String> permDenied) {
				//if user granted all permissions requested to this UI component, exit now.
				if (new ArraySet<>(permissionList).equals(new ArraySet<String>(permGranted))) {
					return;
				}

				//otherwise, user denied or granted only part of the permissions:
				//tell user they do not have permissions and exit UI
				showPermissionDeniedAndExit();

				return;
			}

			@Override
			public void onRationaleNeeded(UIComponentPermissionRequest req,
										  String requestedPermissions[]) {
				//no rationale is shown
			}

			// Cancelling the request is handled the same way as a refusal.
			@Override
			public void onCanceled(UIComponentPermissionRequest req) {
				showPermissionDeniedAndExit();
			}
		};

		permissionHelper = new UIComponentPermissionRequest(this, false, callback);
		for (String perm: permissionList) {
			permissionHelper.addPermission(perm);
		}
	}

	/**
	 * Shared by the refusal and cancel paths: a long toast explains the missing permissions, then
	 * the activity finishes.
	 */
	private void showPermissionDeniedAndExit() {
		Toast.makeText(this, "因您拒絕授予本功能必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
		this.finish();
	}
	//繪製十大路口通知設定頁面

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState); 
		context = this;
		setContentView(R.layout.danger_broadcast_setting); 
		initPermissions();
		setTitle("危險路口提醒設定");
		preferences= this.getPreferences(MODE_PRIVATE);
		preferences = this.getSharedPreferences("cathayins_b2c_Preference", MODE_PRIVATE);
		voiceSetting = preferences.getString("dangerBroadcast", "");
		textSetting = preferences.getString("dangerNotification", "");
		
		bindViews();
		setUpViews();
	}

	private void bindViews() {
		// Created here because setUpViews reads the introduction text from it right after binding.
		optionRepository = new OptionRepository(context);
		voiceToggle = (ToggleButton)findViewById(R.id.toggleBtnBroadcast);
		textToggle= (ToggleButton)findViewById(R.id.toggleBtnNotification);
		introText = (TextView)findViewById(R.id.textview_introduction);
	}

	private void setUpViews() {
		setButtonAction(getString(R.string.go_back),new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		setSecondButtonHidden(true);

		// Only the exact string "Y" turns a toggle on; the empty default used when nothing is
		// stored yet, or "N", leaves it off.
		voiceToggle.setChecked("Y".equals(voiceSetting));
		textToggle.setChecked("Y".equals(textSetting));
		voiceToggle.setOnClickListener(this);
		textToggle.setOnClickListener(this);

		// The introduction is the FIELD_NAME of the first row listed for this field key; a null
		// result leaves the text empty.
		List<Map> result = optionRepository.listOptionsByField("INTERSECTION_NOTIFIY_INTRODUCTION");
		String text = (result != null) ? (String)result.get(0).get("FIELD_NAME") : "";
		introText.setText(text);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Code 0 matches the request code passed to startRequest in onResume, so only that result
		// is forwarded to the helper.
		switch (requestCode) {
			case 0: {  //0 corresponds to one UI component permission reqeuest

				//handle result
				permissionHelper.handleResult(permissions, grantResults);

				break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		//start up permissions
		permissionHelper.startRequest(0);// 0 is the request code
	}

	@Override
	public String getScreenName() {
		return null;
	}

	/**
	 * Builds an event map with no numeric value and sends it; when no tracker instance is
	 * available nothing is logged.
	 */
	public void sendTrackEvent(String category, String action, String label) {
		Tracker tracker = EasyTracker.getInstance(context);
		if(tracker != null) {
			Map<String, String> params = MapBuilder.createEvent(
					category, action, label, null).build();
			tracker.send(params);
		}
	}

	@Override
	public void onBackPressed() {
		Intent mIntent = new Intent();
			mIntent.setClass(this,BasicSettingActivity.class);
			startActivity(mIntent);
			this.finish();
	}

	@Override
	public void onClick(View v) {
			Intent intent;

			// Both branches take the same steps for their own key: the voice toggle uses
			// dangerBroadcast, the text toggle uses dangerNotification.
			if(v == voiceToggle) {
				String action;
				String label;
				if(voiceToggle.isChecked()) {
					
					// Turning a choice on needs a location source: if neither the GPS nor the
					// network provider is enabled, a non-cancelable dialog offers to open the
					// location settings.
					LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					if( !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
							&& !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER ) ){
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
		           		builder.setTitle("貼心提醒")
		           			   .setMessage("十大危險路口通知需要開啟定位服務，您尚未開啟定位服務，要前往設定頁面啟動定位服務嗎？")
		           			   .setCancelable(false)
		           			   .setPositiveButton("確定", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int i) {
											// open the location settings
											preferences.edit().putString("dangerBroadcast", "Y").commit();
											Intent intent =  new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
											startActivity(intent);
										}
		           			   })
		           			   .setNegativeButton("取消", new DialogInterface.OnClickListener() {
		           				 
		        	                public void onClick(DialogInterface dialog, int which) {
		        	                	dialog.dismiss();  
		        	                    // Cancelling writes nothing, so the previously stored
		        	                    // value is kept.
		        	                    Toast.makeText(context, "未開啟定位服務，無法使用十大路口通知!!", Toast.LENGTH_SHORT).show();
		        	                } 
					        });
		        	
		           		AlertDialog alert = builder.create();
		           		alert.show(); 
						
	                }else{	//a location provider is on
						SharedPreferences.Editor edit = preferences.edit();
						edit.putString("dangerBroadcast", "Y");
						edit.commit();
					}
				
					// The "on" event is logged as soon as the toggle is checked, before the dialog
					// above, if shown, is answered.
					action = "危險路口提醒-語音訊息開";
					label = "DangerNotify_voice_on";
				}else {
					//---save the setting to preferences---
					SharedPreferences.Editor edit = preferences.edit();
					edit.putString("dangerBroadcast", "N");
					edit.commit();
					action = "危險路口提醒-語音訊息關";
					label = "DangerNotify_voice_off";
				}
				sendTrackEvent("資料設定", action, label);
			}else {
				if(v == textToggle) {
					String action;
					String label;

					if(textToggle.isChecked()) {
						
						LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
						if( !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
								&& !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER ) ){
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
			           		builder.setTitle("貼心提醒")
			           			   .setMessage("十大危險路口通知需要開啟定位服務，您尚未開啟定位服務，要前往設定頁面啟動定位服務嗎？")
			           			   .setCancelable(false)
			           			   .setPositiveButton("確定", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int i) {
												// open the location settings
												SharedPreferences.Editor edit = preferences.edit();
												edit.putString("dangerNotification", "Y");
												edit.commit();
												Intent intent =  new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
												startActivity(intent);
											}
			           			   })
			           			   .setNegativeButton("取消", new DialogInterface.OnClickListener() {
			           				 
			        	                public void onClick(DialogInterface dialog, int which) {
			        	                	dialog.dismiss();  
			        	                    Toast.makeText(context, "未開啟定位服務，無法使用十大路口通知!!", Toast.LENGTH_SHORT).show();
			        	                } 
						        });
			        	
			           		AlertDialog alert = builder.create();
			           		alert.show();
		                }else{//a location provider is on
							SharedPreferences.Editor edit = preferences.edit();
							edit.putString("dangerNotification", "Y");
							edit.commit();
						}

						action = "險路口提醒-文字訊息開";
						label = "DangerNotify_text_on";
					}else {
						//---save the setting to preferences---
						SharedPreferences.Editor edit = preferences.edit();
						edit.putString("dangerNotification", "N");
						edit.commit();
						action = "險路口提醒-文字訊息關";
						label = "DangerNotify_text_off";

					}
					sendTrackEvent("資料設定", action, label);
				}
			}
			
			// Reached after every click handled here, whether a choice was turned on or off, so
			// the service is started after each toggle change.
			intent = new Intent();
			intent.setClass(this,CytaRelService.class);
			startService(intent);
	}
}
