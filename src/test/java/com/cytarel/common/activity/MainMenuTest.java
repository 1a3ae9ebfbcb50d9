/*
 * Exercises the main menu at launch: its two grid pages and their targets, the permission request,
 * push registration, the tutorial mask, the intersection-alert opt-in, the daily badge alarm, the
 * database refresh, the version and campaign check, and the unread-message hint. Every test shares
 * the app's preferences and a BackendServer. Before each test the database timestamp is set to the
 * largest long; after each test the campaign reply is set back to version 1.0 and campaign 0.
 * launch() grants the permissions, builds the menu and runs the main looper for 1.5 s of real
 * time, because the menu's network work runs on other threads whose results come back through the
 * looper. The helpers then read the outcome from the shadows and from the server's request log.
 */
package com.cytarel.common.activity;

import com.cytarel.TestHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytarel.BasicSetting.BasicSettingActivity;
import com.cytarel.Report_Step.Report_StepIntroActivity;
import com.cytarel.SafeGuide.activity.SafeGuideActivity;
import com.cytarel.compensation.apply.CompensationApplyActivity;
import com.cytarel.contacts.activity.urgentContactsActivity;
import com.cytarel.customer.activity.RoadSideTabActivity;
import com.cytarel.gcmMessage.MessageHome;
import com.cytarel.history.activity.HistoryActivity;
import com.cytarel.login.LoginActivity;
import com.cytarel.main.R;
import com.cytarel.service.CytaRelService;
import com.cytarel.service.NotificationService;
import com.cytarel.store.activity.StoreLocActivity;
import com.cytarel.utils.ServiceUrls;
import com.google.android.gms.iid.InstanceID;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;
import tw.renrelin.gcmmodule.gcm.GcmTool;
import tw.renrelin.gcmmodule.gcm.RegistrationService;

