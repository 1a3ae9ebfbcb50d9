/*
 * Shows service locations of one chosen category on a Google map, with a vertical category bar,
 * the user's own position and a search button that hands the visible area to a city list screen.
 * onCreate builds the UI from the launching intent's DEF_SELECTED value and from the class list in
 * ClassRepository, then wires the map listeners. Permission is requested again on every onResume,
 * and fused location updates start feeding locationCallback only when all requested location
 * permissions are granted. Camera stops, category changes and the first fix all end in
 * showNearbyStores, which clears the map, redraws the own-location overlay and adds one marker per
 * address.
 */
package com.cytarel.store.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.util.ArraySet;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.cytarel.common.BaseFragmentActivity;
import com.cytarel.common.activity.FunctionList;
import com.cytarel.common.widget.SegmentItem;
import com.cytarel.common.widget.SegmentedControl;
import com.cytarel.database.ClassRepository;
import com.cytarel.database.LocationQuery;
import com.cytarel.center.activity.ShowInfoActivity;
import com.cytarel.main.R;
import com.cytarel.utils.AnimationFactory;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import app.permission.UIComponentPermissionRequest;
import app.permission.UIComponentPermissionRequest.UIComponentCallback;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StoreLocActivity extends BaseFragmentActivity {

	private SupportMapFragment mapFragment;
	private Context context;
	private String selectedType;
	private String selectedClassCode;
	private Circle accuracyCircle;
	private Marker myLocationMarker;
	private FusedLocationProviderClient locationClient;
	private LocationCallback locationCallback;
	/**
	 * Current or fallback position in degrees multiplied by 1e6, set by initLocationView; for
	 * example, 24.5 degrees is held as 24500000.0.
	 */
	private double latitudeE6;
	private double longitudeE6;
	private Location currentLocation;
	private UIComponentPermissionRequest permissionHelper;
	/**
	 * Stores from the last query, keyed by FULL_ADDRESS, each value a List of row maps.
	 * showNearbyStores rebuilds it and marker clicks read it through the marker title.
	 */
	private Map storeGroups;
	private ImageButton zoomButton;
	private LinearLayout selectPanel;
	private SegmentedControl segmentControl;

	/**
	 * Set as each marker's tag, so the click listener opens a list only for store markers and
	 * ignores the own-location marker.
	 */
	private enum StoreMarkerType {
		MY_LOCATION, STORE
	};

	/**
	 * Back returns to FunctionList and finishes this screen, exactly like the home button, instead
	 * of popping the back stack.
	 */
	@Override
	public void onBackPressed() {
		Intent mainController = new Intent();
		mainController.setClass(StoreLocActivity.this, FunctionList.class);
		startActivity(mainController);
		this.finish();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cytarel.common.BaseFragmentActivity#onCreate(android.os.
	 * Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.location);

		// Only builds permissionHelper; the request itself starts in onResume, which runs after
		// onCreate, so locationCallback (assigned at the end of this method) already exists when
		// updates are requested.
		requestLocationPermission();

		// The shared bundle collects LOCAL_LAT/LNG and area values that are passed on to other
		// screens, so it must exist before any of them are written.
		if (this.getSharedBundle() == null) {
			this.setSharedBundle(new Bundle());
		}

		// -----------------------------------------
		// Head Home button
		setButtonAction("首頁", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mainController = new Intent();
				mainController.setClass(StoreLocActivity.this,
						FunctionList.class);
				startActivity(mainController);
				StoreLocActivity.this.finish();
			}
		});
		// -----------------------------------------
		// Head right button (area query)
		setSecondButtonAction("", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				trackEvent("服務及維修", "地區查詢_放大鏡鈕(查詢)",
						"ServiceSite_AreaQuery");

				// The visible region is only known once the map is ready, so the query parameters
				// are built inside this callback.
				mapFragment.getMapAsync(new OnMapReadyCallback() {

					@Override
					public void onMapReady(GoogleMap gmap) {
						VisibleRegion visibleRegion = gmap.getProjection().getVisibleRegion();

						LatLng southwest = visibleRegion.latLngBounds.southwest;
						LatLng northeast = visibleRegion.latLngBounds.northeast;

						double west = southwest.longitude;
						double north = northeast.latitude;
						double east = northeast.longitude;

						// Spans and centre become whole degrees×1e6 values; for example, a view
						// from latitude 25.00 to 25.10 gives latSpan |25000000 - 25100000| =
						// 100000.
						int latSpan = (int) Math.abs(southwest.latitude * 1e6 - north
								* 1e6);
						int lngSpan = (int) Math.abs(east * 1e6 - west * 1e6);

						LatLng center = gmap.getCameraPosition().target;
						int latCenter = (int) (center.latitude * 1e6);
						int lngCenter = (int) (center.longitude * 1e6);

						// The category flag from the launching intent travels along as
						// SHOW_BGFLAG, so DEF_SELECTED must be present in the intent.
						String showBgFlag = getIntent().getStringExtra(
								"DEF_SELECTED").toString();
						Bundle bundle = getSharedBundle();
						bundle.putString("LAT_SPAN", String.valueOf(latSpan));
						bundle.putString("LNG_SPAN", String.valueOf(lngSpan));
						bundle.putString("CENTER_LAT",
								String.valueOf(latCenter));
						bundle.putString("CENTER_LNG",
								String.valueOf(lngCenter));
						bundle.putString("SHOW_BGFLAG", showBgFlag);

						Intent citiesIntent = new Intent(context,
								StoreCitiesActivity.class);
						citiesIntent.putExtra("PARAMS", bundle);
						// Request code 0 marks the result coming back from the city list screen.
						startActivityForResult(citiesIntent, 0);
					}
				});
			}
		});
		setButtonBackground(actionButton2, R.drawable.btn_rightsearch);

		// -----------------------------------------
		// ----- context --------
		context = this;
		// DEF_SELECTED holds a digit string that is used three ways: prefixed with "00" as the
		// class code ("1" gives "001"), compared with "1" to pick the title, and parsed as the
		// index of the segment button chosen at start.
		selectedType = getIntent().getStringExtra("DEF_SELECTED").toString();
		selectedClassCode = "00" + selectedType;

		if ("1".equals(selectedType))
			setTitle("特約修車廠");
		else
			setTitle("服務據點");

		// -----------------------------------------
		// -- select panel and zoom button click panel:
		zoomButton = (ImageButton) findViewById(R.id.btn_zoom);
		// Toggles the panel between shown and hidden with two opposite slide animations and swaps
		// the zoom icon. selectPanel is looked up below, but it is read only when the button is
		// clicked.
		zoomButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				TranslateAnimation slideUpIn = AnimationFactory
						.createTranslateAnimation(1000, -120, 0, 0, 0);
				TranslateAnimation slideUpOut = AnimationFactory
						.createTranslateAnimation(1000, 0, -120, 0, 0);

				if (selectPanel.getVisibility() == View.VISIBLE) {
					zoomButton.setImageResource(R.drawable.zoom_in);
					selectPanel.startAnimation(slideUpOut);
					selectPanel.setVisibility(View.INVISIBLE);
				} else {
					zoomButton.setImageResource(R.drawable.zoom_out);
					selectPanel.startAnimation(slideUpIn);
					selectPanel.setVisibility(View.VISIBLE);
				}
			}
		});

		selectPanel = (LinearLayout) findViewById(R.id.select_panel_layout);

		//-----------------------------------------------------------
		//--- segmented buttons ------- create scroller and add layout
		segmentControl = new SegmentedControl(context);
		segmentControl.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		segmentControl.setOrientation(LinearLayout.VERTICAL);
		//--------- Listener -----------------------------------------
		segmentControl.setOnSegmentChangedListener(new SegmentedControl.OnSegmentChangeListener() {
			
			@Override
			public void onSegmentChanged(int selected) {
				highlightCategory(selected);
			}
		});

		// satisfies the exact requirements and keeps the button sizes same
		int heightSpec = View.MeasureSpec.makeMeasureSpec(selectPanel.getHeight(),
				View.MeasureSpec.EXACTLY);
		// The segment control is measured with the panel's height as an exact height so that all
		// buttons share it. It is then wrapped in a ScrollView so that a long class list can
		// scroll.
		segmentControl.measure(0, heightSpec);

		ScrollView scroller = new ScrollView(context); // scroller
		scroller.addView(segmentControl); // added to the scroller
		selectPanel.addView(scroller); // added to scroller layer

		ClassRepository repository = new ClassRepository(context);
		List classes = repository.listClasses();

		for (Iterator iter = classes.iterator(); iter.hasNext();) {
			Map map = (Map) iter.next();
			String label = (String) map.get("NAME");
			int btnWidth = 150;
			String classCode = (String) map.get("CLASS_CODE");
			// Each class row from ClassRepository becomes one segment button in list order, so
			// button indexes follow the repository order. An empty NAME gets the "all" icon, the
			// repair-shop name gets its own icon, and every other name gets the store icon.
			int icon = 0;
			
			//-- add buttons
			if ("".equals(label)) {
				icon = R.drawable.btn_all;
			} else if ("特約修車廠".equals(label)) {
				icon = R.drawable.btn_fix;
			} else {
				icon = R.drawable.btn_store;
			}

			addCategoryButton(label, btnWidth, classCode, icon);
		}
		//-----------------------------------------------------------
		//-- finish initialize segmented buttons, set selected
		segmentControl.getButton(Integer.parseInt(selectedType)).choose();
		//-- and highlight it
		highlightCategory(Integer.parseInt(selectedType));

		// -----------------------------------------
		// -- google map
		locationClient = LocationServices.getFusedLocationProviderClient(this);
		mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(
				R.id.myGMap);

		// Hides the built-in zoom controls and the indoor picker, keeps the my-location button,
		// and attaches both listeners before initLocationView centres the camera.
		mapFragment.getMapAsync(new OnMapReadyCallback() {

			@Override
			public void onMapReady(final GoogleMap gmap) {

				gmap.getUiSettings().setZoomControlsEnabled(false);
				gmap.getUiSettings().setMyLocationButtonEnabled(true);
				gmap.getUiSettings().setIndoorLevelPickerEnabled(false);

				// Each time the camera stops moving, including after the moves made in
				// initLocationView, the stores around the new centre are reloaded.
				gmap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {

					@Override
					public void onCameraIdle() {
						LatLng center = gmap.getCameraPosition().target;
						showNearbyStores(gmap, center.latitude * 1e6, center.longitude * 1e6);
					}
				});

				gmap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

					@Override
					public boolean onMarkerClick(
							Marker marker) {

						StoreMarkerType markerType = (StoreMarkerType) marker
								.getTag();

						switch (markerType) {
						case STORE:
							// Marker titles are FULL_ADDRESS keys, so this finds every store at
							// that address; the result is null when the title is not a key in the
							// latest storeGroups.
							final List stores = (List) storeGroups.get(marker
									.getTitle());

							AlertDialog.Builder msgDialog = new AlertDialog.Builder(
									context);
							msgDialog.setTitle(marker.getTitle());

							// Without a group, the dialog falls back to the marker snippet (the
							// CENTER_NAME) as a single item with no click handler.
							if (stores == null) {
								String info = marker.getSnippet();
								if (info != null && info != "") {
									String[] children = new String[] { info };
									msgDialog.setItems(children, null);
								}
							} else {
								int listSize = stores.size();
								String[] textList = new String[listSize];
								for (int idx = 0; idx < listSize; idx++) {
									Map store = (Map) stores.get(idx);
									String centerName = (String) store
											.get("CENTER_NAME");
									String place = (String) store.get("PLACE");
									StringBuffer buf = new StringBuffer(
											centerName);
									buf.append("     ").append(place);
									textList[idx] = buf.toString();
								}
								// Each row reads CENTER_NAME and PLACE separated by five spaces,
								// and the first row is pre-checked.
								msgDialog.setSingleChoiceItems(textList, 0,
										new DialogInterface.OnClickListener() {

											public void onClick(
													DialogInterface dialog,
													int which) {
												Map store = (Map) stores
														.get(which);
												// Only String and Double values of the chosen store
												// are copied into the extras; values of any other
												// type are dropped.
												Set set = store.entrySet();
												Iterator it = set.iterator();
												Bundle bundle = new Bundle();
												while (it.hasNext()) {
													Map.Entry entry = (Map.Entry) it
															.next();
													Object value = entry
															.getValue();
													if (value instanceof String)
														bundle.putString(
																(String) entry
																		.getKey(),
																(String) value);
													else if (value instanceof Double)
														bundle.putDouble(
																(String) entry
																		.getKey(),
																(Double) value);
												}
												// The shared bundle goes along under PARAMS, so the
												// detail screen also receives the position and area
												// values.
												bundle.putBundle("PARAMS",
														getSharedBundle());
												context.startActivity(new Intent(
														context,
														ShowInfoActivity.class)
														.putExtras(bundle));
											}
										});
							}
							msgDialog.show();
							break;
						case MY_LOCATION:
						default:
							break;
						}

						// Returning true consumes the click, so the map does not show its default
						// info window or move the camera.
						return true;
					}
				});

				initLocationView(gmap);
			}
		});

		// Runs on the looper that requested the updates. It redraws only when the newest fix's
		// latitude or longitude differs exactly from currentLocation, so a fix that changes only
		// accuracy is skipped.
		locationCallback = new LocationCallback() {

			@Override
			public void onLocationResult(final LocationResult result) {
				super.onLocationResult(result);

				mapFragment.getMapAsync(new OnMapReadyCallback() {

					@Override
					public void onMapReady(GoogleMap gmap) {

						Location location = result.getLastLocation();
						boolean locationChanged = true;

						if (currentLocation != null) {
							locationChanged = !(currentLocation.getLatitude() == location
									.getLatitude() && currentLocation
									.getLongitude() == location.getLongitude());
						}

						// currentLocation must be set before updateMyLocation, because on the
						// first fix that method calls initLocationView, which centres on
						// currentLocation.
						if (locationChanged) {
							currentLocation = location;
							updateMyLocation(gmap,
									currentLocation.getLatitude(),
									currentLocation.getLongitude(),
									currentLocation.getAccuracy());
						}

					}
				});

			}
		};
	}

	protected void onPause() {
		super.onPause();
		// Uses the same locationCallback that onResult registered. Because onResume starts
		// the permission request again, registration is repeated after every pause.
		locationClient.removeLocationUpdates(locationCallback);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Activity#onRequestPermissionsResult(int, java.lang.String[],
	 * int[])
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Code 0 matches startRequest(0) in onResume; the helper then reports through the callback
		// built in requestLocationPermission.
		switch (requestCode) {
		case 0: {
			permissionHelper.handleResult(permissions, grantResults);
			break;
		}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, so permission is checked again when the user returns, and a full
		// grant re-registers the locationCallback that onPause removed.
		permissionHelper
				.startRequest(0);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			// Dialog id 0 asks the user to enable location: OK opens the system location settings
			// screen, and Cancel only shows a toast.
			return new AlertDialog.Builder(context)
					.setTitle("貼心提醒")
					.setMessage("您尚未開啟定位服務，要前往設定頁面啟動定位服務嗎？")
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									context.startActivity(new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS));
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Toast.makeText(context, "未開啟定位服務，無法定位成功!!",
											Toast.LENGTH_SHORT).show();

								}
							}).create();
		default:
			break;
		}
		return null;
	}

	private void initLocationView(GoogleMap gmap) {

		// Before any fix arrives, a fixed default point is used so that the camera and the shared
		// LOCAL_LAT/LNG still get values.
		if (currentLocation != null) {
			latitudeE6 = currentLocation.getLatitude() * 1e6;
			longitudeE6 = currentLocation.getLongitude() * 1e6;
		} else {
			latitudeE6 = 2.5037411e7;
			longitudeE6 = 1.21553521e8;
		}
		// Stored as truncated integer strings; for example, 24.5 degrees is stored as "24500000".
		getSharedBundle().putString("LOCAL_LAT", String.valueOf((int) latitudeE6));
		getSharedBundle().putString("LOCAL_LNG", String.valueOf((int) longitudeE6));

		// Zoom level 13 around the chosen point. The camera-idle event this causes also loads
		// stores, in addition to the direct call below.
		gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(
				new LatLng(latitudeE6 / 1e6,
						longitudeE6 / 1e6), 13.0f));

		showNearbyStores(gmap, latitudeE6, longitudeE6);
	}

	private void updateMyLocation(GoogleMap gmap,
			double latitude, double longitude, float accuracy) {
		// Both overlays are null only before the first drawing, so the first fix also centres the
		// camera on itself and queries stores around it.
		if (myLocationMarker == null && accuracyCircle == null) {
			initLocationView(gmap);
		}

		// The previous marker and circle are removed before new ones are added, so repeated fixes
		// do not stack overlays.
		if (myLocationMarker != null) {
			myLocationMarker.remove();
		}
		if (accuracyCircle != null) {
			accuracyCircle.remove();
		}

		MarkerOptions markerOption = new MarkerOptions()
				.position(new LatLng(latitude, longitude))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_overlay0));
		// Tagged MY_LOCATION so the marker click listener ignores it.
		myLocationMarker = gmap.addMarker(markerOption);
		myLocationMarker.setTag(StoreMarkerType.MY_LOCATION);

		// The circle's radius is the fix's accuracy, in metres.
		CircleOptions circleOption = new CircleOptions()
				.center(new LatLng(latitude, longitude)).fillColor(0x186666ff).strokeColor(0xff6666ff)
				.strokeWidth(2.0f).radius(accuracy);
		accuracyCircle = gmap.addCircle(circleOption);

	}

	/**
	 * Builds one segment button for a class. The icon's resource id is written as a decimal string
	 * into an img tag, and the ImageGetter parses it back to load the drawable.
	 */
	private void addCategoryButton(final String label, int btnWidth,
			final String classCode, int drawable) {

		//分段控製元件按鈕
		final SegmentItem item = segmentControl.addSegment(label);
		item.setWidth(btnWidth);
		item.setNormalColors(Color.rgb(252, 252, 252), Color.rgb(202, 202, 202));
		item.setChosenColors(Color.rgb(255, 248, 168), Color.rgb(255, 168, 5));
		//按鈕內容
		Html.ImageGetter imageGetter = new Html.ImageGetter() {
			public Drawable getDrawable(String source) {
				Drawable image = context.getResources().getDrawable(
						Integer.parseInt(source));
				// A Drawable starts with empty bounds, so without this the image in the button
				// text would have no size.
				image.setBounds(0, 0, image.getIntrinsicWidth(),
						image.getIntrinsicHeight());
				return image;
			}
		};
		StringBuffer htmlTxt = new StringBuffer();
		htmlTxt.append("<img src=\"").append(drawable).append("\"/>");
		htmlTxt.append("<br><font color=\"FFFFFF\">");
		htmlTxt.append(label).append("</font>");
		item.setText(Html.fromHtml(htmlTxt.toString(), imageGetter, null));
		
		//選取後記錄GA事件並重新查詢據點
		item.setOnChooseListener(new SegmentItem.OnChooseListener() {

			@Override
			public void onUnchosen() {
				item.setTextColor(Color.BLACK);
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * com.cytarel.common.widget.SegmentItem.OnChooseListener#onChosen()
			 */
			@Override
			public void onChosen() {
				// Choosing a segment changes the class code used by later queries and reloads
				// stores around the current camera centre. Class "001" logs a different analytics
				// event from all other classes.
				selectedClassCode = classCode;

				if ("001".equals(classCode))
					trackEvent("服務及維修", "地區查詢_地圖上的據點圖_板手",
							"ServiceSite_IconMaintain");
				else
					trackEvent("服務及維修", "地區查詢_地圖上的據點圖_樹",
							"ServiceSite_IconTree");

				mapFragment.getMapAsync(new OnMapReadyCallback() {

					@Override
					public void onMapReady(GoogleMap gmap) {
						LatLng curMapCenter = gmap.getCameraPosition().target;
						showNearbyStores(gmap, curMapCenter.latitude * 1e6,
								curMapCenter.longitude * 1e6);
					}
				});
			}
		});

	}

	/**
	 * 將選取的按鈕文字標為藍色，其餘為黑色。
	 */
	private void highlightCategory(int selected) {
		// selected is a segment position, which matches the order in which the buttons were added.
		int buttonCount = segmentControl.getButtonCount();
		for (int i = 0; i < buttonCount; i++) {
			if (i == selected) {
				segmentControl.getButton(i).setTextColor(Color.BLUE);
			} else {
				segmentControl.getButton(i).setTextColor(Color.BLACK);
			}
		}
	}

	/**
	 * 清除地圖後，依目前可視範圍查詢據點並標上地圖（座標為乘以 1e6 的值）。
	 */
	private void showNearbyStores(final GoogleMap gmap,
			final double latitude, final double longitude) {

		// The callback's own gmap shadows the argument. latitude and longitude give the query
		// centre in degrees×1e6, while the spans come from the visible region at callback time.
		mapFragment.getMapAsync(new OnMapReadyCallback() {

			@Override
			public void onMapReady(GoogleMap gmap) {
				VisibleRegion visibleRegion = gmap.getProjection().getVisibleRegion();

				LatLng southwest = visibleRegion.latLngBounds.southwest;
				LatLng northeast = visibleRegion.latLngBounds.northeast;

				double west = southwest.longitude;
				double north = northeast.latitude;
				double east = northeast.longitude;

				double latSpan = Math.abs(southwest.latitude * 1e6 - north * 1e6);
				double lngSpan = Math.abs(east * 1e6 - west * 1e6);

				// clear removes every marker and circle, including the own-location overlay, so
				// the overlay is redrawn at once from currentLocation when a fix exists.
				gmap.clear();
				if (currentLocation != null) {
					updateMyLocation(gmap, currentLocation.getLatitude(),
							currentLocation.getLongitude(),
							currentLocation.getAccuracy());
				}

				LocationQuery query = new LocationQuery(context);
				// The class code is set through a static setter before the query runs, so each
				// query uses the category chosen last.
				LocationQuery.setClassCode(selectedClassCode);

				List<Map> stores = query.findStoresInBounds(latitude,
						longitude, latSpan, lngSpan);
				// Stores sharing a FULL_ADDRESS end up in one list; for example, two centres at
				// the same address give a group of two and a single marker.
				storeGroups = new HashMap();

				if (stores.size() > 0) {

					for (Iterator iter = stores.iterator(); iter.hasNext();) {
						Map map = (Map) iter.next();
						String fullAddress = (String) map.get("FULL_ADDRESS");

						List group = null;
						if (storeGroups.containsKey(fullAddress)) {
							group = (List) storeGroups.get(fullAddress);
						} else {
							group = new ArrayList();
							storeGroups.put(fullAddress, group);
						}

						group.add(map);
						
					}

					Set set = storeGroups.keySet();
					for (Iterator iterator = set.iterator(); iterator.hasNext();) {

						String fullAddr = (String) iterator.next();
						// Each marker is placed at the first store of its group. LATITUDE and
						// LONGITUDE are strings in degrees×1e6 and are divided back to degrees.
						Map map = (Map) ((List) storeGroups.get(fullAddr))
								.get(0);

						String latStr = (String) map.get("LATITUDE");
						String lngStr = (String) map.get("LONGITUDE");
						double markerLat = Double.valueOf(latStr) / 1e6;
						double markerLng = Double.valueOf(lngStr) / 1e6;

						MarkerOptions markerOption = new MarkerOptions()
								.position(new LatLng(markerLat, markerLng))
								.title(fullAddr)
								.snippet((String) map.get("CENTER_NAME"));

						// Class "001" gets one overlay icon and any other non-null class gets
						// another; without a CLASS_CODE the default marker icon stays.
						if (map.get("CLASS_CODE") != null) {
							markerOption.icon(BitmapDescriptorFactory.fromResource("001".equals(map
									.get("CLASS_CODE")) ? R.drawable.icon_overlay1
									: R.drawable.icon_overlay2));
						}

						Marker marker = gmap.addMarker(markerOption);
						marker.setTag(StoreMarkerType.STORE);
					}

				}

			}
		});
	}

	public void trackEvent(String category, String action, String label) {

		// Sends one analytics event with no value, and skips it when EasyTracker returns no
		// tracker.
		Tracker tracker = EasyTracker.getInstance(this.context);
		if (tracker != null) {
			tracker.send(MapBuilder.createEvent(category, action, label, null).build());
		}
	}
	
	
	/**
	 * 請求定位權限
	 */
	private void requestLocationPermission() {
		
		//定位權限
		final ArrayList<String> permissions = new ArrayList<String>();
		permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
		permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		
		UIComponentCallback callback = new UIComponentCallback(){

			@Override
			public void onCanceled(UIComponentPermissionRequest request) {
				denyLocationAndExit();
			}

			@SuppressLint("MissingPermission") 
			@Override
			public void onResult(
					UIComponentPermissionRequest request,
					ArrayList<String> granted, ArrayList<String> denied) {

				// Comparing as sets makes order irrelevant. If only one of fine or coarse location
				// is granted, the sets differ and the screen exits.
				ArraySet<String> requestedPermissions = new ArraySet<String>(permissions);
				ArraySet<String> grantedPermissions = new ArraySet<String>(granted);
				// 請求的權限皆已授權
				if (requestedPermissions.equals(grantedPermissions)) {
					// Asks for high-accuracy fixes about every 500 ms with no minimum
					// displacement, delivered on the calling thread's looper.
					LocationRequest locationRequest = new LocationRequest();
					locationRequest
							.setInterval(500L)
							.setFastestInterval(0L)
							.setMaxWaitTime(0L)
							.setSmallestDisplacement(0.0f)
							.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
					locationClient
							.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());

				} else {
					denyLocationAndExit();
				}
			}

			@Override
			public void onRationaleNeeded(
					UIComponentPermissionRequest request,
					String[] permission) {
			}
		};
		
		//add permissions to permission helper
		permissionHelper = new UIComponentPermissionRequest(this, false, callback);
	    for(String permission : permissions){
      		permissionHelper.addPermission(permission);
	    }
	}
	
	
	/**
	 * Reached on cancellation or when any requested permission is refused. A long toast explains
	 * that the feature cannot be used, and the activity finishes.
	 */
	private void denyLocationAndExit(){
		
		String msg = "因您拒絕授予本功能必需取得之權限，故無法使用本功能。";
		Toast.makeText(StoreLocActivity.this, msg , Toast.LENGTH_LONG).show();
		this.finish();
	}
}
