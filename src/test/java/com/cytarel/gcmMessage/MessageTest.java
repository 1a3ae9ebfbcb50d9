/*
 * Drives the member hub, message centre, message detail, tag settings, push registration and push
 * receipt against a local BackendServer under Robolectric. Each test first sets up the main menu
 * (FunctionList), because that is where push settings are stored and RegistrationService is
 * started. Robolectric only records the activities and services the app starts, so the tests pull
 * those intents from the shadow queues and build the components themselves. Server answers arrive
 * off the main thread, so checks wait through await. The tests read the server's maps (tokens,
 * reads, devices, subscriptions, requests) to see what the app sent.
 */
package com.cytarel.gcmMessage;

import com.cytarel.TestHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cytarel.common.activity.FunctionList;
import com.cytarel.login.LoginActivity;
import com.cytarel.main.R;
import com.google.android.gms.iid.InstanceID;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;
import tw.renrelin.gcmmodule.gcm.GcmTool;
import tw.renrelin.gcmmodule.gcm.MyGcmListenerService;
import tw.renrelin.gcmmodule.gcm.MyInstanceIDListenerService;
import tw.renrelin.gcmmodule.gcm.RegistrationService;
import tw.renrelin.gcmmodule.gson.model.MessageInfo;
import tw.renrelin.gcmmodule.gson.model.TagInfo;
import tw.renrelin.gcmmodule.msg.MessageManager;
import tw.renrelin.gcmmodule.service.ForegroundService;