/** The main menu (FunctionList) and what it does at launch, with the back-end stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	/**
	 * These are the four permissions launch() grants before the menu is built; the refusal test
	 * instead answers the menu's own request.
	 */
	private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("cathayins_b2c_Preference", Context.MODE_PRIVATE);
	/**
	 * The tests below read and change this server's campaign reply, devices, read marks and
	 * request log.
	 */
	private final BackendServer server = BackendServer.start();

	@Before
	public void freshPermissionQueue() {
		TestHost.freshProcess();
		// The device's database is current, so no download thread outlives the test; the update test starts without it.
		prefs.edit().putLong("sqliteLastModifyDate", Long.MAX_VALUE).commit();
	}

	@After
	public void seedCampaign() throws Exception {
		// Restores the campaign reply that the other tests expect, so a later test does not
		// inherit a newer version or campaign 1.
		server.campaign().put("VersionCode", "1.0").put("campaign", "0");
	}

	/** Starts the menu as HomeActivity and HomeSafeTwo do, the user having granted the four permissions, and lets it settle. */
	private FunctionList launch() {
		shadowOf(app).grantPermissions(PERMISSIONS);
		FunctionList menu = Robolectric.buildActivity(FunctionList.class).setup().get();
		// This waits in real time, not looper time: the menu's background threads need wall-clock
		// time to answer, and run() keeps draining the looper while they do.
		run(1500);
		return menu;
	}

	/**
	 * Polls up to 200 times at 50 ms or more each, so at least about 10 s in all. It returns
	 * quietly on timeout, leaving the caller's own assertion to report the failure.
	 */
	private static void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
			run(50);
	}

	/**
	 * Alternates idling the main looper with 20 ms sleeps until the deadline, then idles once more
	 * so anything posted during the last sleep also runs. For 100 ms that is about five rounds.
	 */
	private static void run(int millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Sends a real down and up touch 10 ms apart, so views that act on touch events see a press.
	 * The last grid cell and the report helper are driven this way.
	 */
	private static void tap(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private Intent next() {
		return shadowOf(app).getNextStartedActivity();
	}

	private String nextService() {
		Intent i = shadowOf(app).getNextStartedService();
		// Returns the class name of the next queued service, or null once the queue is empty, so a
		// loop can drain all of them.
		return i == null ? null : i.getComponent().getClassName();
	}

	/**
	 * Label of the most recent analytics hit, read from its &el parameter. It fails with an index
	 * error if nothing was sent.
	 */
	private static String lastLabel() {
		List<Map<String, String>> hits = com.google.analytics.tracking.android.EasyTracker.getInstance(RuntimeEnvironment.getApplication()).getSentHits();
		return hits.get(hits.size() - 1).get("&el");
	}

	private static List<String> alertTitles() {
		List<String> titles = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing())
				titles.add(String.valueOf(shadowOf((AlertDialog) d).getTitle()));
		return titles;
	}

	/**
	 * Only dialogs still showing count, so a dismissed dialog with the same title is passed over.
	 * Returns null when none matches.
	 */
	private static AlertDialog alert(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
				return (AlertDialog) d;
		return null;
	}

	/**
	 * Counts exact path matches in the server's log. Tests take a count before and after an action
	 * to see how many fetches it made.
	 */
	private int requests(String path) {
		int n = 0;
		for (String p : server.requests)
			if (p.equals(path))
				n++;
		return n;
	}

	/**
	 * Gives the resource id the drawable was created from, so icons and page dots are compared by
	 * id rather than by pixels.
	 */
	private static int resId(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	/** Presses a dialog button; the dialog hands the press to its listener through the main looper. */
	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Without this idle the listener has not run yet, and the assertions that follow would see
		// the old state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Job 1: both grid pages, each item's target, the helper button, the title button and back.
	@Test
	public void menuItemsOpenWhatTheyName() {
		FunctionList menu = launch();
		// Back opens the leave dialog, and its negative button keeps the menu.
		menu.onBackPressed();
		AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("離開 範例保險 APP", shadowOf(leave).getTitle().toString());
		press(leave, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(menu.isFinishing());

		menu.findViewById(R.id.actionBtn_02).performClick();
		assertEquals(MessageHome.class.getName(), next().getComponent().getClassName());

		// The pager holds two grid pages of six cells each. Page 1's cells are collected, then the
		// pager moves to page 2 and its cells are added, giving twelve in menu order.
		ScrollLayout pages = (ScrollLayout) menu.findViewById(R.id.ScrollLayoutTest);
		GridView page1 = (GridView) pages.getChildAt(0), page2 = (GridView) pages.getChildAt(1);
		// titles and icons are parallel arrays indexed 0 to 11, in the same order as the collected
		// cells.
		String[] titles = {"道路救援", "事故查詢", "服務據點", "保單查詢", "理賠申請", "線上繳費", "資料設定", "緊急通訊錄", "理賠查詢", "駕駛安全學", "網路投保", "範例優惠"};
		int[] icons = {R.drawable.top02btn_a, R.drawable.top03btn_a, R.drawable.top06btn_a, R.drawable.l1_2_btn_01_normal, R.drawable.l1_2_btn_03_normal,
				R.drawable.pay, R.drawable.l1_2_btn_04_normal, R.drawable.top04btn_a, R.drawable.l1_2_btn_02_normal, R.drawable.top09btn_a,
				R.drawable.top08btn_a, R.drawable.top07btn_a};
		assertEquals(6, page1.getChildCount());
		List<ViewGroup> cells = new ArrayList<>();
		for (int i = 0; i < 6; i++)
			cells.add((ViewGroup) page1.getChildAt(i));
		// After moving to the second screen, the page dots swap their backgrounds and only the
		// left arrow stays visible.
		pages.smoothScrollToScreen(1);
		run(100);
		assertEquals(R.drawable.circle_shape_selected, resId(menu.findViewById(R.id.ivPage2).getBackground()));
		assertEquals(R.drawable.circle_shape, resId(menu.findViewById(R.id.ivPage1).getBackground()));
		assertTrue(menu.findViewById(R.id.tv_page_left).isShown());
		assertFalse(menu.findViewById(R.id.tv_page_right).isShown());
		assertEquals(6, page2.getChildCount());
		for (int i = 0; i < 6; i++)
			cells.add((ViewGroup) page2.getChildAt(i));
		for (int i = 0; i < 12; i++) {
			assertEquals(titles[i], ((TextView) cells.get(i).getChildAt(1)).getText().toString());
			// The title is passed as the assertion message, so a wrong icon names its cell.
			assertEquals(titles[i], icons[i], resId(((ImageView) cells.get(i).getChildAt(0)).getDrawable()));
		}

		// Each target is one of three kinds. A Class means the cell opens that activity. An
		// Integer means the cell asks for login and then opens LoginActivity with that type. A
		// String means an ACTION_VIEW intent for that URI. For example, cell 3 carries 1, so the
		// test confirms the login prompt and expects type 1.
		Object[] targets = {RoadSideTabActivity.class, HistoryActivity.class, StoreLocActivity.class, 1, CompensationApplyActivity.class,
				"https://www.insurer.example/payment/", BasicSettingActivity.class, urgentContactsActivity.class, 3, SafeGuideActivity.class,
				"https://www.insurer.example/bobe/", "market://details?id=com.cathay.mymobione"};
		for (int i = 0; i < 12; i++) {
			// The last cell is driven by touch events like the report helper below, and the other
			// cells by a click.
			if (i == 11)
				tap(cells.get(i));
			else
				cells.get(i).performClick();
			if (targets[i] instanceof Integer) {
				// Login-only cells first raise a prompt, and its positive button must be pressed
				// before LoginActivity is started.
				AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
				assertEquals("此服務需登入會員，是否前往登入？", shadowOf(ask).getMessage().toString());
				press(ask, AlertDialog.BUTTON_POSITIVE);
			}
			Intent started = next();
			if (targets[i] instanceof Class) {
				assertEquals(titles[i], ((Class<?>) targets[i]).getName(), started.getComponent().getClassName());
			} else if (targets[i] instanceof Integer) {
				assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
				assertEquals(targets[i], started.getIntExtra("type", 0));
			} else {
				assertEquals(Intent.ACTION_VIEW, started.getAction());
				assertEquals(targets[i], started.getDataString());
			}
		}
		// The last cell sends the LinkMMOApp analytics label, and the report helper then sends
		// AccidentAsst.
		assertEquals("LinkMMOApp", lastLabel());
		tap(menu.findViewById(R.id.acr_report_helper));
		assertEquals(Report_StepIntroActivity.class.getName(), next().getComponent().getClassName());
		assertEquals("AccidentAsst", lastLabel());
		// The menu finishes once the report helper has opened its intro.
		assertTrue(menu.isFinishing());
	}

	// Job 2: with the four permissions granted, the push registration reaches the back end and is marked done.
	@Test
	public void grantedLaunchRegistersForPush() throws Exception {
		launch();
		// The registration service is the first service queued after a granted launch. The test
		// then creates it and starts it itself.
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals(RegistrationService.class.getName(), register.getComponent().getClassName());
		Robolectric.buildService(RegistrationService.class, register).create().startCommand(0, 1);
		// register_token becomes Y once registration completes, and waitFor gives it up to about
		// 10 s.
		waitFor(() -> "Y".equals(prefs.getString("register_token", "")));
		assertEquals("Y", prefs.getString("register_token", ""));
		// The server keys devices by the user id that GcmTool reports, and must hold the same
		// token InstanceID gives for the app number and the GCM scope.
		Map<String, String> device = server.devices.get(GcmTool.getInstance().getUserId(app));
		assertEquals(InstanceID.getInstance(app).getToken(ServiceUrls.getAppNumber(), "GCM", null), device.get("token"));
		assertEquals("android", device.get("osType"));
		// Registration also saves the notification icon into the files directory.
		assertTrue(new File(app.getFilesDir(), "notifi_icon.png").exists());
	}

	// Job 2 rules: a refusal explains and closes; a rooted device is warned once; a registered device does not register again.
	@Test
	public void permissionRefusalRootWarningAndRegisteredDevice() {
		// Nothing is granted, so the menu asks for the permissions itself.
		FunctionList menu = Robolectric.buildActivity(FunctionList.class).setup().get();
		org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(menu).getLastRequestedPermission();
		// The request uses code 0 and asks for four permissions. The results array answers them by
		// index and denies the third.
		assertEquals(0, asked.requestCode);
		assertEquals(4, asked.requestedPermissions.length);
		int[] results = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED};
		// One denial is enough: the menu shows its explanation toast, finishes, and queues no
		// service.
		menu.onRequestPermissionsResult(0, asked.requestedPermissions, results);
		assertEquals("因您拒絕授予必需取得之權限，故無法使用行車御守APP。", ShadowToast.getTextOfLatestToast());
		assertTrue(menu.isFinishing());
		assertNull(nextService());

		// test-keys in the build tags makes the device count as rooted. register_token Y marks it
		// registered, so the next launch queues no service.
		ShadowBuild.setTags("test-keys");
		prefs.edit().putString("register_token", "Y").commit();
		launch();
		assertNull(nextService());
		// maskShow stays empty while the root warning is open. Its positive button stores the root
		// flag and sets maskShow to Y.
		AlertDialog root = alert("安全性提醒");
		assertNotNull(root);
		assertEquals("", prefs.getString("maskShow", ""));
		press(root, AlertDialog.BUTTON_POSITIVE);
		assertTrue(prefs.getBoolean("cathayins_DA_root", false));
		assertEquals("Y", prefs.getString("maskShow", ""));
		// Clearing the record of shown dialogs means the next launch is judged only by what it
		// shows, and the stored flag keeps the warning away.
		ShadowDialog.reset();
		launch();
		assertNull(alert("安全性提醒"));
	}

	// Job 3: the tutorial mask on the first launch only, and the launch event to analytics.
	@Test
	public void firstLaunchShowsTutorialOnce() {
		launch();
		// The mask is the shown dialog that contains btnknow. findFirst().get() throws if no
		// dialog has it.
		Dialog mask = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.btnknow) != null).findFirst().get();
		assertTrue(mask.isShowing());
		// The first launch labels its analytics hit App_NewUser, and btnknow closes the mask.
		assertEquals("App_NewUser", lastLabel());
		mask.findViewById(R.id.btnknow).performClick();
		assertFalse(mask.isShowing());

		ShadowDialog.reset();
		// A second launch sends App_Launch and shows no mask, so the first launch must have stored
		// that the tutorial was seen.
		launch();
		assertEquals("App_Launch", lastLabel());
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.btnknow) != null));
	}

	// Job 4: "yes" stores both flags, checks the database, starts CytaRelService and, with location off, offers the settings.
	@Test
	public void intersectionOptInYes() {
		// Location is off, so after the opt-in the menu goes on to offer the location settings.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		launch();
		AlertDialog ask = alert("危險路口提醒");
		// Yes stores Y in both dangerBroadcast and dangerNotification.
		press(ask, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Y", prefs.getString("dangerBroadcast", ""));
		assertEquals("Y", prefs.getString("dangerNotification", ""));
		List<String> services = new ArrayList<>();
		// Drains the whole service queue and checks that CytaRelService is among the services,
		// whatever its position.
		for (String s; (s = nextService()) != null;)
			services.add(s);
		assertTrue(services.toString(), services.contains(CytaRelService.class.getName()));
		// The request for the version file shows the database check ran. The location prompt is
		// read after it.
		waitFor(() -> requests("/mobile/sqlite/version.txt") > 0);
		AlertDialog location = alert("是否開啟-台北市十大危險路口貼心提醒功能？");
		press(location, AlertDialog.BUTTON_POSITIVE);
		// The positive button opens the location source settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next().getAction());
	}

	// Job 4 rules: "no" stores "N"; with "Y" stored and location off, the reminder appears and "no" turns the alerts off.
	@Test
	public void intersectionOptInNoAndReminder() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Location and GPS are on, so the no answer is seen without the settings prompt.
		shadowOf(lm).setLocationEnabled(true);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		launch();
		press(alert("危險路口提醒"), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("N", prefs.getString("dangerBroadcast", ""));
		assertEquals("N", prefs.getString("dangerNotification", ""));
		assertNull(alert("是否開啟-台北市十大危險路口貼心提醒功能？"));

		// With Y stored the opt-in question is not asked again, and with location on there is no
		// reminder either.
		prefs.edit().putString("dangerBroadcast", "Y").putString("dangerNotification", "Y").commit();
		launch();
		assertNull(alert("貼心提醒"));
		// Turning location off brings the reminder. Its negative button sets both flags to N and
		// shows a toast saying the feature needs location.
		shadowOf(lm).setLocationEnabled(false);
		launch();
		assertNull(alert("危險路口提醒"));
		press(alert("貼心提醒"), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("N", prefs.getString("dangerBroadcast", ""));
		assertEquals("N", prefs.getString("dangerNotification", ""));
		assertEquals("未開啟定位服務，無法使用十大危險路口通知!!", ShadowToast.getTextOfLatestToast());
	}

	/** The count of the last badge broadcast the app sent to the launcher. */
	private int badge() {
		// Walks all broadcasts in send order and keeps the count from the last BADGE_COUNT_UPDATE.
		// -1 means no such broadcast was sent.
		int count = -1;
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction()))
				count = sent.getIntExtra("badge_count", -1);
		return count;
	}

	// Job 5: the menu resets the badge; the daily alarm runs NotificationService, which badges policies ending in 15 days.
	@Test
	public void dailyAlarmBadgesPoliciesEndingIn15Days() {
		// A stale count of 3, which the menu must reset to 0 on launch.
		prefs.edit().putString("LocalNotificationCount", "3").commit();
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		Calendar in15 = Calendar.getInstance(), in20 = Calendar.getInstance();
		in15.add(Calendar.DATE, 15);
		in20.add(Calendar.DATE, 20);
		// Each saved policy key ends with a date: one 15 days ahead, one 20 days ahead. Only the
		// 15-day one counts, so the service raises the badge to 1.
		app.getSharedPreferences("cathayins_save_ins_Preference", Context.MODE_PRIVATE).edit()
				.putString("1234CA000001_ABC-1234_" + day.format(in15.getTime()), "{}")
				.putString("1234CB000002_ABC-1234_" + day.format(in20.getTime()), "{}").commit();
		launch();
		assertEquals(0, badge());
		assertEquals("0", prefs.getString("LocalNotificationCount", ""));

		// The menu schedules a daily RTC_WAKEUP alarm whose first trigger is within a minute of
		// now.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		assertTrue("first alarm at " + alarm.triggerAtTime, Math.abs(alarm.triggerAtTime - new java.util.Date().getTime()) < 60_000);
		// The alarm's PendingIntent holds a NotificationService intent, which the test then runs
		// itself.
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(NotificationService.class.getName(), fired.getComponent().getClassName());
		Robolectric.buildService(NotificationService.class, fired).create().startCommand(0, 1);
		assertEquals(1, badge());
		assertEquals("1", prefs.getString("LocalNotificationCount", ""));
		// The service also records today's date as the last update time.
		assertEquals(day.format(new java.util.Date()), prefs.getString("LocalNotificationUpdateTime", ""));
	}

	// Job 6: a newer database on the back end is downloaded with the progress dialog and replaces the local one; an unchanged one is not fetched again.
	@Test
	public void databaseUpdateDownloadsNewerFileOnce() {
		// Setting both alert flags to N and maskShow to Y keeps the opt-in and tutorial dialogs
		// away. Removing sqliteLastModifyDate lets the database check download.
		prefs.edit().putString("dangerBroadcast", "N").putString("dangerNotification", "N").putString("maskShow", "Y").remove("sqliteLastModifyDate").commit();
		// Earlier tests may have fetched the file, so counts are taken relative to this value.
		int before = requests("/mobile/sqlite/MOBILE_DB.sqlite");
		launch();
		waitFor(() -> "服務據點更新成功!!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("服務據點更新成功!!", ShadowToast.getTextOfLatestToast());
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
		assertEquals("資料更新", shadowOf(progress).getTitle().toString());
		// The extra 200 ms gives the progress dialog time to close after the toast.
		run(200);
		assertFalse(progress.isShowing());
		// the worker that downloaded it ends after its toast
		assertTrue(TestHost.await(() -> !TestHost.running(FunctionList.class)));
		long stored = prefs.getLong("sqliteLastModifyDate", 0);
		// The stored modify time must be within a minute of now.
		assertTrue(Math.abs(stored - new java.util.Date().getTime()) < 60_000);
		// The served file is the one in assets. Both the copy in the files directory and the
		// installed database must have its length.
		File served = new File("src/main/assets/MOBILE_DB.sqlite");
		assertEquals(served.length(), new File(app.getFilesDir(), "MOBILE_DB.sqlite").length());
		assertEquals(served.length(), app.getDatabasePath("MOBILE_DB").length());
		// An update makes two requests for the file. The second launch below adds just one, keeps
		// the stored time and shows no progress dialog.
		assertEquals(before + 2, requests("/mobile/sqlite/MOBILE_DB.sqlite"));

		ShadowDialog.reset();
		launch();
		waitFor(() -> requests("/mobile/sqlite/MOBILE_DB.sqlite") > before + 2);
		// The 500 ms leaves time for any further request to be logged before the count is taken.
		run(500);
		assertEquals(before + 3, requests("/mobile/sqlite/MOBILE_DB.sqlite"));
		assertEquals(stored, prefs.getLong("sqliteLastModifyDate", 0));
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
	}

	// Job 7: a newer VersionCode forces the update through the store; campaign "1" shows the banner.
	@Test
	public void campaignForcesUpdateAndShowsBanner() throws Exception {
		// VersionCode 2.0 forces an update. Campaign 1 makes the banner WebView visible and load
		// the campaign page.
		server.campaign().put("VersionCode", "2.0").put("campaign", "1");
		FunctionList menu = launch();
		waitFor(() -> alert("版本更新") != null);
		AlertDialog update = alert("版本更新");
		assertEquals("有新版本，請立即更新", shadowOf(update).getMessage().toString());
		// The update dialog cannot be dismissed without choosing.
		assertFalse(shadowOf(update).isCancelable());
		WebView banner = (WebView) menu.findViewById(R.id.advView);
		assertTrue(banner.isShown());
		assertEquals("https://www.insurer.example/bbs/appupload/campaign.jsp?DEVICE=ANDROID", shadowOf(banner).getLastLoadedUrl());
		// The positive button opens the store search for the package and finishes the menu.
		press(update, AlertDialog.BUTTON_POSITIVE);
		Intent store = next();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://search?q=com.cytarel.main", store.getDataString());
		assertTrue(menu.isFinishing());
	}

	// Job 7 rules: the same version asks nothing and hides the banner; a newer third part is newer, compared as a number.
	@Test
	public void campaignVersionRule() throws Exception {
		FunctionList menu = launch();
		// Waits for the campaign request, then 300 ms more, so its reply has been applied before
		// the test asserts that nothing appeared.
		waitFor(() -> requests("/Proxy/campaignProxy.jsp") > 0);
		run(300);
		assertNull(alert("版本更新"));
		assertFalse(menu.findViewById(R.id.advView).isShown());

		// 1.0.1 is newer than 1.0, so the extra part alone is enough.
		server.campaign().put("VersionCode", "1.0.1");
		launch();
		waitFor(() -> alert("版本更新") != null);
		assertNotNull(alert("版本更新"));

		ShadowDialog.reset();
		// App version 2.3.9 against 2.3.10: as numbers 10 is greater than 9, so the update is
		// offered. Compared as text, 2.3.10 would sort before 2.3.9.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.3.9";
		server.campaign().put("VersionCode", "2.3.10");
		launch();
		waitFor(() -> alert("版本更新") != null);
		assertNotNull(alert("版本更新"));
	}

	// Job 8: unread messages on the back end show the hint on the title button; all read hides it.
	@Test
	public void unreadMessagesShowHint() {
		String user = GcmTool.getInstance().getUserId(app);
		// Removes every read mark for this user, so the server reports unread messages and the
		// hint shows.
		server.reads.keySet().removeIf(k -> k.startsWith(user + "/"));
		FunctionList menu = launch();
		waitFor(() -> menu.findViewById(R.id.messageHint).isShown());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.messageHint).getVisibility());

		// Marking M001 and M002 as read leaves nothing unread, and the next menu makes the hint
		// INVISIBLE.
		server.reads.put(user + "/M001", "1");
		server.reads.put(user + "/M002", "1");
		FunctionList again = launch();
		waitFor(() -> again.findViewById(R.id.messageHint).getVisibility() == View.INVISIBLE);
		assertEquals(View.INVISIBLE, again.findViewById(R.id.messageHint).getVisibility());
		// Removes this user's read marks from the shared server again.
		server.reads.keySet().removeIf(k -> k.startsWith(user + "/"));
	}
}
