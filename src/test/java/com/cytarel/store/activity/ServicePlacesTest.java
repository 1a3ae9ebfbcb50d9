package com.cytarel.store.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneNumberUtils;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cytarel.center.activity.CitiesActivity;
import com.cytarel.center.activity.ShowInfoActivity;
import com.cytarel.common.widget.SegmentItem;
import com.cytarel.common.widget.SegmentedControl;
import com.cytarel.main.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.e;
import com.widget.wheel.insb2c.WheelView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Service places: the map of stores (StoreLocActivity), the store list, the place detail and the service-centre list. */
@RunWith(RobolectricTestRunner.class)
public class ServicePlacesTest {

	@Before
	public void setUp() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The map as FunctionList opens it ("服務據點", class index 2). */
	private static StoreLocActivity storeMap() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreLocActivity.class).putExtra("DEF_SELECTED", "2");
		return Robolectric.buildActivity(StoreLocActivity.class, intent).setup().get();
	}

	private static GoogleMap map(FragmentActivity a) {
		final GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.myGMap)).getMapAsync(m -> map[0] = m);
		idle();
		return map[0];
	}

	/** A GPS fix reported by the location manager. */
	static void fix(double lat, double lng) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		loc.setAccuracy(30);
		loc.setTime(System.currentTimeMillis());
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
		idle();
	}

	private static List<String> storeMarkers(GoogleMap map) {
		List<String> titles = new ArrayList<String>();
		for (Marker m : map.getMarkers())
			if (((e) m).c() != null)
				titles.add(((e) m).c());
		titles.sort(null);
		return titles;
	}

	private static Marker marker(GoogleMap map, String title) {
		for (Marker m : map.getMarkers())
			if (title.equals(((e) m).c()))
				return m;
		throw new AssertionError("no marker " + title);
	}

	private static SegmentedControl segments(Activity a) {
		return (SegmentedControl) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.select_panel_layout)).getChildAt(0)).getChildAt(0);
	}

	private static void touch(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		idle();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static List<String> rows(Activity a, int id) {
		ListView list = (ListView) a.findViewById(R.id.radius_list);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			texts.add(text(list.getAdapter().getView(i, null, list), id));
		return texts;
	}

	private static Intent next(Activity a, Class<?> type) {
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The store list the map's magnifier opens, after a fix near 信義區. */
	private static StoreCitiesActivity storeList() {
		StoreLocActivity map = storeMap();
		fix(25.03125, 121.5625);
		map.findViewById(R.id.actionBtn_02).performClick();
		idle();
		return Robolectric.buildActivity(StoreCitiesActivity.class, next(map, StoreCitiesActivity.class)).setup().get();
	}

	@Test
	public void storeMapShowsTheChosenClassAroundTheUser() {
		StoreLocActivity places = storeMap();
		GoogleMap map = map(places);
		fix(25.03125, 121.5625);
		assertEquals("服務據點", text(places.getWindow().getDecorView(), R.id.titleTV));
		SegmentedControl classes = segments(places);
		assertEquals(3, classes.getButtonCount());
		assertTrue(classes.getButton(1).getText().toString().contains("特約修車廠"));
		assertEquals(Color.BLUE, classes.getButton(2).getCurrentTextColor());
		assertEquals(new LatLng(25.03125, 121.5625), map.getMarkers().get(0).b());
		assertEquals("25031250", places.getSharedBundle().getString("LOCAL_LAT"));
		assertEquals(Arrays.asList("台北市信義區忠孝東路五段10號1樓", "台北市大安區敦化南路二段50號"), storeMarkers(map));

		touch(classes.getButton(1));
		assertEquals(Arrays.asList("台北市信義區松仁路100號", "台北市大安區復興南路一段200號"), storeMarkers(map));
		map.clickMarker(marker(map, "台北市信義區松仁路100號"));
		AlertDialog stores = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("台北市信義區松仁路100號", shadowOf(stores).getTitle().toString());
		assertEquals("安心汽車信義廠     ", shadowOf(stores).getItems()[0].toString());
		shadowOf(stores).clickOnItem(0);
		Intent detail = next(places, ShowInfoActivity.class);
		assertEquals("安心汽車信義廠", detail.getStringExtra("CENTER_NAME"));
		assertEquals("25031250", detail.getBundleExtra("PARAMS").getString("LOCAL_LAT"));
	}

	@Test
	public void storeListByRegionWheelsAndSearch() {
		StoreCitiesActivity list = storeList();
		assertEquals(Arrays.asList("信義服務中心", "大安服務處"), rows(list, R.id.text02));
		assertEquals("1.2公里", rows(list, R.id.text04).get(0));
		((WheelView) list.findViewById(R.id.dist)).setCurrentItem(1);
		assertEquals(Arrays.asList("大安服務處"), rows(list, R.id.text02));
		((WheelView) list.findViewById(R.id.county)).setCurrentItem(1);
		assertEquals(Arrays.asList("台中服務中心"), rows(list, R.id.text02));

		((EditText) list.findViewById(R.id.search_bar_text)).setText("廠");
		list.findViewById(R.id.search_bar_btn).performClick();
		assertEquals(Arrays.asList("信義廠", "西屯廠"), rows(list, R.id.text02));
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
		ShowInfoActivity info = Robolectric.buildActivity(ShowInfoActivity.class, next(list, ShowInfoActivity.class)).setup().get();
		assertEquals("店名：安心汽車信義廠", text(info.getWindow().getDecorView(), R.id.centerName));
		assertEquals("地址：台北市信義區松仁路100號", text(info.getWindow().getDecorView(), R.id.centerAddress));
		assertEquals("電話：02-2720-0001", text(info.getWindow().getDecorView(), R.id.centerPhone));
		assertEquals("工資九折", text(info.getWindow().getDecorView(), R.id.moreInfoDiscount));
		assertTrue(info.findViewById(R.id.moreinfoInclude).isShown());
		info.findViewById(R.id.moreBtn).performClick();
		assertTrue(info.findViewById(R.id.mapInclude).isShown());
		List<Marker> markers = map(info).getMarkers();
		assertEquals(1, markers.size());
		assertEquals(new LatLng(25.034, 121.568), markers.get(0).b());

		info.findViewById(R.id.telphone).performClick();
		Intent call = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The phone line's text (with its label) is handed on; the dialer keeps the dialable part.
		assertEquals("0227200001", PhoneNumberUtils.stripSeparators(call.getData().getSchemeSpecificPart()));
		info.findViewById(R.id.routeBtn).performClick();
		assertEquals("http://maps.google.com/maps?f=d&saddr=25.03125,121.5625&daddr=25.034,121.568&hl=tw",
				shadowOf(info).getNextStartedActivity().getDataString());
	}

	@Test
	public void serviceCentresNearTheUserAndByCounty() {
		StoreLocActivity map = storeMap();
		fix(25.03125, 121.5625);
		map.findViewById(R.id.actionBtn_02).performClick();
		idle();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CitiesActivity.class)
				.putExtra("PARAMS", next(map, StoreCitiesActivity.class).getBundleExtra("PARAMS"));
		CitiesActivity centres = Robolectric.buildActivity(CitiesActivity.class, intent).setup().get();
		assertEquals("範例產險信義服務中心", rows(centres, R.id.text01).get(0));
		((WheelView) centres.findViewById(R.id.county)).setCurrentItem(1);
		assertEquals(Arrays.asList("範例產險台中服務中心"), rows(centres, R.id.text01));
		assertEquals("台中市西屯區台灣大道三段500號", rows(centres, R.id.text02).get(0));
		shadowOf((ListView) centres.findViewById(R.id.radius_list)).performItemClick(0);
		Intent detail = next(centres, ShowInfoActivity.class);
		assertEquals("04-2251-0003", detail.getStringExtra("PHONE"));
		assertEquals("25031250", detail.getBundleExtra("PARAMS").getString("LOCAL_LAT"));
	}

	@Test
	public void mapFallsBackToItsOwnPositionWithoutAFix() {
		StoreLocActivity places = storeMap();
		GoogleMap map = map(places);
		assertEquals("25037411", places.getSharedBundle().getString("LOCAL_LAT"));
		assertEquals("121553521", places.getSharedBundle().getString("LOCAL_LNG"));
		assertEquals(Arrays.asList("台北市信義區忠孝東路五段10號1樓", "台北市大安區敦化南路二段50號"), storeMarkers(map));
		touch(segments(places).getButton(0));
		assertEquals(4, storeMarkers(map).size());
		places.findViewById(R.id.actionBtn_02).performClick();
		idle();
		StoreCitiesActivity list = Robolectric.buildActivity(StoreCitiesActivity.class, next(places, StoreCitiesActivity.class)).setup().get();
		assertEquals(Arrays.asList("範例產險", "範例產險", "安心汽車"), rows(list, R.id.text01));
	}

	@Test
	public void refusedPermissionsAndTapsThatOpenNothing() {
		StoreLocActivity places = storeMap();
		GoogleMap map = map(places);
		fix(25.03125, 121.5625);
		map.clickMarker(map.getMarkers().get(0));
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.CALL_PHONE);
		places = storeMap();
		String[] asked = shadowOf(places).getLastRequestedPermission().requestedPermissions;
		places.onRequestPermissionsResult(0, asked, new int[] { -1, -1 });
		assertEquals("因您拒絕授予本功能必需取得之權限，故無法使用本功能。", ShadowToast.getTextOfLatestToast());
		assertTrue(places.isFinishing());

		Intent plain = new Intent(RuntimeEnvironment.getApplication(), ShowInfoActivity.class).putExtra("CENTER_NAME", "安心汽車大安廠")
				.putExtra("FULL_ADDRESS", "台北市大安區復興南路一段200號").putExtra("PHONE", "02-2720-0003").putExtra("DISCOUNT", "")
				.putExtra("LATITUDE", "25033000.0").putExtra("LONGITUDE", "121543000.0").putExtra("PARAMS", places.getSharedBundle());
		ShowInfoActivity info = Robolectric.buildActivity(ShowInfoActivity.class, plain).setup().get();
		assertEquals("特約修車廠明細", text(info.getWindow().getDecorView(), R.id.titleTV));
		assertTrue(!info.findViewById(R.id.moreBtn).isShown());
		assertTrue(info.findViewById(R.id.mapInclude).isShown());
		info.findViewById(R.id.telphone).performClick();
		info.onRequestPermissionsResult(0, new String[] { Manifest.permission.CALL_PHONE }, new int[] { -1 });
		assertEquals("因您拒絕授予撥號之權限，故無法撥打。", ShadowToast.getTextOfLatestToast());
		for (Intent started; (started = shadowOf(info).getNextStartedActivity()) != null;)
			assertTrue(!Intent.ACTION_CALL.equals(started.getAction()));
	}
}
