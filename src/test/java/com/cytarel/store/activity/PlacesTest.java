/*
 * Drives the store map, store list, place detail, service-centre list, roadside help tabs and
 * intersection alert services under Robolectric. Each test asserts on the markers, dialogs,
 * toasts, started intents and notifications these screens and services produce. Most tests open an
 * activity, set a location fix through TestHost, act on a view, then build the next activity from
 * the intent the previous one started, so the PARAMS bundle and its LOCAL_LAT value travel along
 * the chain. Steps that queue main-looper work are followed by idle() before asserting. Helpers
 * built on getNextStartedActivity or getNextStartedService take that entry off its queue, so each
 * started intent can be read only once.
 */
package com.cytarel.store.activity;

import com.cytarel.TestHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cytarel.center.activity.CitiesActivity;
import com.cytarel.center.activity.ShowInfoActivity;
import com.cytarel.customer.activity.RoadSideAttentionActivity;
import com.cytarel.customer.activity.RoadSideLocationActivity;
import com.cytarel.customer.activity.RoadSideServiceActivity;
import com.cytarel.customer.activity.RoadSideTabActivity;
import com.cytarel.location.WhereAmIForRoadSideLocationActivity;
import com.cytarel.common.widget.SegmentedControl;
import com.cytarel.main.R;
import com.cytarel.service.CytaRelService;
import com.cytarel.service.GeofenceTransitionsIntentService;
import com.cytarel.utils.GeoDistance;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.widget.wheel.insb2c.WheelView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Config;

