/*
 * Shows step two of the accident helper: safety instructions whose wording depends on an injury
 * flag passed in, a button that dials 110, and the current street address found from location
 * updates. onCreate builds the permission request and gets the location manager. onResume starts
 * the permission request on every resume. Only when both location permissions are granted does the
 * callback register for network and GPS updates, and onPause removes them again. Each non-null fix
 * is reverse-geocoded into the address view. Back and "go back" return to step one with a TWO_BACK
 * marker, while "next" forwards the injury flag to step three.
 */
package com.cytarel.Report_Step;

import app.permission.UIComponentPermissionRequest;
import app.permission.UIComponentPermissionRequest.UIComponentCallback;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.util.ArraySet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cytarel.common.BaseDetailActivity;
import com.cytarel.main.R;
import com.cytarel.utils.PhoneUtil;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Act_helperTwoActivity extends BaseDetailActivity implements LocationListener {
	private LocationManager locationManager;
	private TextView referenceAddressView;
	/**
	 * Raw IS_HURT extra: only "1" selects the injury wording, and any other value, null included,
	 * gets the no-injury text; it is passed to step three unchanged.
	 */
	private String isHurt;

	/**
	 * Built once in onCreate and started on each onResume; results with request code 0 are routed
	 * back to it from onRequestPermissionsResult.
	 */
	private UIComponentPermissionRequest permissionRequest;

	/**
	 * Only builds the request and adds the two permissions; nothing is asked until onResume calls
	 * startRequest(0).
	 */
	private void requestLocationPermissions() {
		final ArrayList<String> permissions = new ArrayList<>();
		permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
		permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		UIComponentCallback callback = new UIComponentCallback() {

			@Override
			public void onCanceled(UIComponentPermissionRequest request) {
				showPermissionDeniedAndFinish();
			}

			@Override
			public void onResult(UIComponentPermissionRequest request, ArrayList<String> grantedPermissions,
					ArrayList<String> deniedPermissions) {
				// Comparing as sets ignores order and duplicates, so both fine and coarse location
				// must be granted; if either one is denied the sets differ and the screen closes.
				if (new ArraySet<String>(permissions).equals(new ArraySet<String>(grantedPermissions))) {
					// The null check covers a result that arrives before onCreate has assigned
					// locationManager.
					if (locationManager != null) {
						// A minimum time and distance of 0 ask for every update; both providers
						// deliver to this activity's onLocationChanged.
						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, Act_helperTwoActivity.this);
						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, Act_helperTwoActivity.this);
					}
				} else {
					showPermissionDeniedAndFinish();
				}
			}

			@Override
			public void onRationaleNeeded(UIComponentPermissionRequest request, String[] permissions) {
			}
		};

		permissionRequest = new UIComponentPermissionRequest(this, false, callback);
		for (String permission : permissions) {
			permissionRequest.addPermission(permission);
		}
	}

	private void showPermissionDeniedAndFinish() {
		Toast.makeText(Act_helperTwoActivity.this,
				"因您拒絕授予本功能必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG)
				.show();
		// The screen closes because location access is required for this step.
		finish();
	}

	@Override
	public String getScreenName() {
		return null;
	}

	/**
	 * Sends one analytics event with the given category, action and label and no value; nothing is
	 * sent when no tracker instance is returned.
	 */
	public void trackEvent(String strCategory, String strAction, String strLabel) {
		// get the App Tracker
		Tracker tracker = EasyTracker.getInstance(this);
		if (tracker != null) {
			// Create a custom event and dispatch it
			tracker.send(MapBuilder.createEvent(strCategory, strAction, strLabel, null).build());
		}
	}

	/**
	 * 按下機械的返回鍵時
	 */
	@Override
	public void onBackPressed() {
		// The back key returns to step one with TWO_BACK set to YES, and NO_HISTORY keeps step one
		// off the back stack once it is left; the go-back button sends the same extra but without
		// this flag.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("TWO_BACK", "YES");
		intent.putExtras(bundle);
		intent.setClass(Act_helperTwoActivity.this, Act_helperOneActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
		Act_helperTwoActivity.this.finish();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_helper2);

		// Built before anything else so that onResume, which follows onCreate, finds a non-null
		// request.
		requestLocationPermissions();

		setTitle("事故小幫手");
        trackEvent("汽機車事故小幫手", "事故小幫手_步驟2圖示鈕",
                "AccidentAsst_step2");

		Intent intent = getIntent();
		isHurt = intent.getStringExtra("IS_HURT");


		setButtonAction(getString(R.string.go_back), new OnClickListener() {
			@Override
			public void onClick(View v) {
				trackEvent("汽機車事故小幫手", "事故小幫手_步驟2_回首頁",
				"AccidentAsst_2_Back");
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("TWO_BACK", "YES");
				intent.putExtras(bundle);
				intent.setClass(Act_helperTwoActivity.this, Act_helperOneActivity.class);
				startActivity(intent);
				finish();
			}
		});
		setSecondButtonHidden(true);

		TextView title1 = (TextView)findViewById(R.id.title1);
		TextView content3_1 = (TextView)findViewById(R.id.content3_1);
		// The title is identical in both branches and only the second line differs: "1" tells the
		// user to report the injury so the police call an ambulance, otherwise it asks the police
		// to come to the scene.
		if ("1".equals(isHurt)) {
			title1.setText("放置故障警告標誌、注意後方來車與自身安全");
			content3_1.setText("－告知警方有人受傷，請其通報救護車。");
		} else {
			title1.setText("放置故障警告標誌、注意後方來車與自身安全");
			content3_1.setText("－請警察至現場協助處理。");
		}

		//定位
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// This reduces to "GPS is off": both clauses require GPS disabled, and together they cover
		// network off and network on, so the dialog appears whenever GPS is off, whatever the
		// network provider's state.
		if((!locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) || (!locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder
				.setTitle("手機定位設定")
				.setMessage("建議您開啟GPS定位服務，前往設定頁面開啟GPS定位嗎？")
				.setCancelable(false)
				.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					// Opens the system location settings; because the dialog is not cancelable,
					// the user must press OK or Cancel.
					public void onClick(DialogInterface dialog,int id) {
						Intent intent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
						startActivity(intent);
				}
			});
			alertDialogBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					// Cancel only warns that positioning may be imprecise; updates still arrive
					// from the network provider if it is enabled.
					Toast toast = Toast.makeText(Act_helperTwoActivity.this, "您未開啟GPS定位服務，定位可能會不精準!!", Toast.LENGTH_SHORT);
					toast.show();
				}
			});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
        trackEvent("汽機車事故小幫手", "事故小幫手_步驟2_檢視頁面",
				"AccidentAsst_2_View");

		Button btnCall = (Button) findViewById(R.id.btn_call);
		btnCall.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					trackEvent("汽機車事故小幫手", "事故小幫手_步驟2_撥打110",
							"AccidentAsst_2_Callout");
					// A failure while tracking or dialing is only printed, and the screen stays
					// open.
					PhoneUtil.dialPhone(Act_helperTwoActivity.this, "110");

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		Button btnNext = (Button) findViewById(R.id.btn_next);
		btnNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				trackEvent("汽機車事故小幫手", "事故小幫手_步驟2_下一步",
						"AccidentAsst_2_Send");
				// Forwards IS_HURT unchanged; NO_HISTORY keeps step three off the back stack once
				// it is left.
				Intent intent = new Intent();
				intent.putExtra("IS_HURT", isHurt);
				intent.setClass(Act_helperTwoActivity.this, Act_helperThreeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);
				Act_helperTwoActivity.this.finish();
			}
		});

	}

	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			try {
				Double lng = location.getLongitude();
				Double lat = location.getLatitude();
				// Addresses come back in Traditional Chinese; with maxResults 1, only the first
				// line of the first match is shown.
				Geocoder geocoder = new Geocoder(Act_helperTwoActivity.this, Locale.TRADITIONAL_CHINESE);
				List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
				// An empty result list throws here and is caught below, like a geocoder I/O
				// failure, leaving the previous address text unchanged.
				Address address = addresses.get(0);
				String currentAddress = address.getAddressLine(0);
				//顯示在畫面
				referenceAddressView = (TextView) findViewById(R.id.referenceAddress);
				referenceAddressView.setText("－目前地址:" + currentAddress.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Provider changes are ignored; the listener stays registered until onPause.
	 */
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the return from the settings screen or the permission
		// dialog, so updates are registered again after onPause removed them.
		permissionRequest.startRequest(0);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only code 0, the one passed to startRequest, is forwarded to the request.
		switch (requestCode) {
		case 0:
			permissionRequest.handleResult(permissions, grantResults);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		// Removing updates here stops location use while the screen is hidden; they resume only
		// after onResume runs the permission request again.
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
		super.onPause();
	}

}
