/*
 * Shows a reference address for the device's current position and lets the user refine it on a
 * manual-location screen. onCreate warns when GPS is off and builds two sections, the first
 * holding a text view with id referenceAddress. onResume either restores the last manually chosen
 * address or starts the permission request with code 0. Once every permission is granted, network
 * and GPS fixes reach onLocationChanged, which stores the coordinates and reverse-geocodes them
 * into that text view. Tapping the locate icon passes the coordinates to the manual screen
 * (request 99); its result replaces the coordinates and address and sets lastAddress, and onPause
 * removes the location updates.
 */
package com.cytarel.customer.activity;

import app.permission.UIComponentPermissionRequest;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.util.ArraySet;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.cytarel.common.PageStyleActivity;
import com.cytarel.common.activity.FunctionList;
import com.cytarel.common.widget.RoundedColorLayout;
import com.cytarel.location.WhereAmIForRoadSideLocationActivity;
import com.cytarel.main.R;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 
 * 拖吊服務
 * 
 */
public class RoadSideLocationActivity extends PageStyleActivity implements
		LocationListener {
	/**
	 * manualHint is appended to the second section's item, and its length sets where the blue span
	 * starts, so the two must stay in step.
	 */
	private String manualHint = "請點選按鈕進行手動定位";
	/**
	 * buildSections also compares these titles by text to choose each row's styling, so renaming
	 * one here changes which branch applies.
	 */
	private String[] sectionTitles = new String[] { "現在位置參考地址", "重新定位" };
	/**
	 * One inner array per title, in the same order; the first section's single entry is
	 * placeholder text that is later replaced through the referenceAddress id.
	 */
	private String[][] sectionItems = new String[][] {
			new String[] { "參考位址：定位中... " },
			new String[] { "手動調整定位" + "\n" + manualHint } };
	private LinearLayout locationContainer;
	private TextView addressView;
	private LocationManager locationManager;
	/**
	 * Empty strings mean no coordinates yet; they are filled either by a location fix or by the
	 * manual screen's result, and the manual-location click checks them before proceeding.
	 */
	private String latitude = "";
	private String longitude = "";
	private Context context;
	/**
	 * Set only from the manual screen's result; once non-null, onResume shows it instead of
	 * requesting permissions and location updates again.
	 */
	private String lastAddress;
	private UIComponentPermissionRequest permissionHelper;

	/**
	 * Text is set as SPANNABLE so callers can cast getText() to Spannable and add color spans;
	 * section titles and items both start from this style.
	 */
	private TextView createTextView(String text) {
		TextView textView = new TextView(this);
		textView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		textView.setGravity(Gravity.LEFT);
		textView.setText(text, BufferType.SPANNABLE);
		textView.setTextSize(15);
		textView.setTextColor(Color.BLACK);
		return textView;
	}

	/**
	 * view for the "SPAN" Section/Item
	 */
	private void buildSections() {
		// Each section becomes a gray title plus a rounded box added to locationLayout, and each
		// item gets its own horizontal row inside that box.
		locationContainer = (LinearLayout) this
				.findViewById(R.id.locationLayout);
		LinearLayout globalLayout = (LinearLayout) this
				.findViewById(R.id.m_bg_layout);
		globalLayout.setBackgroundResource(R.drawable.bg3);
		for (int s = 0; s < sectionTitles.length; s++) {
			TextView sectionTextView = createTextView(sectionTitles[s]);
			sectionTextView.setTextSize(20);
			sectionTextView.setTextColor(Color.GRAY);
			// Only the first title has no top padding; later titles get 15 pixels to separate them
			// from the box above.
			if (s == 0) {
				sectionTextView.setPadding(10, 0, 10, 0);
			} else {
				sectionTextView.setPadding(10, 15, 10, 0);
			}
			locationContainer.addView(sectionTextView);
			RoundedColorLayout sectionLayout = new RoundedColorLayout(this);
			sectionLayout.setLayoutParams(new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			sectionLayout.setOrientation(LinearLayout.VERTICAL);
			sectionLayout.setPadding(10, 10, 10, 10);
			locationContainer.addView(sectionLayout);
			String[] items = sectionItems[s];
			for (int i = 0; i < items.length; i++) {
				String sectionItem = items[i];
				LinearLayout layout = new LinearLayout(this);
				layout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT));
				layout.setOrientation(LinearLayout.HORIZONTAL);
				layout.setPadding(0, 6, 0, 6);
				sectionLayout.addView(layout);
				TextView itemTextview = createTextView(sectionItem);
				View trailingView = itemTextview;
				// The first section's only item takes the referenceAddress id, which
				// onLocationChanged, onActivityResult and onResume use to find and update the
				// shown address.
				if ("現在位置參考地址".equals(sectionTitles[s])) {
					layout.setGravity(Gravity.CENTER);
					itemTextview.setLayoutParams(new LinearLayout.LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					itemTextview.setId(R.id.referenceAddress);
					itemTextview.setTextColor(this.getResources().getColor(
							R.color.red));
					itemTextview.setTextSize(18);
				} else if ("重新定位".equals(sectionTitles[s])) {
					layout.setGravity(Gravity.CENTER);
					itemTextview.setLayoutParams(new LinearLayout.LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,
							1f));
					itemTextview.setTextSize(18);
					Spannable spans = (Spannable) itemTextview.getText();
					// Only the hint is colored: the start index is the item length minus the hint
					// length, and "手動調整定位" plus the newline is 7 characters, so blue runs from
					// index 7 to the end.
					spans.setSpan(new ForegroundColorSpan(Color.BLUE),
							sectionItem.length() - manualHint.length(),
							sectionItem.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					layout.addView(itemTextview);
					ImageView locateIcon = new ImageView(this);
					trailingView = locateIcon;
					locateIcon.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
							LayoutParams.WRAP_CONTENT, 2.5f));
					locateIcon.setImageResource(R.drawable.click_location);
					// Field initializers run before onCreate, so whereAmIClickListener is already
					// set when this row is built.
					locateIcon.setOnClickListener(whereAmIClickListener);
				}
				// In the second section the text view was already added above, so trailingView is
				// the icon here; in the first section it is the text view itself.
				layout.addView(trailingView);
			}
		}
	}

	/**
	 * Only prepares the helper and its permission list; the request itself starts in onResume with
	 * code 0, and its result arrives through onRequestPermissionsResult.
	 */
	private void requestLocationPermissions() {
		final ArrayList<String> permissions = new ArrayList<>();
		permissions.add("android.permission.ACCESS_FINE_LOCATION");
		permissions.add("android.permission.ACCESS_COARSE_LOCATION");

		UIComponentPermissionRequest.UIComponentCallback callback = new UIComponentPermissionRequest.UIComponentCallback() {
			@Override
			public void onResult(UIComponentPermissionRequest request,
					ArrayList<String> grantedPermissions,
					ArrayList<String> deniedPermissions) {
				// location updates start only when every requested permission was granted
				ArraySet<String> requestedSet = new ArraySet<String>(permissions);
				// Comparing as sets ignores order and duplicates, so a partial grant, such as
				// coarse without fine, takes the deny path.
				ArraySet<String> grantedSet = new ArraySet<String>(grantedPermissions);
				if (requestedSet.equals(grantedSet))	{
					// locationManager is assigned in onCreate after this callback is built, but
					// the callback runs only after onResume starts the request; zero minimum time
					// and distance sends every fix from either provider to onLocationChanged.
					if (locationManager != null) {
						locationManager.requestLocationUpdates(
								LocationManager.NETWORK_PROVIDER, 0, 0, RoadSideLocationActivity.this);
						locationManager.requestLocationUpdates(
								LocationManager.GPS_PROVIDER, 0, 0, RoadSideLocationActivity.this);
					}
				}
				else {
					denyAndExit();
				}
			}
			@Override
			public void onCanceled(UIComponentPermissionRequest request) {
				denyAndExit();
			}
			@Override
			public void onRationaleNeeded(UIComponentPermissionRequest request, String[] list) {

			}
		};
		permissionHelper =
				new UIComponentPermissionRequest(RoadSideLocationActivity.this, false, callback);
		for (String permission : permissions) {
			permissionHelper.addPermission(permission);
		}
	}

	/**
	 * Called on both denial and cancellation, so the screen closes whenever the location
	 * permissions are not all granted.
	 */
	private void denyAndExit() {
		Toast.makeText(RoadSideLocationActivity.this, "因您拒絕授予本功能必需取得之權限，故無法使用本功能。",
				Toast.LENGTH_LONG).show();
		finish();
	}

	private View.OnClickListener whereAmIClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (latitude != "" && longitude != "") {
				// The coordinates travel as strings under myLat and myLon, with sourceClass naming
				// this screen; request code 99 is matched in onActivityResult.
				Bundle bundle = new Bundle();
				bundle.putString("myLat", latitude);
				bundle.putString("myLon", longitude);
				bundle.putString("sourceClass", "RoadSideLocationActivity");
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(RoadSideLocationActivity.this,
						WhereAmIForRoadSideLocationActivity.class);
				startActivityForResult(intent, 99);
			} else {
				Toast.makeText(RoadSideLocationActivity.this,
						"手機目前網路連線緩慢" + "\n" + "自動擷取位置中..請稍等..",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public String getScreenName() {
		return null;
	}

	public void trackEvent(String category, String action, String label) {
		// Sends the event to the analytics tracker, if one is available
		Tracker tracker = EasyTracker.getInstance(context);
		if (tracker != null) {
			tracker.send(MapBuilder.createEvent(category, action, label, null).build());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 99:
			if (data != null) {
				// Bundle.getDouble returns 0.0 for a missing key, so an absent NOW_LAT or NOW_LON
				// is stored as "0.0".
				Double nowLat = data.getExtras().getDouble("NOW_LAT");
				Double nowLon = data.getExtras().getDouble("NOW_LON");
				String address = data.getExtras().getString("MOD_ADDR");
				latitude = String.valueOf(nowLat);
				longitude = String.valueOf(nowLon);
				addressView = (TextView) findViewById(R.id.referenceAddress);
				addressView.setText(address);
				lastAddress = address; // for change activity
			} else {
				Log.v(TAG, "ActivityResultGetIntentError");
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Instead of the default back behaviour, back sends an event, opens FunctionList
		// explicitly and finishes this screen.
		trackEvent("拖吊服務", "拖吊服務_位置參考_回主頁", "RoadsideAsst_Location_Back");
		Intent intent = new Intent();
		intent.setClass(RoadSideLocationActivity.this, FunctionList.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.roadsidelocation);
		requestLocationPermissions();
		this.locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		// The two alternatives together reduce to GPS being disabled: with GPS off the dialog
		// appears whether or not the network provider is on, and with GPS on it never appears.
		if ((!locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				|| (!locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER) && locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
			// OK opens the system location settings; Cancel only warns that positioning may be
			// inaccurate, and setCancelable(false) keeps back or outside touches from dismissing
			// the dialog.
			new AlertDialog.Builder(this).setTitle("手機定位設定")
					.setMessage("建議您開啟GPS定位服務，前往設定頁面開啟GPS定位嗎？")
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							startActivity(new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Toast.makeText(RoadSideLocationActivity.this,
									"您未開啟GPS定位服務，定位可能會不精準!!", Toast.LENGTH_SHORT).show();
						}
					}).show();
		}
		context = this;
		trackEvent("拖吊服務", "拖吊服務_位置參考", "RoadsideAsst_Location");
		this.buildSections();
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			try {
				Double fixLongitude = location.getLongitude();
				Double fixLatitude = location.getLatitude();
				// Reverse-geocodes in Traditional Chinese and asks for at most one address.
				Geocoder geocoder = new Geocoder(this, Locale.TRADITIONAL_CHINESE);
				List<Address> addresses = geocoder.getFromLocation(fixLatitude, fixLongitude, 1);
				// The coordinates are stored before the address is read, so when the geocoder
				// returns an empty list, get(0) throws and is caught but the new coordinates
				// remain; if getFromLocation itself throws, both stay unchanged.
				latitude = String.valueOf(fixLatitude);
				longitude = String.valueOf(fixLongitude);
				String currentLocation = addresses.get(0).getAddressLine(0);
				addressView = (TextView) findViewById(R.id.referenceAddress);
				addressView.setText(currentLocation.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	protected void onPause() {
		if (locationManager != null) {
			// Both provider registrations stop here and are made again only after onResume
			// restarts the request, which happens only while lastAddress is null.
			locationManager.removeUpdates(this);
		}
		super.onPause();
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 0 : {
				// Code 0 matches startRequest in onResume; the helper then invokes the callback
				// built in requestLocationPermissions.
				permissionHelper.handleResult(permissions, grantResults);
				return;
			}
		}
	}

	@Override
	protected void onResume() {
		// After a manual result the stored address is shown and no updates are requested, so the
		// manual choice is not overwritten by later GPS or network fixes.
		if (lastAddress != null) {
			addressView = (TextView) findViewById(R.id.referenceAddress);
			addressView.setText(lastAddress);
		} else {
			permissionHelper.startRequest(0);
		}
		super.onResume();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// AVAILABLE shows nothing; each of the other two states shows a short toast.
		switch (status) {
		case LocationProvider.AVAILABLE:
			break;
		case LocationProvider.OUT_OF_SERVICE:
			Toast.makeText(RoadSideLocationActivity.this, "沒有服務",
					Toast.LENGTH_SHORT).show();
			break;
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			Toast.makeText(RoadSideLocationActivity.this,
					"TEMPORARILY_UNAVAILABLE", Toast.LENGTH_SHORT).show();
			break;
		}
	}
}