/** Member hub, message centre, message detail, tag subscriptions, push registration and push receipt. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

	/**
	 * GCM's downstream message action, used both for the ordered broadcast and for the intent
	 * given to the listener service.
	 */
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The app's own preference file; tests write and read the login token, the registration flag
	 * and the database date in it directly.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("cathayins_b2c_Preference", Context.MODE_PRIVATE);
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		// A new server per test, whose recorded maps start empty.
		server = BackendServer.start();
		// Phone state, storage and location permissions are granted up front so the screens do not
		// stop at permission requests.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		TestHost.freshProcess();
		// The device's database is current, so the menu starts no download thread that would outlive the test.
		prefs.edit().putLong("sqliteLastModifyDate", Long.MAX_VALUE).commit();
	}

	/** Runs the main looper until the app's background calls have answered. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Fails with a message when TestHost.await gives up before the condition holds.
		assertTrue("no answer in time", TestHost.await(done));
	}

	private static String next(Activity a) {
		// Pops the oldest started activity not yet read; with none queued this throws a
		// NullPointerException.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	private Intent startedService(Class<?> cls) {
		// Drains the started-service queue until an intent for the wanted class appears; intents
		// for other services are consumed and lost, and null means none was queued.
		for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService())
			if (i.getComponent().getClassName().equals(cls.getName()))
				return i;
		return null;
	}

	private String validToken(String member) {
		// nanoTime keeps each token distinct, and the expiry is 600000 ms (ten minutes) ahead, so
		// the server treats the token as valid.
		String token = "token-" + System.nanoTime();
		server.tokens.put(token, new Object[] {member, System.currentTimeMillis() + 600000L});
		return token;
	}

	private static String title(ListView list, int row) {
		ListAdapter adapter = list.getAdapter();
		// Builds a new row view for the position each time, so it reflects the adapter's current
		// data rather than a recycled view.
		return ((TextView) adapter.getView(row, null, list).findViewById(R.id.textview_title)).getText().toString();
	}

	/** The running tasks the system reports, top first, each by its package. */
	private void tasks(String... packages) {
		// Each task has the same component as base and top activity, and setTasks replaces the
		// whole list; with no arguments the system reports no tasks.
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
		for (String pkg : packages) {
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.baseActivity = task.topActivity = new ComponentName(pkg, pkg + ".Main");
			tasks.add(task);
		}
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(tasks);
	}

	/** Delivers a downstream message as the push host does: the GCM intent with the message's data. */
	private void push(String... data) {
		// The sender id matches the senderId the menu passes to registration; the extras come as
		// key and value pairs, so an odd count would overrun the array.
		Intent intent = new Intent(RECEIVE).putExtra("from", "000000000000");
		for (int i = 0; i < data.length; i += 2)
			intent.putExtra(data[i], data[i + 1]);
		// The listener service is created and given the intent directly, just as the push host
		// would start it.
		Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
	}

	/** The main menu as started, which every screen here is reached from: it stores the push settings and registers. */
	private FunctionList menu() {
		// setup() runs create, start and resume, so the menu's registration and settings work has
		// run when this returns.
		return Robolectric.buildActivity(FunctionList.class).setup().get();
	}

	@Test
	public void memberHubTogglesLoginCountsUnreadAndLinks() throws Exception {
		FunctionList menu = menu();
		// The menu's second action button starts MessageHome; that recorded intent is used to
		// build the hub.
		menu.findViewById(R.id.actionBtn_02).performClick();
		ActivityController<MessageHome> controller = Robolectric.buildActivity(MessageHome.class, shadowOf(menu).getNextStartedActivity()).setup();
		MessageHome hub = controller.get();
		TextView badge = hub.findViewById(R.id.iv_center_badge);
		await(() -> badge.getVisibility() == View.VISIBLE);
		// The unread count is padded with spaces and shown once the server has answered.
		assertEquals(" 2 ", badge.getText().toString());
		TextView login = hub.findViewById(R.id.tv_login);
		assertEquals("按此登入", login.getText().toString());
		login.performClick();
		Intent toLogin = shadowOf(hub).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		// The hub opens login with type 4; the personal tab without a token uses 5.
		assertEquals(4, toLogin.getIntExtra("type", 0));

		prefs.edit().putString("login_token", validToken("A123456789")).commit();
		// Pause and resume make the hub read the stored token again, so its button switches to log
		// out.
		controller.pause().resume();
		assertEquals("按此登出", login.getText().toString());
		login.performClick();
		assertEquals("您已登出", ShadowToast.getTextOfLatestToast());
		// Logging out removes the token from preferences, not just from the screen.
		assertFalse(prefs.contains("login_token"));
		assertEquals("按此登入", login.getText().toString());

		hub.findViewById(R.id.rl_msg_center).performClick();
		assertEquals(MessageMainPage.class.getName(), next(hub));
		hub.findViewById(R.id.rl_msg_channels).performClick();
		assertEquals(MessageSettings.class.getName(), next(hub));
	}

	@Test
	public void messageCentreShowsPublicAndPersonalTabsAndOpensRows() throws Exception {
		menu();
		// The personal tab needs both a user id in GcmTool and a valid login token.
		GcmTool.getInstance().setUserId(app, "A123456789");
		prefs.edit().putString("login_token", validToken("A123456789")).commit();
		MessageMainPage centre = Robolectric.buildActivity(MessageMainPage.class).setup().get();
		ListView list = centre.findViewById(R.id.lv_msg_content);
		// The public tab loads two messages; the adapter is null until the first answer arrives.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("颱風停班停課資訊", title(list, 0));
		// M002's read date comes back blank: it is unread, so its row shows the dot.
		assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.iv_notify).getVisibility());
		centre.findViewById(R.id.mscb_personal).performClick();
		await(() -> list.getAdapter().getCount() == 1);
		assertEquals("王大明您好", title(list, 0));
		// The click starts MessageDetail with the message id, its personal title and the personal
		// flag.
		list.performItemClick(null, 0, 0);
		Intent detail = shadowOf(centre).getNextStartedActivity();
		assertEquals(MessageDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("M003", detail.getStringExtra("id"));
		assertEquals("王大明您好", detail.getStringExtra("personal_title"));
		assertTrue(detail.getBooleanExtra("isPersonal", false));
		// A message without the personal flag is listed as public and shows its push title.
		MessageInfo unflagged = new MessageInfo();
		unflagged.pushTitle = "道路救援服務";
		// The adapter is fed directly so that a message without the personal flag shows its push
		// title.
		MessageAdapter adapter = new MessageAdapter(centre);
		adapter.setMessages(Collections.singletonList(unflagged));
		assertEquals("道路救援服務", ((TextView) adapter.getView(0, null, list).findViewById(R.id.textview_title)).getText().toString());

		// The older list screen, which nothing in the app starts, as the system would start it by its intent.
		MessageCenter all = Robolectric.buildActivity(MessageCenter.class, new Intent(app, MessageCenter.class)).setup().get();
		ListView rows = all.findViewById(R.id.list_view);
		// This screen lists all three messages, so its no-data view stays hidden.
		await(() -> rows.getAdapter().getCount() == 3);
		assertEquals(View.GONE, all.findViewById(R.id.tv_no_data).getVisibility());
		rows.performItemClick(null, 1, 0);
		assertEquals("M002", shadowOf(all).getNextStartedActivity().getStringExtra("id"));
		all.findViewById(R.id.actionBtn_02).performClick();
		assertEquals(MessageSettings.class.getName(), next(all));
	}

	@Test
	public void messageDetailShowsMessageMarksItReadAndOpensLink() throws Exception {
		menu();
		MessageMainPage centre = Robolectric.buildActivity(MessageMainPage.class).setup().get();
		ListView list = centre.findViewById(R.id.lv_msg_content);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		list.performItemClick(null, 0, 0);
		MessageDetail detail = Robolectric.buildActivity(MessageDetail.class, shadowOf(centre).getNextStartedActivity()).setup().get();

		// The expected date is derived from the server's own sendDateTime millis, formatted in the
		// device's default time zone.
		JSONObject m001 = server.messages().getJSONObject(0);
		assertEquals("颱風停班停課資訊", ((TextView) detail.findViewById(R.id.textview_title)).getText().toString());
		assertEquals("颱風來襲，行車請注意安全。", ((TextView) detail.findViewById(R.id.textview_content)).getText().toString());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(m001.getString("sendDateTime")))),
				((TextView) detail.findViewById(R.id.textview_date)).getText().toString());
		String user = GcmTool.getInstance().getUserId(app);
		// Opening the detail reports the message as read; the server keys reads as user id, a
		// slash, then message id.
		await(() -> server.reads.containsKey(user + "/M001"));
		detail.findViewById(R.id.btn_more).performClick();
		Intent link = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://www.insurer.example/news/typhoon", link.getDataString());
	}

	@Test
	public void tagSettingsGroupTagsAndToggleSubscriptions() throws Exception {
		menu();
		// The device is registered, so the module reports a subscription the server took as a success.
		Robolectric.buildService(RegistrationService.class, startedService(RegistrationService.class)).create().startCommand(0, 1);
		await(() -> GcmTool.getInstance().isUploadSuccess());
		MessageSettings settings = Robolectric.buildActivity(MessageSettings.class).setup().get();
		ListView list = settings.findViewById(R.id.list_view);
		// Five tags arrive, in the order the adapter groups them.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
		String[] order = {"最新消息", "優惠活動", "行車安全", "理賠服務", "理賠進度"};
		for (int i = 0; i < order.length; i++)
			assertEquals(order[i], ((TagInfo) list.getAdapter().getItem(i)).tagName);
		View root = list.getAdapter().getView(0, null, list);
		// Row 0 hides its toggle. Binding row 1 into that same recycled view shows the toggle
		// again, so getView sets visibility on every bind, not only on inflation.
		assertEquals(View.GONE, root.findViewById(R.id.toggleBtnNotification).getVisibility());
		View reused = list.getAdapter().getView(1, root, list);
		assertEquals(View.VISIBLE, reused.findViewById(R.id.toggleBtnNotification).getVisibility());
		ToggleButton safety = list.getAdapter().getView(2, null, list).findViewById(R.id.toggleBtnNotification);
		assertFalse(safety.isChecked());
		String user = GcmTool.getInstance().getUserId(app);
		// A change the server refuses, for a tag it has since dropped, is not kept.
		Object dropped = server.tags().remove(4);
		try {
			list.getAdapter().getView(4, null, list).findViewById(R.id.toggleBtnNotification).performClick();
			safety.performClick();
			// Subscriptions are keyed as user id, a slash, then tag id, and hold the last state
			// the app sent.
			await(() -> Boolean.TRUE.equals(server.subscriptions.get(user + "/12")));
			// The row scrolled away and bound again keeps the subscription.
			await(() -> ((ToggleButton) list.getAdapter().getView(2, null, list).findViewById(R.id.toggleBtnNotification)).isChecked());
			list.getAdapter().getView(1, null, list).findViewById(R.id.toggleBtnNotification).performClick();
			await(() -> Boolean.FALSE.equals(server.subscriptions.get(user + "/11")));
		} finally {
			server.tags().put(dropped);
		}
		// Read after the server's tag list is restored, with row 4 bound fresh, so the checked
		// state comes from what the adapter kept after the refused click.
		assertTrue(((ToggleButton) list.getAdapter().getView(4, null, list).findViewById(R.id.toggleBtnNotification)).isChecked());
	}

	@Test
	public void menuRegistersDeviceSignedAndTokenRefreshRegistersAgain() throws Exception {
		FunctionList menu = menu();
		Intent register = startedService(RegistrationService.class);
		// Registration uses the same sender id that pushes are sent from.
		assertEquals("000000000000", register.getStringExtra("senderId"));
		Robolectric.buildService(RegistrationService.class, register).create().startCommand(0, 1);
		// The app sets this flag to "Y" once the server has accepted the device.
		await(() -> "Y".equals(prefs.getString("register_token", "N")));
		String user = GcmTool.getInstance().getUserId(menu);
		String token = InstanceID.getInstance(app).getToken("000000000000", "GCM", null);
		assertEquals(token, server.devices.get(user).get("token"));
		assertEquals("android", server.devices.get(user).get("osType"));

		// A token refresh starts RegistrationService again, and the following lines run that new
		// intent.
		Robolectric.buildService(MyInstanceIDListenerService.class, new Intent("com.google.android.gms.iid.InstanceID")).create().startCommand(0, 1);
		Intent again = startedService(RegistrationService.class);
		Robolectric.buildService(RegistrationService.class, again).create().startCommand(0, 1);
		// Waits until the server holds a token different from the first, then checks that it is
		// the current InstanceID token.
		await(() -> !token.equals(server.devices.get(user).get("token")));
		assertEquals(InstanceID.getInstance(app).getToken("000000000000", "GCM", null), server.devices.get(user).get("token"));
	}

	@Test
	public void pushInFrontMarksReadAndRunsTargetInBackNotifiesAndOpensIt() throws Exception {
		menu();
		String user = GcmTool.getInstance().getUserId(app);
		int[] result = {0};
		// The permission GCM senders hold is granted so the ordered broadcast reaches the app's
		// receiver.
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
		// The broadcast starts as RESULT_CANCELED, and the final receiver records the code the app
		// leaves, which must be RESULT_OK.
		app.sendOrderedBroadcast(new Intent(RECEIVE).putExtra("message_id", "M002"), null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				result[0] = getResultCode();
			}
		}, null, Activity.RESULT_CANCELED, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_OK, result[0]);

		// With the app's task on top the push counts as in front: it is marked read and
		// content_available starts ForegroundService with that address.
		tasks(app.getPackageName());
		push("message_id", "M002", "push_title", "道路救援服務", "content_available", "https://w3.insurer.example/push/device/foreground");
		await(() -> server.reads.containsKey(user + "/M002"));
		Intent target = startedService(ForegroundService.class);
		assertEquals("https://w3.insurer.example/push/device/foreground", target.getStringExtra("url"));
		Robolectric.buildService(ForegroundService.class, target).create().startCommand(0, 1);
		await(() -> MessageManager.getInstance().getMessageList() != null);
		// Running the service fetches the message list, which holds two results.
		assertEquals(2, MessageManager.getInstance().getMessageList().results.size());

		// With only the launcher on top the push counts as in back, so it posts a notification
		// whose tap opens the menu with the link.
		tasks("com.android.launcher");
		push("message_id", "M001", "push_title", "颱風停班停課資訊", "push_content", "颱風來襲，行車請注意安全。",
				"target_url", "https://www.insurer.example/news/typhoon");
		Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		assertEquals("颱風停班停課資訊", shadowOf(shown).getContentTitle().toString());
		assertEquals("颱風來襲，行車請注意安全。", shadowOf(shown).getContentText().toString());
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		FunctionList opened = Robolectric.buildActivity(FunctionList.class, tap).setup().get();
		Intent link = shadowOf(opened).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://www.insurer.example/news/typhoon", link.getDataString());

		// A second message with its own link: each notification opens its own link.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		push("message_id", "M002", "push_title", "道路救援服務", "target_url", "https://www.insurer.example/news/roadside");
		// Each notification's saved intent carries its own url extra: the first keeps the typhoon
		// link, the second the roadside one.
		for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
			assertEquals(n == shown ? "https://www.insurer.example/news/typhoon" : "https://www.insurer.example/news/roadside",
					shadowOf(n.contentIntent).getSavedIntent().getStringExtra("url"));
	}

	@Test
	public void personalTabWithoutValidTokenGoesToLogin() throws Exception {
		menu();
		MessageMainPage centre = Robolectric.buildActivity(MessageMainPage.class).setup().get();
		// With no stored token the personal tab goes straight to login with type 5 and closes the
		// centre.
		centre.findViewById(R.id.mscb_personal).performClick();
		Intent login = shadowOf(centre).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(5, login.getIntExtra("type", 0));
		assertTrue(centre.isFinishing());

		// An expiry of 0 is already past, so the server rejects this token.
		server.tokens.put("expired-token", new Object[] {"A123456789", 0L});
		prefs.edit().putString("login_token", "expired-token").commit();
		MessageMainPage again = Robolectric.buildActivity(MessageMainPage.class).setup().get();
		again.findViewById(R.id.mscb_personal).performClick();
		// The token check runs in the background; the centre finishes after the answer, and the
		// rejected token is removed.
		await(again::isFinishing);
		assertEquals(5, shadowOf(again).getNextStartedActivity().getIntExtra("type", 0));
		assertFalse(prefs.contains("login_token"));
	}

	@Test
	public void detailDateIsOnTheDayClockAndMoreOnlyWithLink() {
		Calendar sent = Calendar.getInstance();
		// The time is set and formatted in the same default zone, so the expected text does not
		// depend on the machine; the leftover milliseconds are not in the format.
		sent.set(2026, Calendar.MARCH, 4, 13, 5, 0);
		Intent intent = new Intent().putExtra("id", "M002").putExtra("title", "道路救援服務").putExtra("content", "24 小時")
				.putExtra("isPersonal", false).putExtra("sendDateTime", String.valueOf(sent.getTimeInMillis()))
				.putExtra("targetUrl", "").putExtra("not_read", false);
		MessageDetail detail = Robolectric.buildActivity(MessageDetail.class, intent).setup().get();
		assertEquals("2026-03-04 13:05:00", ((TextView) detail.findViewById(R.id.textview_date)).getText().toString());
		// An empty targetUrl hides the more button.
		assertEquals(View.GONE, detail.findViewById(R.id.btn_more).getVisibility());
	}

	@Test
	public void pushWithoutAppTaskOrLinkNotifiesAndContentAvailableInBackRunsTarget() throws Exception {
		menu();
		// The sound folder is set as the member hub sets it; the push comes to a later process.
		String sounds = app.getExternalCacheDir().getAbsolutePath();
		GcmTool.getInstance().setSoundPath(app, sounds);
		// The sound folder must survive into the new process, because the push is delivered after
		// this reset.
		TestHost.freshProcess();
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		// With no task at all the push notifies, and tapping it opens the app's launcher activity.
		tasks();
		push("message_id", "M002", "push_title", "道路救援服務", "push_content", "24 小時道路救援專線 0800-000-123。", "push_sound", "ding.mp3");
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		// The notification sound is a file URI made from the stored folder and the push_sound
		// name.
		assertEquals("file://" + sounds + "/ding.mp3", shown.sound.toString());
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(), tap.getComponent());

		tasks("com.android.launcher");
		// In back, a push with content_available posts no notification and starts
		// ForegroundService with the address instead.
		push("message_id", "M003", "content_available", "https://w3.insurer.example/push/device/foreground");
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		assertEquals("https://w3.insurer.example/push/device/foreground", startedService(ForegroundService.class).getStringExtra("url"));
	}

	@Test
	public void foregroundServiceRefetchesOnReturnToFrontAndStopsWithoutAppTask() throws Exception {
		menu();
		String own = app.getPackageName();
		// The server's live request log; counts are taken relative to what the menu had already
		// requested.
		List<String> asked = server.requests;
		int before = Collections.frequency(asked, "/push/device/foreground");
		tasks(own);
		ForegroundService service = Robolectric.buildService(ForegroundService.class, new Intent()).create().get();
		// Only create() was run, so the command is called directly and the first fetch can be
		// counted.
		service.onStartCommand(new Intent(), 0, 1);
		await(() -> MessageManager.getInstance().getMessageList() != null);
		assertEquals(before + 1, Collections.frequency(asked, "/push/device/foreground"));
		// The service polls about once a second, so each 1100 ms step lets one poll see these
		// tasks. The launcher on top and then the app on top again counts as a return to front and
		// fetches once more.
		tasks("com.android.launcher", own);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		tasks(own);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		await(() -> Collections.frequency(asked, "/push/device/foreground") == before + 2);
		assertFalse(shadowOf(service).isStoppedBySelf());
		// With no task of the app's package listed, the next poll stops the service.
		tasks("com.android.launcher");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(shadowOf(service).isStoppedBySelf());

		// A poll that finds no top activity goes on; one that finds no task at all stops the service.
		ForegroundService again = Robolectric.buildService(ForegroundService.class, new Intent()).create().get();
		tasks(own);
		again.onStartCommand(new Intent(), 0, 1);
		// A task with a base activity but no top activity does not stop the service; only the
		// empty list that follows does.
		ActivityManager.RunningTaskInfo noTop = new ActivityManager.RunningTaskInfo();
		noTop.baseActivity = new ComponentName(own, own + ".Main");
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(noTop));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		tasks();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(shadowOf(again).isStoppedBySelf());
	}
}
