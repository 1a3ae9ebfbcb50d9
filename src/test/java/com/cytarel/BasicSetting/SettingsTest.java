/*
 * Robolectric tests that drive the settings hub and the screens it opens by clicking views and
 * following the intents each screen starts. Each intent is opened as a real activity, the way its
 * caller would open it. Results are checked in three places: the two shared preference files, the
 * record files under external storage, and toasts or dialogs. Helpers build flows out of those
 * steps: adding an owner or car through the hub's "+" entries, and saving a policy reply through
 * the policy page. Tests that depend on time compute dates from today. Tests that depend on
 * ordering or timestamps rely on modification times or sleep between saves.
 */
package com.cytarel.BasicSetting;

import com.cytarel.TestHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cytarel.PolicyQuery.PolicyQueryOneActivity;
import com.cytarel.PolicyQuery.PolicyQueryTwoActivity;
import com.cytarel.SafeGuide.activity.SafeGuideActivity;
import com.cytarel.common.activity.HomeActivity;
import com.cytarel.common.activity.HomeSafeOneActivity;
import com.cytarel.contacts.activity.urgentContactsActivity;
import com.cytarel.main.R;
import com.cytarel.service.CytaRelService;
import com.cytarel.utils.AppFileStore;
import com.cytarel.utils.DateActivity;
import com.widget.wheel.insb2c.WheelView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings hub and its record screens (owners, cars, saved policies, intersection alerts, share), the emergency
 * contacts and the driving-safety page, each started as its caller starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * One application shared by the activities under test, so preferences and files written by one
	 * screen are visible to the next.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Main settings store: default owner and car, launch mode and alert switches are read back
	 * from here.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("cathayins_b2c_Preference", Context.MODE_PRIVATE);
	/**
	 * Store of saved policy replies. It is checked empty after the only saved policy is deleted.
	 */
	private final SharedPreferences saved = app.getSharedPreferences("cathayins_save_ins_Preference", Context.MODE_PRIVATE);

	@Before
	public void grantStorage() {
		// Each test starts from TestHost.freshProcess and then gets the storage permissions, so
		// the record screens can read and write their folders on external storage.
		TestHost.freshProcess();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	// ---- helpers ----

	private static void idle() {
		// Runs the tasks already posted to the main looper, so dialogs, toasts and started
		// activities from a click are in place before the test looks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Fails the test unless TestHost.await reports that the condition became true, which is
		// used for photos decoded off the main thread.
		assertTrue(TestHost.await(done));
	}

	private static Intent next(Activity a) {
		// Takes the next started intent off the shadow's queue and consumes it. It returns null
		// when nothing was started, so a second call sees the following start.
		return shadowOf(a).getNextStartedActivity();
	}

	private static String target(Intent i) {
		return i.getComponent().getClassName();
	}

	/**
	 * Builds the activity class named in the intent's component with that intent, taking it
	 * through create, start and resume. A class name that doesn't load fails the test.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T open(Intent i) {
		try {
			return Robolectric.buildActivity((Class<T>) Class.forName(target(i)), i).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static <T extends Activity> T start(Class<T> cls) {
		return Robolectric.buildActivity(cls).setup().get();
	}

	/**
	 * Sets the text directly, which fires the field's text watchers as typing would but skips key
	 * events.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * actionBtn_02 is the right-hand title bar button that saves or toggles on these screens.
	 * Idling afterwards lets its toasts and dialogs show.
	 */
	private static void clickRight(Activity a) {
		a.findViewById(R.id.actionBtn_02).performClick();
		idle();
	}

	private static ListView list(Activity a) {
		// The record screens put their ListView as the first child of main_layout. Any other
		// layout would break every list assertion.
		return (ListView) ((LinearLayout) a.findViewById(R.id.main_layout)).getChildAt(0);
	}

	private static String row(Activity a, int position, int id) {
		ListView lv = list(a);
		// Asks the adapter for a fresh row view, so rows can be read without laying out the list.
		return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(id)).getText().toString();
	}

	private static void tap(Activity a, int position) {
		ListView lv = list(a);
		// Uses the position as the row id too, since the list screens are only seen to act on the
		// position.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
		idle();
	}

	private static void press(int button) {
		// Acts on whichever alert dialog was shown last, so it must be called before another
		// dialog appears.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	private static File external(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	private static int count(String folder) {
		String[] names = external(folder).list();
		// File.list returns null for a missing folder or a plain file, and that counts as zero
		// records.
		return names == null ? 0 : names.length;
	}

	/** Adds an owner through the hub's "+" entry and the owner form; returns its CusID. */
	private String addOwner(String name, String phone) {
		BasicSettingActivity hub = start(BasicSettingActivity.class);
		hub.findViewById(R.id.textView1_add).performClick();
		Basic_InfoTwoActivity form = open(next(hub));
		type(form, R.id.text_name, name);
		type(form, R.id.text_phone, phone);
		clickRight(form);
		// The owner form reopens itself after saving, and the new record's id travels in that
		// intent as CusID.
		return next(form).getStringExtra("CusID");
	}

	/** Adds a car through the hub's "+" entry and the car form. */
	private void addCar(String part1, String part2) {
		BasicSettingActivity hub = start(BasicSettingActivity.class);
		hub.findViewById(R.id.textView2_add).performClick();
		Car_InfoTwoActivity form = open(next(hub));
		type(form, R.id.CarTablet1, part1);
		type(form, R.id.CarTablet2, part2);
		clickRight(form);
	}

	private static String day(int daysFromToday) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, daysFromToday);
		// Formats today plus the given number of days as yyyy-MM-dd, the date part of the policy
		// reply. For example, day(20) gives the end date twenty days from now.
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	/** Saves a policy query reply through the policy page as the policy query opens it. */
	private void savePolicy(String insId, String car, int endInDays) {
		// A one-policy reply whose cover began 200 days ago and ends endInDays from today, so the
		// hub's expiry notice can be placed on either side of its limit.
		String reply = "{\"rInsName\":\"王小明\",\"rPolicyType\":[{\"rPolicyCode\":\"C01\",\"rPolicyNo\":\"1234CA000001\",\"rInsSDte\":\""
				+ day(-200) + "T00:00:00\",\"rInsEDte\":\"" + day(endInDays) + "T00:00:00\",\"rPolicyName\":\"強制汽車責任險\",\"rPolicyCnt\":\"1\",\"rRescue\":0}]}";
		Intent query = new Intent(app, PolicyQueryTwoActivity.class).putExtra("rInsName", "").putExtra("rCarTablet", car)
				.putExtra("final_result", reply).putExtra("IsQueryPerson", true).putExtra("rInsID", insId);
		Activity policy = open(query);
		clickRight(policy);
		// Answers the dialog that follows the save with its negative button, which is the path
		// these tests use to keep a saved policy.
		press(AlertDialog.BUTTON_NEGATIVE);
	}

	// ---- job 1 ----

	@Test
	public void hubOpensEntriesStoresLaunchModeAndWarnsOfExpiry() {
		BasicSettingActivity hub = start(BasicSettingActivity.class);
		int[] entries = { R.id.textView1, R.id.textView1_add, R.id.textView2, R.id.textView2_add, R.id.textView3, R.id.textView3_add,
				R.id.textView4, R.id.textView5 };
		Class<?>[] screens = { Basic_InfoOneActivity.class, Basic_InfoTwoActivity.class, Car_InfoOneActivity.class, Car_InfoTwoActivity.class,
				Ins_InfoOneActivity.class, Ins_InfoOneActivity.class, Danger_BroadcastOneActivity.class, ShareApp_Activity.class };
		// Each hub entry must open the screen at the same index of screens. Both the "+" entries
		// open a form flagged as addable, with "first" as its source page.
		for (int k = 0; k < entries.length; k++) {
			hub.findViewById(entries[k]).performClick();
			Intent opened = next(hub);
			assertEquals(screens[k].getName(), target(opened));
			if (entries[k] == R.id.textView1_add || entries[k] == R.id.textView2_add) {
				assertTrue(opened.getBooleanExtra("isAddable", false));
				assertEquals("first", opened.getStringExtra("sourcePage"));
			}
		}
		// Opening an entry finishes the hub, so later steps start a new hub rather than reuse this
		// one.
		assertTrue(hub.isFinishing());
		assertEquals(View.GONE, hub.findViewById(R.id.textViewNotification).getVisibility());

		hub = start(BasicSettingActivity.class);
		// The def check box stores Y or N under homesafe. Y makes HomeActivity start
		// HomeSafeOneActivity; N makes it start nothing.
		hub.findViewById(R.id.def).performClick();
		assertEquals("Y", prefs.getString("homesafe", ""));
		assertEquals(HomeSafeOneActivity.class.getName(), target(next(start(HomeActivity.class))));
		hub.findViewById(R.id.def).performClick();
		assertEquals("N", prefs.getString("homesafe", ""));
		assertNull(next(start(HomeActivity.class)));
		assertFalse(((CheckBox) start(BasicSettingActivity.class).findViewById(R.id.def)).isChecked());

		// A policy ending in 20 days makes the hub show the expiry notice that was hidden above.
		savePolicy("A123456789", "ABC-1234", 20);
		hub = start(BasicSettingActivity.class);
		assertEquals(View.VISIBLE, hub.findViewById(R.id.textViewNotification).getVisibility());
	}

	@Test
	public void expiryNoticeRule() {
		// A policy 200 days from its end keeps the notice hidden, which sets up the rule checked
		// below.
		savePolicy("A123456789", "XYZ-5678", 200);
		assertEquals(View.GONE, start(BasicSettingActivity.class).findViewById(R.id.textViewNotification).getVisibility());
		// any saved policy within 30 days shows it, whatever order the others come in
		for (int k = 0; k < 4; k++) {
			// Four more distant policies, ending 200 to 203 days out, are saved between the first
			// one and the near one.
			savePolicy("B22345678" + k, "KLM-000" + k, 200 + k);
		}
		// A policy ending in 29 days is still inside the notice window, as the assertion below
		// checks.
		savePolicy("A123456789", "ABC-1234", 29);
		assertEquals(View.VISIBLE, start(BasicSettingActivity.class).findViewById(R.id.textViewNotification).getVisibility());
	}

	// ---- job 2 ----

	@Test
	public void ownerRecordsAddListEditDelete() throws Exception {
		BasicSettingActivity hub = start(BasicSettingActivity.class);
		hub.findViewById(R.id.textView1_add).performClick();
		Basic_InfoTwoActivity form = open(next(hub));
		type(form, R.id.text_name, "王小明");
		type(form, R.id.text_phone, "0912345678");
		// Years on these forms are counted from 1911. The form's default birthday lies 20 years
		// back, and the picker's year wheel starts on index 20 for it.
		int thisYear = Calendar.getInstance().get(Calendar.YEAR) - 1911;
		assertTrue(text(form, R.id.text_bir).startsWith((thisYear - 20) + "-"));
		form.findViewById(R.id.text_bir).performClick();
		Intent pick = next(form);
		DateActivity picker = open(pick);
		assertEquals(20, ((WheelView) picker.findViewById(R.id.year)).getCurrentItem());
		((WheelView) picker.findViewById(R.id.year)).setCurrentItem(thisYear - 69);
		((WheelView) picker.findViewById(R.id.date)).setCurrentItem(2);
		((WheelView) picker.findViewById(R.id.day)).setCurrentItem(6);
		picker.findViewById(R.id.but_set).performClick();
		// Hands the picker's result back to the form by hand, as the system would after the picker
		// finishes.
		shadowOf(form).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("69-03-07", text(form, R.id.text_bir));
		clickRight(form);
		assertEquals("儲存成功", ShadowToast.getTextOfLatestToast());
		Intent reopened = next(form);
		String id = reopened.getStringExtra("CusID");
		// Each owner is one JSON file named by its CusID in the basic folder. The first saved
		// owner also becomes the default through defaultID.
		File record = external("cathayins_b2c_basic/" + id);
		assertTrue(record.isFile());
		Map<String, String> json = AppFileStore.readJsonFile(record);
		assertEquals("王小明", json.get("CusName"));
		assertEquals("69-03-07", json.get("CusBir"));
		assertEquals("0912345678", json.get("CusPhone"));
		assertEquals(id, prefs.getString("defaultID", ""));
		assertEquals("王小明", text(open(reopened), R.id.text_name));

		hub = start(BasicSettingActivity.class);
		// The list shows the single owner marked as default. Tapping a row opens the form for
		// editing, not adding, with "second" as its source page.
		hub.findViewById(R.id.textView1).performClick();
		Basic_InfoOneActivity owners = open(next(hub));
		assertEquals("王小明", row(owners, 0, R.id.text_CusName));
		assertEquals("69-03-07", row(owners, 0, R.id.text_CusBir));
		assertEquals("(預設)", row(owners, 0, R.id.text_CusDef));
		tap(owners, 0);
		Intent edit = next(owners);
		assertFalse(edit.getBooleanExtra("isAddable", true));
		assertEquals("second", edit.getStringExtra("sourcePage"));
		form = open(edit);
		assertEquals("0912345678", text(form, R.id.text_phone));
		type(form, R.id.text_name, "王大明");
		clickRight(form);
		assertEquals("王大明", AppFileStore.<String>readJsonFile(record).get("CusName"));
		// A value left null is read back as null, not as the text "null".
		Map<String, String> unset = AppFileStore.readJsonFile(record);
		// Writes the record back with a null phone to check how AppFileStore reads a null value.
		unset.put("CusPhone", null);
		AppFileStore.writeJsonFile(unset, record);
		assertNull(AppFileStore.readJsonFile(record).get("CusPhone"));

		// The right button on the list reopens it in delete mode, where a tap asks to confirm
		// deleting that named owner.
		owners.findViewById(R.id.actionBtn_02).performClick();
		owners = open(next(owners));
		tap(owners, 0);
		assertEquals("您確定要將:王大明該筆資料刪除嗎?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("刪除成功", ShadowToast.getTextOfLatestToast());
		assertFalse(record.exists());
		// Deleting the default owner with no other record left clears defaultID to an empty string
		// rather than removing the key.
		assertEquals("", prefs.getString("defaultID", "x"));
		Intent list = next(owners);
		open(list);
		// With the folder now empty, reopening the list shows the no-records toast.
		assertEquals("尚未建立任何基本資料紀錄！", ShadowToast.getTextOfLatestToast());
		// A record that can't be read as JSON is left out of the list.
		Files.write(external("cathayins_b2c_basic/broken").toPath(), "not json".getBytes(StandardCharsets.UTF_8));
		open(list);
		// A folder holding only an unreadable file shows a different toast from an empty folder.
		assertEquals("目前無基本資料紀錄！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ownerFormRulesAndDefaultOwner() throws Exception {
		BasicSettingActivity hub = start(BasicSettingActivity.class);
		hub.findViewById(R.id.textView1_add).performClick();
		Intent add = next(hub);
		Basic_InfoTwoActivity form = open(add);
		// Saving without a name, or with a phone that has nine digits or contains a dash, only
		// toasts. Nothing is written and the form stays open.
		type(form, R.id.text_phone, "0912345678");
		clickRight(form);
		assertEquals("請填寫姓名!!!", ShadowToast.getTextOfLatestToast());
		type(form, R.id.text_name, "王小明");
		for (String phone : new String[] { "091234567", "0912-45678" }) {
			type(form, R.id.text_phone, phone);
			clickRight(form);
			assertEquals("請輸入正確手機!!!", ShadowToast.getTextOfLatestToast());
		}
		assertFalse(form.isFinishing());
		assertEquals(0, count("cathayins_b2c_basic"));
		// leaving with changes asks first; "否" goes back to where the form came from
		form.onBackPressed();
		press(AlertDialog.BUTTON_NEGATIVE);
		// The form came from the hub, so leaving it returns to BasicSettingActivity.
		assertEquals(BasicSettingActivity.class.getName(), target(next(form)));

		String first = addOwner("王小明", "");
		// Without this pause, two owners saved in the same second would get the same id.
		Thread.sleep(1100); // owner ids are second time stamps
		// a ticked box makes another owner the default only after confirming
		hub = start(BasicSettingActivity.class);
		hub.findViewById(R.id.textView1_add).performClick();
		form = open(next(hub));
		type(form, R.id.text_name, "李大華");
		// Ticking def makes save ask first. Its negative answer writes nothing, so the folder
		// still holds only the first owner.
		form.findViewById(R.id.def).performClick();
		clickRight(form);
		assertEquals("確定設定[李大華]此筆為預設!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, count("cathayins_b2c_basic"));
		clickRight(form);
		press(AlertDialog.BUTTON_POSITIVE);
		String second = next(form).getStringExtra("CusID");
		assertEquals(second, prefs.getString("defaultID", ""));
		// a third owner saved without the box leaves the default alone
		Thread.sleep(1100);
		String third = addOwner("陳三", "");
		assertEquals(second, prefs.getString("defaultID", ""));
		// deleting the default owner makes the newest remaining record the default
		external("cathayins_b2c_basic/" + first).setLastModified(System.currentTimeMillis() + 60000);
		// isDelable opens the owner list straight into delete mode.
		Intent deleting = new Intent(app, Basic_InfoOneActivity.class).putExtra("isDelable", true);
		Basic_InfoOneActivity owners = open(deleting);
		// Rows aren't in a fixed order here, so the default owner is found by name.
		for (int k = 0; k < 3; k++) {
			if (row(owners, k, R.id.text_CusName).equals("李大華")) {
				tap(owners, k);
			}
		}
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(first, prefs.getString("defaultID", ""));
		// Only the deleted owner's file goes; the third record stays.
		assertTrue(external("cathayins_b2c_basic/" + third).isFile());
	}

	// ---- job 3 ----

	@Test
	public void ownerPickerReturnsRecordToPolicyQuery() {
		addOwner("王小明", "0912345678");
		Intent login = new Intent(app, PolicyQueryOneActivity.class).putExtra("user_id", "A123456789").putExtra("birthday", "80-01-01");
		PolicyQueryOneActivity query = open(login);
		// The arrow beside the ID field asks for an owner with request code 55, the code the
		// policy query flag uses below.
		query.findViewById(R.id.arrow_ID).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(query).getNextStartedActivityForResult();
		assertEquals(55, asked.requestCode);
		Intent pick = asked.intent;
		Basic_InfoQueryActivity owners = open(pick);
		// The picker hides its right button and finishes on the first tap, returning the record's
		// fields in the result intent.
		assertEquals(View.INVISIBLE, owners.findViewById(R.id.actionBtn_02).getVisibility());
		assertEquals("(預設)", row(owners, 0, R.id.text_CusDef));
		tap(owners, 0);
		assertTrue(owners.isFinishing());
		Intent chosen = shadowOf(owners).getResultIntent();
		assertEquals(55, shadowOf(owners).getResultCode());
		assertEquals("王小明", chosen.getStringExtra("CusName"));
		assertEquals("0912345678", chosen.getStringExtra("CusPhone"));
		shadowOf(query).receiveResult(pick, 55, chosen);
		int thisYear = Calendar.getInstance().get(Calendar.YEAR) - 1911;
		// The returned owner has the default birthday: its year is twenty years back, counted from
		// 1911.
		assertTrue(text(query, R.id.text_birth).startsWith((thisYear - 20) + "-"));
		assertEquals(chosen.getStringExtra("CusBir"), text(query, R.id.text_birth));
	}

	@Test
	public void pickersAnswerEachCallerWithItsCode() {
		addOwner("王小明", "");
		addCar("ABC", "1234");
		String[] flags = { "policy", "compensation", "compensationApply", "report_step1" };
		// Each caller flag has its own result code. The car code is always the owner code plus
		// one, so "policy" gives 55 and 56.
		int[] ownerCodes = { 55, 65, 75, 85 };
		int[] carCodes = { 56, 66, 76, 86 };
		for (int k = 0; k < flags.length; k++) {
			android.os.Bundle params = new android.os.Bundle();
			params.putString("SHOW_FLAG", flags[k]);
			Activity owners = open(new Intent(app, Basic_InfoQueryActivity.class).putExtra("PARAMS", params));
			tap(owners, 0);
			assertEquals(ownerCodes[k], shadowOf(owners).getResultCode());
			Activity cars = open(new Intent(app, Car_InfoQueryActivity.class).putExtra("PARAMS", params));
			tap(cars, 0);
			assertEquals(carCodes[k], shadowOf(cars).getResultCode());
			// The car picker returns the plate's two parts separately. CarTablet2 holds the digits
			// typed in addCar.
			assertEquals("1234", shadowOf(cars).getResultIntent().getStringExtra("CarTablet2"));
		}
		android.os.Bundle params = new android.os.Bundle();
		params.putString("SHOW_FLAG", "policy");
		Activity owners = open(new Intent(app, Basic_InfoQueryActivity.class).putExtra("PARAMS", params));
		// actionBtn_01 closes the picker with RESULT_CANCELED, so the caller gets no record.
		owners.findViewById(R.id.actionBtn_01).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(owners).getResultCode());
		assertTrue(owners.isFinishing());
	}

	@Test
	public void pickersWithoutReadableFolderHaveNoneToPick() throws Exception {
		// a file where the folders go: they can't be made nor listed
		Files.write(external("cathayins_b2c_basic").toPath(), new byte[0]);
		// Both pickers must open and toast their "no records yet" message rather than fail when
		// the folder path is a plain file.
		Files.write(external("cathayins_b2c_car").toPath(), new byte[0]);
		android.os.Bundle params = new android.os.Bundle();
		params.putString("SHOW_FLAG", "policy");
		assertFalse(open(new Intent(app, Basic_InfoQueryActivity.class).putExtra("PARAMS", params)).isFinishing());
		assertEquals("尚未建立任何基本資料紀錄！", ShadowToast.getTextOfLatestToast());
		assertFalse(open(new Intent(app, Car_InfoQueryActivity.class).putExtra("PARAMS", params)).isFinishing());
		assertEquals("尚未建立任何車籍資料紀錄！", ShadowToast.getTextOfLatestToast());
	}

	// ---- job 4 ----

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void carRecordsWithPhotos() throws Exception {
		BasicSettingActivity hub = start(BasicSettingActivity.class);
		hub.findViewById(R.id.textView2_add).performClick();
		// Kept as a controller so the form can later be paused and resumed around the camera
		// result.
		ActivityController<Car_InfoTwoActivity> controller = Robolectric.buildActivity(Car_InfoTwoActivity.class, next(hub)).setup();
		final Car_InfoTwoActivity form = controller.get();
		type(form, R.id.CarTablet1, "abc");
		type(form, R.id.CarTablet2, "1234");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A small real JPEG, so decoding the picked and captured images succeeds under native
		// graphics.
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

		// slot 1 from the gallery
		form.findViewById(R.id.CarPic1Btn).performClick();
		// In the photo dialog, item 0 is the camera, item 1 the gallery and item 2 viewing the
		// photo.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = next(form);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		assertEquals("image/*", gallery.getType());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
		shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		// The picked image is copied into temp and named by the plate, uppercased, joined with a
		// dash and followed by the slot number: "abc" and "1234" give ABC-1234_1.jpg.
		assertTrue(external("cathayins_b2c_car/temp/ABC-1234_1.jpg").length() > 0);

		// slot 2 from the camera, which writes where the FileProvider address points
		form.findViewById(R.id.CarPic2Btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = next(form);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("com.cytarel.main.provider", output.getAuthority());
		// The content address's path after "/external/" is the same relative path on external
		// storage, so the test can write the shot where the camera would.
		File shot = external(output.getPath().substring("/external/".length()));
		assertEquals(external("cathayins_b2c_car/temp/ABC-1234_2.jpg").getCanonicalPath(), shot.getCanonicalPath());
		FileOutputStream out = new FileOutputStream(shot);
		out.write(jpeg.toByteArray());
		out.close();
		// Pausing before the result and resuming after matches leaving for the camera app. The
		// form reloads its photos on resume.
		controller.pause();
		shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
		controller.resume();
		await(() -> ((ImageButton) form.findViewById(R.id.CarPic2Btn)).getDrawable() instanceof BitmapDrawable
				&& ((ImageButton) form.findViewById(R.id.CarPic1Btn)).getDrawable() instanceof BitmapDrawable);
		assertFalse(((ImageButton) form.findViewById(R.id.CarPic3Btn)).getDrawable() instanceof BitmapDrawable);

		// viewing slot 1
		form.findViewById(R.id.CarPic1Btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Intent view = next(form);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The photo is shown through the FileProvider address rather than a file path.
		assertEquals("image/jpg", view.getType());
		assertEquals("com.cytarel.main.provider", view.getData().getAuthority());

		clickRight(form);
		assertEquals("儲存成功", ShadowToast.getTextOfLatestToast());
		assertEquals("ABC-1234", prefs.getString("defaultCar", ""));
		assertEquals("ABC-1234", AppFileStore.<String>readJsonFile(external("cathayins_b2c_car/ABC-1234/ABC-1234")).get("CarNum"));
		// Saving moves the temp photos into a folder named by the plate, beside the JSON record of
		// the same name. The first saved car becomes defaultCar.
		assertTrue(external("cathayins_b2c_car/ABC-1234/ABC-1234_1.jpg").isFile());
		assertTrue(external("cathayins_b2c_car/ABC-1234/ABC-1234_2.jpg").isFile());
		final Car_InfoTwoActivity edit = open(next(form));
		assertEquals("ABC", text(edit, R.id.CarTablet1));
		// When editing, the plate's digit part can't be changed, since the plate names the record
		// and its folder.
		assertFalse(edit.findViewById(R.id.CarTablet2).isEnabled());
		await(() -> ((ImageButton) edit.findViewById(R.id.CarPic1Btn)).getDrawable() instanceof BitmapDrawable);

		hub = start(BasicSettingActivity.class);
		hub.findViewById(R.id.textView2).performClick();
		Car_InfoOneActivity cars = open(next(hub));
		assertEquals("ABC-1234", row(cars, 0, R.id.text_CarNum));
		assertEquals("(預設)", row(cars, 0, R.id.text_CarDef));
		tap(cars, 0);
		assertEquals("ABC-1234", next(cars).getStringExtra("CarNum"));
		// Same delete-mode pattern as the owner list. Deleting the default car removes its whole
		// folder and clears defaultCar.
		cars.findViewById(R.id.actionBtn_02).performClick();
		cars = open(next(cars));
		tap(cars, 0);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("刪除成功", ShadowToast.getTextOfLatestToast());
		assertFalse(external("cathayins_b2c_car/ABC-1234").exists());
		assertEquals("", prefs.getString("defaultCar", "x"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void carPhotoPickedBeforeThePlateWhileTheFormIsRecreated() throws Exception {
		// a photo left in temp by a new car that was not saved
		File left = external("cathayins_b2c_car/temp/XYZ-5678_2.jpg");
		left.getParentFile().mkdirs();
		Files.write(left.toPath(), new byte[] {1});
		// Made a minute old, so it predates this form's session and can be told apart from photos
		// taken now.
		left.setLastModified(System.currentTimeMillis() - 60_000);
		BasicSettingActivity hub = start(BasicSettingActivity.class);
		hub.findViewById(R.id.textView2_add).performClick();
		Intent add = next(hub);
		ActivityController<Car_InfoTwoActivity> controller = Robolectric.buildActivity(Car_InfoTwoActivity.class, add).setup();
		controller.get().findViewById(R.id.CarPic1Btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = next(controller.get());
		// the form is recreated while the gallery is open; the picked photo arrives before onResume
		android.os.Bundle state = new android.os.Bundle();
		// Saves state and destroys the form, then builds a new one from that state, as when the
		// system recreates the form while the gallery is open.
		controller.pause().stop().saveInstanceState(state).destroy();
		controller = Robolectric.buildActivity(Car_InfoTwoActivity.class, add).create(state).start().restoreInstanceState(state).postCreate(state);
		final Car_InfoTwoActivity form = controller.get();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		Uri picked = Uri.parse("content://media/external/images/media/8");
		shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
		// The result is delivered before resume, with no plate typed yet, so the form must keep
		// the photo under its temp name until the plate is known.
		shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		controller.resume().visible();
		await(() -> ((ImageButton) form.findViewById(R.id.CarPic1Btn)).getDrawable() instanceof BitmapDrawable);
		// the plate typed after the photo names the saved car and its photo
		type(form, R.id.CarTablet1, "abc");
		type(form, R.id.CarTablet2, "1234");
		// Robolectric's native decodeFile leaves an empty file for each missing photo the form looks for; a device leaves none
		for (File blank : external("cathayins_b2c_car/temp").listFiles((dir, name) -> new File(dir, name).length() == 0))
			blank.delete();
		clickRight(form);
		assertTrue(external("cathayins_b2c_car/ABC-1234/ABC-1234_1.jpg").isFile());
		// The old photo in temp for another plate is not taken as slot 2 of this car.
		assertFalse(external("cathayins_b2c_car/ABC-1234/ABC-1234_2.jpg").exists());
		final Car_InfoTwoActivity edit = open(next(form));
		await(() -> ((ImageButton) edit.findViewById(R.id.CarPic1Btn)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void carFormRulesAndDefaultCar() {
		addCar("ABC", "1234");
		BasicSettingActivity hub = start(BasicSettingActivity.class);
		hub.findViewById(R.id.textView2_add).performClick();
		Car_InfoTwoActivity form = open(next(hub));
		type(form, R.id.CarTablet1, "XYZ");
		clickRight(form);
		assertEquals("請填寫車牌!!!", ShadowToast.getTextOfLatestToast());
		// Saving with no digit part, then with a non-digit part, only toasts.
		type(form, R.id.CarTablet2, "56.8");
		clickRight(form);
		assertEquals("請輸入正確車牌!!!", ShadowToast.getTextOfLatestToast());
		// The trailing space and lower case still match the saved ABC-1234, so plates are compared
		// after trimming and uppercasing.
		type(form, R.id.CarTablet1, "abc ");
		type(form, R.id.CarTablet2, "1234");
		clickRight(form);
		assertEquals("此車牌已存在，請用修改編輯!!!", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		// a second car takes the default only when ticked and confirmed
		type(form, R.id.CarTablet1, "XYZ");
		type(form, R.id.CarTablet2, "5678");
		form.findViewById(R.id.def).performClick();
		clickRight(form);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("XYZ-5678", prefs.getString("defaultCar", ""));
		// A third car saved without the box leaves the default where it was.
		addCar("KLM", "9");
		assertEquals("XYZ-5678", prefs.getString("defaultCar", ""));
	}

	// ---- job 5 ----

	@Test
	public void carPickerReturnsPlateToPolicyQuery() {
		addCar("ABC", "1234");
		Intent login = new Intent(app, PolicyQueryOneActivity.class).putExtra("user_id", "A123456789").putExtra("birthday", "80-01-01");
		PolicyQueryOneActivity query = open(login);
		// The car arrow starts the picker. A tap returns code 56, and the query fills both plate
		// fields from the result.
		query.findViewById(R.id.arrow_ID2).performClick();
		Intent pick = next(query);
		Car_InfoQueryActivity cars = open(pick);
		assertEquals("ABC-1234", row(cars, 0, R.id.text_CarNum));
		tap(cars, 0);
		assertEquals(56, shadowOf(cars).getResultCode());
		shadowOf(query).receiveResult(pick, 56, shadowOf(cars).getResultIntent());
		assertEquals("ABC", text(query, R.id.CarTablet1));
		assertEquals("1234", text(query, R.id.CarTablet2));
	}

	// ---- job 6 ----

	@Test
	public void savedPoliciesListOpenAndDelete() {
		// The list shows each saved policy's plate and its end date, as written by day(165).
		savePolicy("A123456789", "ABC-1234", 165);
		BasicSettingActivity hub = start(BasicSettingActivity.class);
		hub.findViewById(R.id.textView3).performClick();
		Ins_InfoOneActivity policies = open(next(hub));
		assertEquals("ABC-1234", row(policies, 0, R.id.text_car_number));
		assertEquals(day(165), row(policies, 0, R.id.text_ins_deadline));
		tap(policies, 0);
		Intent view = next(policies);
		assertEquals(PolicyQueryTwoActivity.class.getName(), target(view));
		// Opening a saved policy passes IsCanSave false, and the policy page then hides its save
		// button.
		assertFalse(view.getBooleanExtra("IsCanSave", true));
		assertEquals("A123456789", view.getStringExtra("rInsID"));
		Activity readOnly = open(view);
		assertEquals(View.INVISIBLE, readOnly.findViewById(R.id.actionBtn_02).getVisibility());

		policies.findViewById(R.id.actionBtn_02).performClick();
		policies = open(next(policies));
		tap(policies, 0);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("刪除成功", ShadowToast.getTextOfLatestToast());
		// Deleting the only policy empties its store, and the reopened list shows tv_no_data.
		assertTrue(saved.getAll().isEmpty());
		policies = open(next(policies));
		assertEquals(View.VISIBLE, policies.findViewById(R.id.tv_no_data).getVisibility());
	}

	// ---- job 7 ----

	@Test
	public void intersectionAlertSettings() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With permission granted and GPS on, switching broadcast on stores Y and starts
		// CytaRelService.
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		BasicSettingActivity hub = start(BasicSettingActivity.class);
		hub.findViewById(R.id.textView4).performClick();
		Danger_BroadcastOneActivity alerts = open(next(hub));
		assertEquals("開啟後，行經事故頻繁的路口時，將以通知或語音提醒您注意安全。", text(alerts, R.id.textview_introduction));
		alerts.findViewById(R.id.toggleBtnBroadcast).performClick();
		assertEquals("Y", prefs.getString("dangerBroadcast", ""));
		assertEquals(CytaRelService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		alerts.findViewById(R.id.toggleBtnNotification).performClick();
		// The two switches are stored separately: turning notification on and broadcast off leaves
		// Y and N. A reopened screen shows the stored states.
		alerts.findViewById(R.id.toggleBtnBroadcast).performClick();
		assertEquals("Y", prefs.getString("dangerNotification", ""));
		assertEquals("N", prefs.getString("dangerBroadcast", ""));
		alerts = open(new Intent(app, Danger_BroadcastOneActivity.class));
		assertFalse(((ToggleButton) alerts.findViewById(R.id.toggleBtnBroadcast)).isChecked());
		assertTrue(((ToggleButton) alerts.findViewById(R.id.toggleBtnNotification)).isChecked());

		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		alerts = open(new Intent(app, Danger_BroadcastOneActivity.class));
		assertFalse(alerts.isFinishing());
		String[] asked = shadowOf(alerts).getLastRequestedPermission().requestedPermissions;
		// -1 is PackageManager.PERMISSION_DENIED for both location permissions. A refusal toasts
		// and finishes the screen.
		alerts.onRequestPermissionsResult(0, asked, new int[] { -1, -1 });
		assertEquals("因您拒絕授予本功能必需取得之權限，故無法使用本功能。", ShadowToast.getTextOfLatestToast());
		assertTrue(alerts.isFinishing());
	}

	@Test
	public void alertWithLocationOffAsksFirst() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Danger_BroadcastOneActivity alerts = open(new Intent(app, Danger_BroadcastOneActivity.class));
		alerts.findViewById(R.id.toggleBtnNotification).performClick();
		// With every location provider off, each switch first asks through a dialog the user can't
		// dismiss.
		assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
		press(AlertDialog.BUTTON_NEGATIVE);
		// The negative answer toasts and stores nothing for the notification switch.
		assertEquals("未開啟定位服務，無法使用十大路口通知!!", ShadowToast.getTextOfLatestToast());
		assertEquals("", prefs.getString("dangerNotification", ""));
		alerts.findViewById(R.id.toggleBtnBroadcast).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Y", prefs.getString("dangerBroadcast", ""));
		// The positive answer still stores Y and then opens the system location settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next(alerts).getAction());
	}

	// ---- job 8 ----

	@Test
	public void shareToFacebookLineOrClipboard() {
		BasicSettingActivity hub = start(BasicSettingActivity.class);
		hub.findViewById(R.id.textView5).performClick();
		ShareApp_Activity share = open(next(hub));
		share.findViewById(R.id.button_share).performClick();
		Dialog options = ShadowDialog.getLatestDialog();
		assertTrue(options.isShowing());
		options.findViewById(R.id.imageview_fb).performClick();
		// Without the target app installed, each share option only toasts and starts nothing.
		assertEquals("您尚未安裝Facebook App,無法分享!!", ShadowToast.getTextOfLatestToast());
		options.findViewById(R.id.imageview_line).performClick();
		assertEquals("您尚未安裝Line App,無法分享!!", ShadowToast.getTextOfLatestToast());
		assertNull(next(share));

		install("com.facebook.katana");
		install("jp.naver.line.android");
		// Once the package is installed, the first option sends the share text straight to it as
		// ACTION_SEND.
		options.findViewById(R.id.imageview_fb).performClick();
		Intent fb = next(share);
		assertEquals(Intent.ACTION_SEND, fb.getAction());
		assertEquals("com.facebook.katana", fb.getPackage());
		assertEquals(share.getString(R.string.share_app_fb), fb.getStringExtra(Intent.EXTRA_TEXT));
		// The options dialog is opened again before each choice, since a choice may close it.
		share.findViewById(R.id.button_share).performClick();
		options.findViewById(R.id.imageview_line).performClick();
		Intent line = next(share);
		assertEquals("jp.naver.line.android.activity.selectchat.SelectChatActivity", target(line));
		assertEquals(share.getString(R.string.share_app_line), line.getStringExtra(Intent.EXTRA_TEXT));
		share.findViewById(R.id.button_share).performClick();
		// Copy puts the share link text on the clipboard and closes the options dialog.
		options.findViewById(R.id.imageview_copy).performClick();
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(share.getString(R.string.share_app_link), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertFalse(options.isShowing());
	}

	private void install(String packageName) {
		// Registers a minimal package with the shadow package manager, enough for the share screen
		// to find it installed.
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	// ---- job 9 ----

	@Test
	public void emergencyContactsSaveAndDial() {
		urgentContactsActivity contacts = start(urgentContactsActivity.class);
		assertEquals("儲存", ((TextView) contacts.findViewById(R.id.actionBtn_02)).getText().toString());
		int[] fields = { R.id.text_contact1, R.id.text_contact2, R.id.text_contact1_1, R.id.text_contact1_2, R.id.text_contact2_1,
				R.id.text_contact2_2 };
		String[] values = { "媽媽", "同事", "0911111111", "0222222222", "0933333333", "0244444444" };
		for (int k = 0; k < fields.length; k++) {
			type(contacts, fields[k], values[k]);
		}
		// Saving all six fields reopens the screen read-only with isEditable false, showing the
		// same values in disabled fields.
		clickRight(contacts);
		assertEquals("儲存成功", ShadowToast.getTextOfLatestToast());
		Intent reopened = next(contacts);
		assertFalse(reopened.getBooleanExtra("isEditable", true));
		contacts = open(reopened);
		for (int k = 0; k < fields.length; k++) {
			assertEquals(values[k], text(contacts, fields[k]));
			assertFalse(contacts.findViewById(fields[k]).isEnabled());
		}
		int[] buttons = { R.id.btn_free, R.id.btn_help, R.id.btn_contact1_1, R.id.btn_contact1_2, R.id.btn_contact2_1, R.id.btn_contact2_2 };
		// The first two buttons dial fixed numbers. The other four dial the saved phone fields in
		// order.
		String[] numbers = { "0800000456", "0800000123", values[2], values[3], values[4], values[5] };
		for (int k = 0; k < buttons.length; k++) {
			contacts.findViewById(buttons[k]).performClick();
			Intent dial = next(contacts);
			assertEquals(Intent.ACTION_DIAL, dial.getAction());
			assertEquals("tel:" + numbers[k], dial.getData().toString());
		}
		// The right button on the read-only screen reopens it for editing.
		clickRight(contacts);
		assertTrue(open(next(contacts)).findViewById(R.id.text_contact1).isEnabled());
	}

	// ---- job 10 ----

	@Test
	public void drivingSafetyPageLoadsAndReloads() {
		SafeGuideActivity page = start(SafeGuideActivity.class);
		WebView web = (WebView) page.findViewById(R.id.web_content);
		assertEquals("http://classroom.insurer.example/classroom_mobile.asp", shadowOf(web).getLastLoadedUrl());
		// A loading dialog shows while the page loads, and onPageFinished dismisses it.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		assertFalse(loading.isShowing());
		clickRight(page);
		// The right button reloads the page by loading script rather than the address again.
		assertEquals("javascript:window.location.reload(true)", shadowOf(web).getLastLoadedUrl());
		// turning the device while the page loads leaves no loading dialog behind
		ActivityController<SafeGuideActivity> turned = Robolectric.buildActivity(SafeGuideActivity.class).setup();
		loading = ShadowDialog.getLatestDialog();
		// Recreating the activity while loading must dismiss the dialog the first instance showed.
		turned.recreate();
		assertFalse(loading.isShowing());
	}
}