/** Service places (the store map, store list, place detail, service-centre list), roadside help and the intersection alerts. */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

	/**
	 * Runs before every test, so each one starts from TestHost.freshProcess() with location and
	 * phone-call permissions already granted; tests that check refusal deny the permissions
	 * themselves.
	 */
	@Before
	public void setUp() {
		TestHost.freshProcess();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
	}

	/**
	 * Runs every task queued on the main looper, so posted callbacks such as the map's async
	 * delivery or a click's follow-up work have finished before the next assertion.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The map as FunctionList opens it ("服務據點", class index 2). */
	private static StoreLocActivity storeMap() {
		// DEF_SELECTED "2" picks the third segment as the chosen class, the one the first test
		// sees drawn in blue.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreLocActivity.class).putExtra("DEF_SELECTED", "2");
		return Robolectric.buildActivity(StoreLocActivity.class, intent).setup().get();
	}

	/**
	 * The one-element array lets the lambda hand the map back out; the map is delivered through
	 * the main looper, so idle() must run before map[0] is read or it would still be null.
	 */
	private static GoogleMap map(FragmentActivity a) {
		final GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.myGMap)).getMapAsync(m -> map[0] = m);
		idle();
		return map[0];
	}

	/**
	 * Keeps only titled markers and sorts their titles in natural order, so assertions don't
	 * depend on the order markers were added.
	 */
	private static List<String> storeMarkers(GoogleMap map) {
		List<String> titles = new ArrayList<String>();
		for (Marker m : map.getMarkers())
			if (m.getTitle() != null)
				titles.add(m.getTitle());
		titles.sort(null);
		return titles;
	}

	/**
	 * Returns the first marker with exactly this title; a missing one fails the test at once
	 * instead of passing null on to clickMarker.
	 */
	private static Marker marker(GoogleMap map, String title) {
		for (Marker m : map.getMarkers())
			if (title.equals(m.getTitle()))
				return m;
		throw new AssertionError("no marker " + title);
	}

	/**
	 * Reaches the class selector by position, as the first child of the first child of
	 * select_panel_layout; a layout change that moves it breaks this cast.
	 */
	private static SegmentedControl segments(Activity a) {
		return (SegmentedControl) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.select_panel_layout)).getChildAt(0)).getChildAt(0);
	}

	/**
	 * Sends a down event and then an up event instead of calling performClick, so a view that
	 * reacts to raw touch events sees a tap; both events land at (0, 0).
	 */
	private static void touch(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		idle();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Each row is built fresh through the adapter with no recycled view, and the TextView with the
	 * given id is read from it; the list is always radius_list whatever id is passed, so the id
	 * only selects which column is read.
	 */
	private static List<String> rows(Activity a, int id) {
		ListView list = (ListView) a.findViewById(R.id.radius_list);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			texts.add(text(list.getAdapter().getView(i, null, list), id));
		return texts;
	}

	/**
	 * Takes the next started activity off the queue and checks its target class; if nothing was
	 * started the intent is null and getComponent throws.
	 */
	private static Intent next(Activity a, Class<?> type) {
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The store list the map's magnifier opens, after a fix near 信義區. */
	private static StoreCitiesActivity storeList() {
		// The fix is set after the map is built, and the magnifier click is idled so its work has
		// run before the started intent is read; building the list from that intent carries its
		// PARAMS along.
		StoreLocActivity map = storeMap();
		TestHost.fix(25.03125, 121.5625);
		map.findViewById(R.id.actionBtn_02).performClick();
		idle();
		return Robolectric.buildActivity(StoreCitiesActivity.class, next(map, StoreCitiesActivity.class)).setup().get();
	}

	@Test
	public void storeMapShowsTheChosenClassAroundTheUser() {
		StoreLocActivity places = storeMap();
		GoogleMap map = map(places);
		// With the fix set after the map exists, marker 0 sits at the fix, and LOCAL_LAT holds the
		// latitude in micro-degrees as a string: 25.03125 × 1,000,000 = 25031250.
		TestHost.fix(25.03125, 121.5625);
		assertEquals("服務據點", text(places.getWindow().getDecorView(), R.id.titleTV));
		SegmentedControl classes = segments(places);
		assertEquals(3, classes.getButtonCount());
		assertTrue(classes.getButton(1).getText().toString().contains("特約修車廠"));
		assertEquals(Color.BLUE, classes.getButton(2).getCurrentTextColor());
		assertEquals(new LatLng(25.03125, 121.5625), map.getMarkers().get(0).getPosition());
		assertEquals("25031250", places.getSharedBundle().getString("LOCAL_LAT"));
		assertEquals(Arrays.asList("台北市信義區忠孝東路五段10號1樓", "台北市大安區敦化南路二段50號"), storeMarkers(map));

		// Switching to segment 1 replaces the titled markers with that class's places.
		touch(classes.getButton(1));
		assertEquals(Arrays.asList("台北市信義區松仁路100號", "台北市大安區復興南路一段200號"), storeMarkers(map));
		// Tapping a place's marker opens a dialog titled with its address and listing the places
		// there; the item text carries trailing padding that the CENTER_NAME extra lacks.
		map.clickMarker(marker(map, "台北市信義區松仁路100號"));
		AlertDialog stores = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("台北市信義區松仁路100號", shadowOf(stores).getTitle().toString());
		assertEquals("安心汽車信義廠     ", shadowOf(stores).getItems()[0].toString());
		shadowOf(stores).clickOnItem(0);
		Intent detail = next(places, ShowInfoActivity.class);
		assertEquals("安心汽車信義廠", detail.getStringExtra("CENTER_NAME"));
		// The shared bundle reaches the detail screen unchanged, so it still holds the user's
		// latitude.
		assertEquals("25031250", detail.getBundleExtra("PARAMS").getString("LOCAL_LAT"));
	}

	@Test
	public void storeListByRegionWheelsAndSearch() {
		StoreCitiesActivity list = storeList();
		// Rows start ordered by distance from the fix; wheel item 1 on the distance wheel drops
		// the nearest row, and item 1 on the county wheel swaps in another county's rows.
		assertEquals(Arrays.asList("信義服務中心", "大安服務處"), rows(list, R.id.text02));
		assertEquals("1.2公里", rows(list, R.id.text04).get(0));
		((WheelView) list.findViewById(R.id.dist)).setCurrentItem(1);
		assertEquals(Arrays.asList("大安服務處"), rows(list, R.id.text02));
		((WheelView) list.findViewById(R.id.county)).setCurrentItem(1);
		assertEquals(Arrays.asList("台中服務中心"), rows(list, R.id.text02));

		((EditText) list.findViewById(R.id.search_bar_text)).setText("廠");
		// The search runs on the button click, not on text entry; here both rows it returns have
		// the typed character in their names.
		list.findViewById(R.id.search_bar_btn).performClick();
		assertEquals(Arrays.asList("信義廠", "西屯廠"), rows(list, R.id.text02));
		// Position 1 is the second search hit; the detail intent names that place in full and
		// still carries the user's LOCAL_LAT.
		shadowOf((ListView) list.findViewById(R.id.radius_list)).performItemClick(1);
		Intent detail = next(list, ShowInfoActivity.class);
		assertEquals("大道汽車西屯廠", detail.getStringExtra("CENTER_NAME"));
		assertEquals("25031250", detail.getBundleExtra("PARAMS").getString("LOCAL_LAT"));
	}

	@Test
	public void placeDetailCallsAndRoutes() {
		StoreCitiesActivity list = storeList();
		((EditText) list.findViewById(R.id.search_bar_text)).setText("信義廠");
		list.findViewById(R.id.search_bar_btn).performClick();
		shadowOf((ListView) list.findViewById(R.id.radius_list)).performItemClick(0);
		// The search narrowed the list to one place, so item 0 is that place; the detail screen is
		// built from the intent the list started.
		ShowInfoActivity info = Robolectric.buildActivity(ShowInfoActivity.class, next(list, ShowInfoActivity.class)).setup().get();
		assertEquals("店名：安心汽車信義廠", text(info.getWindow().getDecorView(), R.id.centerName));
		assertEquals("地址：台北市信義區松仁路100號", text(info.getWindow().getDecorView(), R.id.centerAddress));
		assertEquals("電話：02-2720-0001", text(info.getWindow().getDecorView(), R.id.centerPhone));
		assertEquals("工資九折", text(info.getWindow().getDecorView(), R.id.moreInfoDiscount));
		// A non-empty discount fills the more-info block; moreBtn then switches to the map view,
		// which holds a single marker at the place's coordinates.
		assertTrue(info.findViewById(R.id.moreinfoInclude).isShown());
		info.findViewById(R.id.moreBtn).performClick();
		assertTrue(info.findViewById(R.id.mapInclude).isShown());
		List<Marker> markers = map(info).getMarkers();
		assertEquals(1, markers.size());
		assertEquals(new LatLng(25.034, 121.568), markers.get(0).getPosition());

		// CALL_PHONE was granted in setUp, so the phone line starts ACTION_CALL directly rather
		// than going through the dialer.
		info.findViewById(R.id.telphone).performClick();
		Intent call = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The phone line's text (with its label) is handed on; the dialer keeps the dialable part.
		assertEquals("0227200001", PhoneNumberUtils.stripSeparators(call.getData().getSchemeSpecificPart()));
		// The route button opens a directions URL from the user's fix (saddr) to the place
		// (daddr); the fix reaches this screen through PARAMS, which was filled back when the
		// store map was opened.
		info.findViewById(R.id.routeBtn).performClick();
		assertEquals("http://maps.google.com/maps?f=d&saddr=25.03125,121.5625&daddr=25.034,121.568&hl=tw",
				shadowOf(info).getNextStartedActivity().getDataString());
	}

	@Test
	public void serviceCentresNearTheUserAndByCounty() {
		StoreLocActivity map = storeMap();
		TestHost.fix(25.03125, 121.5625);
		map.findViewById(R.id.actionBtn_02).performClick();
		idle();
		// CitiesActivity is started by hand here, reusing the PARAMS bundle the map gave the store
		// list, so it sees the same fix.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CitiesActivity.class)
				.putExtra("PARAMS", next(map, StoreCitiesActivity.class).getBundleExtra("PARAMS"));
		CitiesActivity centres = Robolectric.buildActivity(CitiesActivity.class, intent).setup().get();
		// The nearest centre comes first; county item 1 leaves a single centre, whose address
		// fills text02.
		assertEquals("範例產險信義服務中心", rows(centres, R.id.text01).get(0));
		((WheelView) centres.findViewById(R.id.county)).setCurrentItem(1);
		assertEquals(Arrays.asList("範例產險台中服務中心"), rows(centres, R.id.text01));
		assertEquals("台中市西屯區台灣大道三段500號", rows(centres, R.id.text02).get(0));
		// The centre's phone number and the bundle both travel in the detail intent; a detail
		// screen opened for a centre shows a different title from one opened for a repair shop.
		shadowOf((ListView) centres.findViewById(R.id.radius_list)).performItemClick(0);
		Intent detail = next(centres, ShowInfoActivity.class);
		assertEquals("04-2251-0003", detail.getStringExtra("PHONE"));
		assertEquals("25031250", detail.getBundleExtra("PARAMS").getString("LOCAL_LAT"));
		ShowInfoActivity info = Robolectric.buildActivity(ShowInfoActivity.class, detail).setup().get();
		assertEquals("服務據點明細", text(info.getWindow().getDecorView(), R.id.titleTV));
	}

	@Test
	public void mapFallsBackToItsOwnPositionWithoutAFix() {
		StoreLocActivity places = storeMap();
		GoogleMap map = map(places);
		// No fix was set, so the shared bundle holds the activity's own fixed fallback position,
		// in the same micro-degree strings.
		assertEquals("25037411", places.getSharedBundle().getString("LOCAL_LAT"));
		assertEquals("121553521", places.getSharedBundle().getString("LOCAL_LNG"));
		assertEquals(Arrays.asList("台北市信義區忠孝東路五段10號1樓", "台北市大安區敦化南路二段50號"), storeMarkers(map));
		// Segment 0 shows four titled markers, where the default class showed two.
		touch(segments(places).getButton(0));
		assertEquals(4, storeMarkers(map).size());
		// The list still opens without a fix; text01 holds each row's company name, repeats
		// included.
		places.findViewById(R.id.actionBtn_02).performClick();
		idle();
		StoreCitiesActivity list = Robolectric.buildActivity(StoreCitiesActivity.class, next(places, StoreCitiesActivity.class)).setup().get();
		assertEquals(Arrays.asList("範例產險", "範例產險", "安心汽車"), rows(list, R.id.text01));
	}

	/** The lists order places by distance; one whose coordinates are missing comes last, with no distance shown. */
	@Test
	public void placeWithoutCoordinatesComesLast() {
		// Row coordinates are micro-degree strings, like LOCAL_LAT, while the reference point is
		// passed as micro-degree ints; the first row has no coordinates at all.
		List<Map> rows = new ArrayList<Map>();
		for (String[] p : new String[][] {{"無座標", null, null}, {"大安", "25033000", "121543000"}}) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("NAME", p[0]);
			row.put("LATITUDE", p[1]);
			row.put("LONGITUDE", p[2]);
			rows.add(row);
		}
		List<Object> order = new ArrayList<Object>();
		// groupByDistance returns a map whose values are lists of rows; walking them in the map's
		// iteration order and flattening gives the overall order, with the row that lacks
		// coordinates at the end.
		for (List<Map> group : GeoDistance.groupByDistance(rows, 25036000, 121566000).values())
			for (Map row : group)
				order.add(row.get("NAME"));
		assertEquals("[大安, 無座標]", order.toString());
		// The call writes DISTANCE into the input maps themselves, and the row without coordinates
		// gets an empty string.
		assertEquals("", rows.get(0).get("DISTANCE"));
	}

	@Test
	public void refusedPermissionsAndTapsThatOpenNothing() {
		// A map tap where the geocoder (Robolectric's own here) finds no address adds no marker and opens no menu.
		Intent at = new Intent(RuntimeEnvironment.getApplication(), WhereAmIForRoadSideLocationActivity.class).putExtra("myLat", "25.033")
				.putExtra("myLon", "121.5654");
		WhereAmIForRoadSideLocationActivity picker = Robolectric.buildActivity(WhereAmIForRoadSideLocationActivity.class, at).setup().get();
		GoogleMap sea = map(picker);
		sea.clickMap(new LatLng(25.2, 121.7));
		idle();
		assertEquals(0, sea.getMarkers().size());
		assertEquals(null, picker.getSupportFragmentManager().findFragmentByTag("MARKER_OPTION_MENU"));

		// With a fix set, tapping marker 0 opens no dialog, unlike tapping a place's marker.
		StoreLocActivity places = storeMap();
		GoogleMap map = map(places);
		TestHost.fix(25.03125, 121.5625);
		map.clickMarker(map.getMarkers().get(0));
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		// Denying the permissions before the map is built makes it ask for them; answering -1 for
		// both, the value of PackageManager.PERMISSION_DENIED, shows the refusal toast and
		// finishes the activity.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.CALL_PHONE);
		places = storeMap();
		String[] asked = shadowOf(places).getLastRequestedPermission().requestedPermissions;
		places.onRequestPermissionsResult(0, asked, new int[] { -1, -1 });
		assertEquals("因您拒絕授予本功能必需取得之權限，故無法使用本功能。", ShadowToast.getTextOfLatestToast());
		assertTrue(places.isFinishing());

		// An empty DISCOUNT hides moreBtn and shows the map at once; the coordinates are
		// micro-degree strings with a decimal part, and the title differs from a service centre's
		// detail screen.
		Intent plain = new Intent(RuntimeEnvironment.getApplication(), ShowInfoActivity.class).putExtra("CENTER_NAME", "安心汽車大安廠")
				.putExtra("FULL_ADDRESS", "台北市大安區復興南路一段200號").putExtra("PHONE", "02-2720-0003").putExtra("DISCOUNT", "")
				.putExtra("LATITUDE", "25033000.0").putExtra("LONGITUDE", "121543000.0").putExtra("PARAMS", places.getSharedBundle());
		ActivityController<ShowInfoActivity> shown = Robolectric.buildActivity(ShowInfoActivity.class, plain).setup();
		ShowInfoActivity info = shown.get();
		assertEquals("特約修車廠明細", text(info.getWindow().getDecorView(), R.id.titleTV));
		assertTrue(!info.findViewById(R.id.moreBtn).isShown());
		assertTrue(info.findViewById(R.id.mapInclude).isShown());
		// The tap asks for CALL_PHONE, and a denial answered to that request shows the dialling
		// refusal toast.
		info.findViewById(R.id.telphone).performClick();
		info.onRequestPermissionsResult(0, new String[] { Manifest.permission.CALL_PHONE }, new int[] { -1 });
		assertEquals("因您拒絕授予撥號之權限，故無法撥打。", ShadowToast.getTextOfLatestToast());
		// Turned while the dialog is up: the answer reaches a new instance, which made no request.
		shown = Robolectric.buildActivity(ShowInfoActivity.class, plain).setup();
		shown.get().findViewById(R.id.telphone).performClick();
		// recreate() destroys the instance that asked and builds a new one; that new instance must
		// start no ACTION_CALL, which the loop checks by draining every started intent.
		info = shown.recreate().get();
		info.onRequestPermissionsResult(0, new String[] { Manifest.permission.CALL_PHONE }, new int[] { -1 });
		for (Intent started; (started = shadowOf(info).getNextStartedActivity()) != null;)
			assertTrue(!Intent.ACTION_CALL.equals(started.getAction()));
		// that answer ends the old request, so the next tap asks again
		info.findViewById(R.id.telphone).performClick();
		// The fresh request appears as the last requested permission.
		assertEquals(Manifest.permission.CALL_PHONE, shadowOf(info).getLastRequestedPermission().requestedPermissions[0]);
	}

	/** The intent of a tab's content, which Robolectric's tab host keeps without starting it. */
	private static Intent tab(RoadSideTabActivity tabs, String tag) {
		return shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
	}

	@Test
	@Config(shadows = TestHost.AddressLookup.class)
	public void roadsideHelpNumbersNotesAndLocation() {
		RoadSideTabActivity tabs = Robolectric.buildActivity(RoadSideTabActivity.class).setup().get();
		assertEquals("道路救援", text(tabs.getWindow().getDecorView(), R.id.titleTV));
		assertEquals("位置參考", shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("RoadSideLocation")).getIndicatorLabel());
		// Each tab's content activity is built by hand from the intent the tab host keeps for it.
		RoadSideServiceActivity service = Robolectric.buildActivity(RoadSideServiceActivity.class, tab(tabs, "RoadSideService")).setup().get();
		assertEquals("24小時服務電話： 0800-000-123", text(service.getWindow().getDecorView(), R.id.telphone));
		// The 24-hour line uses ACTION_DIAL, which needs no permission, with the number passed as
		// a tel: URI.
		service.findViewById(R.id.telphone).performClick();
		Intent dial = shadowOf(service).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0800-000-123", dial.getDataString());

		Activity notes = Robolectric.buildActivity(RoadSideAttentionActivity.class, tab(tabs, "RoadSideAttention")).setup().get();
		// The notes are counted as direct children of the scroll container's first child; the last
		// one, at index 22, starts with its number label.
		ViewGroup remarks = (ViewGroup) ((ViewGroup) notes.findViewById(R.id.scroll_container)).getChildAt(0);
		assertEquals(23, remarks.getChildCount());
		assertEquals("12. ", ((TextView) ((ViewGroup) remarks.getChildAt(22)).getChildAt(0)).getText().toString());

		RoadSideLocationActivity where = Robolectric.buildActivity(RoadSideLocationActivity.class, tab(tabs, "RoadSideLocation")).setup().get();
		TestHost.fix(25.0330, 121.5654);
		// The reference address appears once the fix arrives, with the coordinates appended in
		// brackets.
		assertEquals("台北市中正區(25.033,121.5654)", text(where.getWindow().getDecorView(), R.id.referenceAddress));
		// The relocate button is reached by position inside locationLayout; its click starts the
		// picker for a result, passing the current fix as the myLat and myLon strings.
		ViewGroup relocate = (ViewGroup) ((ViewGroup) ((ViewGroup) where.findViewById(R.id.locationLayout)).getChildAt(3)).getChildAt(0);
		relocate.getChildAt(1).performClick();
		Intent pick = shadowOf(where).getNextStartedActivityForResult().intent;
		assertEquals(WhereAmIForRoadSideLocationActivity.class.getName(), pick.getComponent().getClassName());
		assertEquals("25.033", pick.getStringExtra("myLat"));

		WhereAmIForRoadSideLocationActivity picker = Robolectric.buildActivity(WhereAmIForRoadSideLocationActivity.class, pick).setup().get();
		GoogleMap map = map(picker);
		// The picker centres its camera on the passed coordinates; a map tap drops a marker at
		// that spot and opens the MARKER_OPTION_MENU dialog showing the spot's address.
		assertEquals(new LatLng(25.033, 121.5654), map.getCameraPosition().target);
		map.clickMap(new LatLng(25.034, 121.568));
		idle();
		assertEquals(new LatLng(25.034, 121.568), map.getMarkers().get(0).getPosition());
		Dialog menu = ((DialogFragment) picker.getSupportFragmentManager().findFragmentByTag("MARKER_OPTION_MENU")).getDialog();
		assertEquals("台北市中正區(25.034,121.568)", text(menu.getWindow().getDecorView(), R.id.markerAddress));
		// Confirming finishes the picker; its result is handed back by hand with receiveResult,
		// after which both the reference address and the next picker launch use the picked spot.
		menu.findViewById(R.id.yes).performClick();
		assertTrue(picker.isFinishing());
		shadowOf(where).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("台北市中正區(25.034,121.568)", text(where.getWindow().getDecorView(), R.id.referenceAddress));
		relocate.getChildAt(1).performClick();
		assertEquals("25.034", shadowOf(where).getNextStartedActivityForResult().intent.getStringExtra("myLat"));
	}

	/** Waits for the work an IntentService does on its own thread. */
	private static void until(BooleanSupplier done) throws InterruptedException {
		// Fails with "timed out" when TestHost.await returns false.
		assertTrue("timed out", TestHost.await(done));
	}

	private static void alerts(String notice, String voice) {
		// Writes the notification and voice switches as "Y" or "N"; commit() writes synchronously,
		// so the services read the new values straight away.
		RuntimeEnvironment.getApplication().getSharedPreferences("cathayins_b2c_Preference", Context.MODE_PRIVATE).edit()
				.putString("dangerNotification", notice).putString("dangerBroadcast", voice).commit();
	}

	/** Runs the service the last event started (as the system would: a new instance) and returns it. */
	private static <T extends Service> T runStarted(Class<T> type) {
		// The started service is taken off the queue and checked, then created and started once
		// with startId 1; idle() lets any main-looper work it posted run.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(type.getName(), started.getComponent().getClassName());
		T service = Robolectric.buildService(type, started).create().startCommand(0, 1).get();
		idle();
		return service;
	}

	@Test
	public void intersectionAlertsFollowTheSwitches() throws Exception {
		// The list is copy-on-write because players are created on the IntentService's worker
		// thread while the test thread scans them; every source reports a 3000 ms duration with no
		// preparation delay, so playback can start.
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		NotificationManager notices = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		alerts("Y", "Y");
		Robolectric.buildService(CytaRelService.class, new Intent(RuntimeEnvironment.getApplication(), CytaRelService.class)).create().startCommand(0, 1);

		// With both switches on and CytaRelService started, this fix makes
		// GeofenceTransitionsIntentService start.
		TestHost.fix(25.0330, 121.5680);
		runStarted(GeofenceTransitionsIntentService.class);
		until(() -> players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED));
		// With notices on, the alert posts a notification, whose title and text are checked, and
		// the player that started is playing the first voice clip.
		Notification notice = shadowOf(notices).getAllNotifications().get(0);
		assertEquals("範例保險: 危險路口提醒", shadowOf(notice).getContentTitle().toString());
		assertEquals("前方信義路五段與松智路口事故頻繁，請減速慢行", shadowOf(notice).getContentText().toString());
		assertEquals(R.raw.danger_voice_01, players.stream().filter(p -> p.getState() == ShadowMediaPlayer.State.STARTED).findFirst().get().getSourceResId());

		// A fix elsewhere makes the transition service start CytaRelService again; it is run as a
		// new instance, as the system would.
		TestHost.fix(23.5000, 121.0000);
		runStarted(GeofenceTransitionsIntentService.class);
		until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		CytaRelService again = runStarted(CytaRelService.class);

		// With both switches off, a further start leaves the next fix with no service started.
		alerts("N", "N");
		again.onStartCommand(new Intent(again, CytaRelService.class), 0, 2);
		TestHost.fix(25.0418, 121.5436);
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	@Config(shadows = TestHost.AddressLookup.class)
	public void roadsideLocationWithoutAFixOrAPick() {
		// With GPS off, opening the location tab shows a settings dialog whose positive button
		// opens the location source settings.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		RoadSideTabActivity tabs = Robolectric.buildActivity(RoadSideTabActivity.class).setup().get();
		RoadSideLocationActivity where = Robolectric.buildActivity(RoadSideLocationActivity.class, tab(tabs, "RoadSideLocation")).setup().get();
		AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("手機定位設定", shadowOf(gps).getTitle().toString());
		gps.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(where).getNextStartedActivity().getAction());
		ViewGroup relocate = (ViewGroup) ((ViewGroup) ((ViewGroup) where.findViewById(R.id.locationLayout)).getChildAt(3)).getChildAt(0);
		// Without a fix, relocate only shows a waiting toast and starts nothing.
		relocate.getChildAt(1).performClick();
		assertEquals("手機目前網路連線緩慢\n自動擷取位置中..請稍等..", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(where).getNextStartedActivity());

		TestHost.fix(25.0330, 121.5654);
		// Once a fix arrives, relocate starts the picker.
		relocate.getChildAt(1).performClick();
		Intent pick = shadowOf(where).getNextStartedActivityForResult().intent;
		WhereAmIForRoadSideLocationActivity picker = Robolectric.buildActivity(WhereAmIForRoadSideLocationActivity.class, pick).setup().get();
		GoogleMap map = map(picker);
		map.clickMap(new LatLng(25.034, 121.568));
		idle();
		Dialog menu = ((DialogFragment) picker.getSupportFragmentManager().findFragmentByTag("MARKER_OPTION_MENU")).getDialog();
		// Removing the only marker empties the map; leaving through actionBtn_01 finishes the
		// picker, and the reference address stays at the fix.
		menu.findViewById(R.id.remove).performClick();
		idle();
		assertEquals(0, map.getMarkers().size());
		picker.findViewById(R.id.actionBtn_01).performClick();
		assertTrue(picker.isFinishing());
		shadowOf(where).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("台北市中正區(25.033,121.5654)", text(where.getWindow().getDecorView(), R.id.referenceAddress));
	}

	@Test
	public void alertsComeBackAfterBeingSwitchedOffAndFollowEachSwitch() throws Exception {
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		alerts("Y", "N");
		CytaRelService alerts = Robolectric.buildService(CytaRelService.class, new Intent(RuntimeEnvironment.getApplication(), CytaRelService.class)).create().get();
		alerts("N", "N");
		// The service reads the switches again on each start: with both off it returns
		// START_NOT_STICKY, and with voice on it returns START_STICKY.
		assertEquals(Service.START_NOT_STICKY, alerts.onStartCommand(new Intent(alerts, CytaRelService.class), 0, 1));
		alerts("N", "Y");
		assertEquals(Service.START_STICKY, alerts.onStartCommand(new Intent(alerts, CytaRelService.class), 0, 2));

		TestHost.fix(25.0418, 121.5436);
		runStarted(GeofenceTransitionsIntentService.class);
		until(() -> players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED));
		// With voice alone switched on, the alert at this spot plays the second clip and posts no
		// notification.
		assertEquals(R.raw.danger_voice_02, players.stream().filter(p -> p.getState() == ShadowMediaPlayer.State.STARTED).findFirst().get().getSourceResId());
		NotificationManager notices = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(notices).getAllNotifications().isEmpty());
		// swiped from recents while it keeps running: its next start registers the fences again
		alerts.onTaskRemoved(null);
		alerts.onStartCommand(new Intent(alerts, CytaRelService.class), 0, 3);
		TestHost.fix(25.0418, 121.5436);
		runStarted(GeofenceTransitionsIntentService.class);
		// Both switches go off again before the last start, so the test ends with the alerts
		// disabled.
		alerts("N", "N");
		alerts.onStartCommand(new Intent(alerts, CytaRelService.class), 0, 4);
	}
}
