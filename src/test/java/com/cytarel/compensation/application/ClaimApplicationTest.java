/*
 * Drives the claim application screens end to end under Robolectric, each test starting from a
 * fresh process and a freshly started BackendServer whose request log and stored claims the tests
 * inspect. Bundles built by stepOne and filled stand in for what earlier screens pass along, so
 * each screen can be started alone. Photo and record folders are created on disk under the apply
 * directory before the screen that reads them is built. Navigation is observed by popping started
 * intents and feeding results back with the request codes the screens use: 29, 77, 129 and 201.
 * Asynchronous work is awaited through waitFor rather than by idling the looper.
 */
package com.cytarel.compensation.application;

import com.cytarel.TestHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cytarel.compensation.apply.CompensationApplyActivity;
import com.cytarel.compensation.apply.CompensationApplyConfirm;
import com.cytarel.compensation.apply.CompensationApplyOneCities;
import com.cytarel.compensation.apply.CompensationApplyTwo;
import com.cytarel.compensation.apply.CompensationRecordOne;
import com.cytarel.main.R;
import com.cytarel.utils.DateActivity;
import com.cytarel.utils.DateTimeActivity;
import com.widget.wheel.insb2c.WheelView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.BackendServer;

/** The in-app claim application: consent, steps 1-3, signature, review and upload, saved records. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClaimApplicationTest {

	/**
	 * Recreated in every setup, so request logs and stored claims never carry over between tests.
	 */
	private BackendServer server;
	/**
	 * Root under external storage that holds one folder per application, named by its folder name.
	 */
	private File apply;

	/**
	 * Runs before each test. It resets the process, starts the backend and grants every permission
	 * the package requests, so camera and storage prompts never block a flow. It also clears
	 * toasts so toast() only sees ones raised by the test.
	 */
	@Before
	public void grant() throws Exception {
		TestHost.freshProcess();
		server = BackendServer.start();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		ShadowToast.reset();
		apply = new File(Environment.getExternalStorageDirectory(), "cathayins_b2c_apply");
	}

	// ---- helpers ----

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Delegates to TestHost.await and drops its boolean result; tests that need to assert on
		// the wait call TestHost.await directly.
		TestHost.await(done);
	}

	/**
	 * Waits until a started activity is queued, then pops it, so two calls in a row return two
	 * successive launches rather than the same one.
	 */
	private static Intent next(Activity a) throws InterruptedException {
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Waits for any toast, returns its text and then resets the shadow, so a later call cannot
	 * return the same toast again.
	 */
	private static String toast() throws InterruptedException {
		waitFor(() -> ShadowToast.getLatestToast() != null);
		String t = ShadowToast.getTextOfLatestToast();
		ShadowToast.reset();
		return t;
	}

	/**
	 * Returns an empty string when no dialog exists or it has been dismissed, so polling for a
	 * title inside waitFor never throws.
	 */
	private static String dialogTitle() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || !d.isShowing() ? "" : String.valueOf(shadowOf(d).getTitle());
	}

	/**
	 * Works for EditText fields as well, since EditText extends TextView.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Sets the text directly, without key events, so any input filters that react only to typing
	 * are not exercised.
	 */
	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/**
	 * Shifts today by the given number of days, then prefixes the pattern's output with the
	 * calendar year minus 1911. For example, the year 2000 gives the prefix 89, and with the
	 * pattern "-MM-dd" the month and day follow as "89-MM-dd".
	 */
	private static String roc(int daysFromToday, String pattern) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, daysFromToday);
		return (c.get(Calendar.YEAR) - 1911) + new SimpleDateFormat(pattern).format(c.getTime());
	}

	/**
	 * Creates missing parent folders first, so a photo can be written into a folder that does not
	 * exist yet. The image is a 64 by 48 blue JPEG at quality 90.
	 */
	private static void jpeg(File f) throws Exception {
		f.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** Draws a stroke on the signature pad and taps complete. */
	private static void sign(Activity sig) {
		// The pad is taken as the first child of the signature layout. One ACTION_MOVE event
		// carries five batched history points, with x going 30 to 70 and y going 25 to 45, so a
		// single dispatch draws a whole stroke before complete is tapped.
		View pad = ((LinearLayout) sig.findViewById(R.id.llySignature)).getChildAt(0);
		MotionEvent stroke = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 20, 20, 0);
		for (int i = 1; i <= 5; i++)
			stroke.addBatch(i * 10, 20 + i * 10, 20 + i * 5, 1, 1, 0);
		pad.dispatchTouchEvent(stroke);
		sig.findViewById(R.id.btnSignatureCompleted).performClick();
	}

	/**
	 * The ID joins the field number and the sequence, so ("HURT_CONDITON_SELF", 2, ...) gives
	 * "HURT_CONDITON_SELF_2". That is the key the review test expects to be marked "V" in the
	 * uploaded claim.
	 */
	private static Map<String, Object> condition(String fieldNo, int seq, String name, String product, boolean checked) {
		Map<String, Object> m = new HashMap<>();
		m.put("FIELD_NO", fieldNo);
		m.put("SEQ_NO", String.valueOf(seq));
		m.put("FIELD_NAME", name);
		m.put("PRODUCT_CODE", product);
		m.put("Checked", checked);
		m.put("ID", fieldNo + "_" + seq);
		return m;
	}

	/** What CompensationNewApplyOne hands to step two after the insured check (handler case 4). */
	private static Bundle stepOne(String folder, String carNo) {
		// The birthday stays in the year-minus-1911 form "69-05-20", while the accident time is
		// yesterday at 10:00. Driver fields are put in as empty strings so step two reads present
		// keys.
		Bundle b = new Bundle();
		b.putString("folderName", folder);
		b.putString("IDNTFCTN_TYPE", "1");
		b.putString("INSURED_ID", "A123456789");
		b.putString("INSURED_BIRTHDAY", "69-05-20");
		b.putString("INSURED_DATE_TIME", roc(-1, "-MM-dd") + " 10:00:00");
		b.putString("CAR_NO", carNo);
		for (String k : new String[] {"APPLLTE_DIV_NO", "ACCIDENT_PROCESS", "DRIVER_PHONE", "DRIVER_EMAIL", "DRIVER_MARRIAGE",
				"DRIVER_RELATIVE_INSURED", "INSURED_PLACE", "INSURED_CONTEXT", "DRIVER_ID", "DRIVER_BIRTHDAY"})
			b.putString(k, "");
		b.putString("PRODUCT_CODE", "C");
		b.putString("REPORT_FROM", "10");
		b.putSerializable("arrayConditionList", new ArrayList<Map>());
		return b;
	}

	/** The 20-key bundle with step two filled, as step two hands it to step three. */
	private static Bundle filled(String folder, String carNo) {
		// Overwrites the empty step-one values. Three conditions are checked and one is not, so
		// screens that join checked names can be told apart from ones that list every row.
		Bundle b = stepOne(folder, carNo);
		b.putString("APPLLTE_DIV_NO", "A03");
		b.putString("ACCIDENT_PROCESS", "1");
		b.putString("DRIVER_NAME", "王大明");
		b.putString("DRIVER_PHONE", "0912345678");
		b.putString("DRIVER_EMAIL", "owner@example.com");
		b.putString("DRIVER_MARRIAGE", "Y");
		b.putString("DRIVER_RELATIVE_INSURED", "1");
		b.putString("INSURED_PLACE", "台中市市政路口");
		b.putString("INSURED_CONTEXT", "停等紅燈遭追撞");
		b.putString("DRIVER_ID", "A123456789");
		b.putString("DRIVER_BIRTHDAY", "69-05-20");
		ArrayList<Map> list = new ArrayList<>();
		list.add(condition("HURT_CONDITON_SELF", 2, "車尾受損", "LOSE", true));
		list.add(condition("HURT_CONDITON_SELF", 3, "無人受傷", "PERSON", true));
		list.add(condition("HURT_CONDITON_OPPOSITE", 2, "對方無人受傷", "PERSON", true));
		list.add(condition("HURT_CONDITON_OPPOSITE", 1, "對方車輛受損", "LOSE", false));
		b.putSerializable("arrayConditionList", list);
		return b;
	}

	/** A folder holding the four document photos and the signature of an application. */
	private File photos(String folder, String carNo) throws Exception {
		// Slots 1 to 5 are written, with slot 5 being the file the signature screen produces, so
		// review and upload find every file they need without going through the camera.
		File dir = new File(apply, folder);
		for (int slot = 1; slot <= 5; slot++)
			jpeg(new File(dir, carNo + "_" + slot + ".jpg"));
		return dir;
	}

	private static JSONObject record(File dir) throws Exception {
		// The record is a JSON file inside the folder that has the folder's own name, read as
		// UTF-8.
		return new JSONObject(new String(Files.readAllBytes(new File(dir, dir.getName()).toPath()), StandardCharsets.UTF_8));
	}

	/** Takes a photo for a slot of step two: the camera writes the file it was given, then the screen comes back. */
	private static void camera(ActivityController<CompensationNewApplyTwo> c, int button, File photo) throws Exception {
		// Option 0 of the source dialog is the camera. The controller is paused and stopped while
		// the photo file is written, as when the camera app is in front, and the result is
		// delivered before resuming. The wait ends only when a copy prefixed "Resize" appears
		// beside the photo.
		Activity two = c.get();
		two.findViewById(button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent shot = shadowOf(two).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
		c.pause().stop();
		jpeg(photo);
		shadowOf(two).receiveResult(shot, Activity.RESULT_OK, null);
		c.start().resume();
		waitFor(() -> new File(photo.getParent(), "Resize" + photo.getName()).exists());
	}

	// ---- flows ----

	@Test
	public void consentThenStepOneChecksInsured() throws Exception {
		// Login extras carry the ID and the year-minus-1911 birthday that step one shows as
		// prefilled.
		Bundle login = new Bundle();
		login.putString("user_id", "A123456789");
		login.putString("birthday", "69-05-20");
		Activity confirm = Robolectric.buildActivity(CompensationApplyConfirm.class, new Intent().putExtras(login)).setup().get();
		confirm.findViewById(R.id.but_yes).performClick();
		Intent toOne = next(confirm);
		assertEquals(CompensationNewApplyOne.class.getName(), toOne.getComponent().getClassName());

		Activity one = Robolectric.buildActivity(CompensationNewApplyOne.class, toOne).setup().get();
		assertEquals("A123456789", text(one, R.id.et_driver_mail));
		assertEquals("69-05-20", text(one, R.id.et_Birthday));
		// Lower-case plate parts are typed; the assertion on CAR_NO below expects them upper-cased
		// and joined with a dash.
		type(one, R.id.et_CarTablet1, "abc");
		type(one, R.id.et_CarTablet2, "1234");
		one.findViewById(R.id.et_mClaimDte).performClick();
		Intent picker = shadowOf(one).getNextStartedActivity();
		assertEquals(DateTimeActivity.class.getName(), picker.getComponent().getClassName());
		String when = roc(-1, "-MM-dd") + " 10:30:00";
		// Request code 29 with a "datestr" extra is how the date-time picker reply is delivered,
		// and the field shows the string unchanged.
		shadowOf(one).receiveResult(picker, 29, new Intent().putExtra("datestr", when));
		assertEquals(when, text(one, R.id.et_mClaimDte));

		one.findViewById(R.id.btnNextStep).performClick();
		Intent toTwo = next(one);
		assertEquals(CompensationNewApplyTwo.class.getName(), toTwo.getComponent().getClassName());
		// Step one must have finished, so going back from step two cannot return to a stale form.
		assertTrue(TestHost.await(() -> !TestHost.running(CompensationNewApplyOne.class)));
		assertEquals("ABC-1234", toTwo.getStringExtra("CAR_NO"));
		assertEquals("69-05-20", toTwo.getStringExtra("INSURED_BIRTHDAY"));
		assertTrue(new File(apply, toTwo.getStringExtra("folderName")).isDirectory());
		// The folder name is four digits followed by five two-digit groups joined by underscores,
		// and the folder must already exist on disk.
		assertTrue(toTwo.getStringExtra("folderName").matches("\\d{4}(_\\d{2}){5}"));
		assertTrue(server.requests.contains("/api/car/policy/validity"));
		assertTrue(server.requests.contains("/mobile/sqlite/MOBILE_DB.sqlite"));
	}

	@Test
	public void stepTwoDriverConditionsAndClaimSite() throws Exception {
		// A fixed folder name, distinct in each test, keeps the tests' files apart under the same
		// root.
		String folder = "2026_03_04_05_06_07";
		Activity two = Robolectric.buildActivity(CompensationNewApplyTwo.class, new Intent().putExtras(stepOne(folder, "ABC-1234"))).setup().get();
		type(two, R.id.et_driver_name, "王大明");
		type(two, R.id.et_driver_phone, "0912345678");
		type(two, R.id.et_driver_mail, "owner@example.com");
		two.findViewById(R.id.et_relationship).performClick();
		// Index 1 of the relationship dialog shows "配偶", while the stored code "1" used elsewhere
		// shows "本人", so dialog positions and codes differ.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("配偶", text(two, R.id.et_relationship));
		two.findViewById(R.id.et_handle).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("已報警處理", text(two, R.id.et_handle));

		two.findViewById(R.id.et_content).performClick();
		Intent pick = shadowOf(two).getNextStartedActivity();
		Activity sel = Robolectric.buildActivity(AccidentConditionSelector.class, pick).setup().get();
		ListView rows = (ListView) sel.findViewById(R.id.listview);
		// Only rows whose view type is 0 are matched by FIELD_NAME and clicked; other rows are
		// skipped even if they carry a matching name.
		for (String name : new String[] {"車頭受損", "駕駛受傷", "對方人員受傷"})
			for (int i = 0; i < rows.getCount(); i++)
				if (rows.getAdapter().getItemViewType(i) == 0 && name.equals(((Map) rows.getItemAtPosition(i)).get("FIELD_NAME")))
					shadowOf(rows).performItemClick(i);
		sel.findViewById(R.id.actionBtn_02).performClick();
		// The selector replies with code 129, and step two joins the chosen names in click order
		// with commas.
		assertEquals(129, shadowOf(sel).getResultCode());
		shadowOf(two).receiveResult(pick, 129, shadowOf(sel).getResultIntent());
		assertEquals("車頭受損,駕駛受傷,對方人員受傷", text(two, R.id.et_content));

		two.findViewById(R.id.text_mClaimSite).performClick();
		Intent site = shadowOf(two).getNextStartedActivity();
		Activity cities = Robolectric.buildActivity(CompensationApplyOneCities.class, site).setup().get();
		((WheelView) cities.findViewById(R.id.county)).setCurrentItem(1);
		ListView stores = (ListView) cities.findViewById(R.id.radius_list);
		// The store list fills only after queued main-looper work runs, so the count is checked
		// after idling.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, stores.getCount());
		shadowOf(stores).performItemClick(0);
		// Picking a store returns code 77 at once, and step two shows the store's name.
		assertEquals(77, shadowOf(cities).getResultCode());
		shadowOf(two).receiveResult(site, 77, shadowOf(cities).getResultIntent());
		assertEquals("台中服務中心", text(two, R.id.text_mClaimSite));

		two.findViewById(R.id.et_driver_bir).performClick();
		Intent bir = shadowOf(two).getNextStartedActivity();
		assertEquals(DateActivity.class.getName(), bir.getComponent().getClassName());
		shadowOf(two).receiveResult(bir, 29, new Intent().putExtra("datestr", "70-01-02"));
		assertEquals("70-01-02", text(two, R.id.et_driver_bir));
		type(two, R.id.et_accident_place, "台中市市政路口");
		type(two, R.id.et_accident_proceduree, "停等紅燈遭追撞");
		type(two, R.id.et_driver_id, "A123456789");
		// No photos have been attached, so moving on stops at a toast instead of starting step
		// three.
		two.findViewById(R.id.btnNextStep).performClick();
		assertEquals("請上傳行照!!!", toast());
	}

	@Test
	public void stepThreePhotosAndSignature() throws Exception {
		// The folder is deliberately not created yet, so the first signature save fails.
		String folder = "2026_03_04_05_06_08";
		File dir = new File(apply, folder);
		Activity three = Robolectric.buildActivity(CompensationNewApplyThree.class, new Intent().putExtras(filled(folder, "ABC-1234"))).setup().get();
		// A signature that can't be written (its folder is missing) is said, and the pad stays open.
		Activity unsaved = Robolectric.buildActivity(CompensationApplySignature.class).setup().get();
		sign(unsaved);
		assertEquals("簽名儲存失敗!!!", toast());
		assertFalse(unsaved.isFinishing());
		// The folder must exist before photos and the real signature are written into it.
		dir.mkdirs();
		// Step three's back button hands the form back to step two, which keeps the application's folder.
		three.onBackPressed();
		// The bundle carries only the code "A03" and the relation code "1", yet step two shows the
		// site name and "本人", so both are looked up from the codes.
		ActivityController<CompensationNewApplyTwo> c = Robolectric.buildActivity(CompensationNewApplyTwo.class, next(three)).setup();
		Activity two = c.get();
		assertEquals("本人", text(two, R.id.et_relationship));
		assertEquals("台中服務中心", text(two, R.id.text_mClaimSite));

		camera(c, R.id.CarPic1Btn, new File(dir, "ABC-1234_1.jpg"));
		two.findViewById(R.id.CarPic2Btn).performClick();
		// Option 1 of the source dialog opens the gallery through ACTION_GET_CONTENT instead of
		// the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = shadowOf(two).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/picked.jpg");
		jpeg(picked);
		c.pause().stop();
		// The picked file lies outside the application folder; the wait below expects a resized
		// copy saved under slot 2's name inside it.
		shadowOf(two).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		c.start().resume();
		waitFor(() -> new File(dir, "ResizeABC-1234_2.jpg").exists());
		camera(c, R.id.CarPic3Btn, new File(dir, "ABC-1234_3.jpg"));
		camera(c, R.id.CarPic4Btn, new File(dir, "ABC-1234_4.jpg"));
		assertNotNull(((ImageButton) two.findViewById(R.id.CarPic2Btn)).getDrawable());

		two.findViewById(R.id.btnNextStep).performClick();
		Intent toThree = next(two);
		assertEquals(CompensationNewApplyThree.class.getName(), toThree.getComponent().getClassName());
		assertTrue(TestHost.await(() -> !TestHost.running(CompensationNewApplyTwo.class)));
		three = Robolectric.buildActivity(CompensationNewApplyThree.class, toThree).setup().get();
		three.findViewById(R.id.actionBtn_02).performClick();
		// Submitting is refused until a signature exists.
		assertEquals("請先簽署後才可送出!!!", toast());

		three.findViewById(R.id.button_sign).performClick();
		Intent signIntent = shadowOf(three).getNextStartedActivity();
		Activity sig = Robolectric.buildActivity(CompensationApplySignature.class, signIntent).setup().get();
		sign(sig);
		// The signature screen answers with code 201 and a "path" extra naming slot 5 of the plate
		// in the application folder.
		assertEquals(201, shadowOf(sig).getResultCode());
		File signature = new File(dir, "ABC-1234_5.jpg");
		assertEquals(signature.getPath(), shadowOf(sig).getResultIntent().getStringExtra("path"));
		assertTrue(signature.length() > 0);
		shadowOf(three).receiveResult(signIntent, 201, shadowOf(sig).getResultIntent());
		// The sign image becomes visible only once the 201 result reaches step three, and only
		// then does submit open the review screen.
		assertEquals(View.VISIBLE, three.findViewById(R.id.imageView_sign).getVisibility());
		three.findViewById(R.id.actionBtn_02).performClick();
		assertEquals(CompensationApplyState.class.getName(), next(three).getComponent().getClassName());
	}

	@Test
	public void reviewUploadsAndShowsSuccess() throws Exception {
		String folder = "2026_03_04_05_06_09";
		// Review reads photos from disk, so all five slots are written before the screen starts.
		File dir = photos(folder, "ABC-1234");
		Activity state = Robolectric.buildActivity(CompensationApplyState.class, new Intent().putExtras(filled(folder, "ABC-1234"))).setup().get();
		assertEquals("本人", text(state, R.id.textview_relation));
		assertEquals("台中服務中心", text(state, R.id.textview_apply_place));
		assertEquals("車尾受損", text(state, R.id.textview_condition1));
		// The driver birthday "69-05-20" is shown as 1980-05-20, since 69 + 1911 = 1980.
		assertEquals("1980-05-20", text(state, R.id.textview_driver_bir));
		state.findViewById(R.id.actionBtn_02).performClick();
		Intent result = next(state);
		assertEquals(CompensationApplyTwo.class.getName(), result.getComponent().getClassName());
		// Review must finish after the upload, so back from the result screen cannot resubmit.
		assertTrue(TestHost.await(() -> !TestHost.running(CompensationApplyState.class)));
		assertEquals("Y", result.getStringExtra("UploadIsOk"));
		Activity done = Robolectric.buildActivity(CompensationApplyTwo.class, result).setup().get();
		assertEquals("申請成功!!", text(done, R.id.text_title));

		JSONObject saved = record(dir);
		assertEquals("Y", saved.getString("isUploadOK"));
		// The condition list is saved as a JSON string inside the record, so it is parsed a second
		// time.
		assertEquals("車尾受損", new JSONArray(saved.getString("arrayConditionList")).getJSONObject(0).getString("FIELD_NAME"));
		// The stored record's REPORT_NUMBER is the key under which the backend kept the uploaded
		// claim.
		JSONObject sent = server.claims.get(saved.getString("REPORT_NUMBER"));
		assertEquals("1980-05-20", sent.getJSONObject("DTAAA020").getString("INSURED_BIRTHDAY"));
		assertEquals("V", sent.getJSONObject("DTAAA023").getString("HURT_CONDITON_SELF_2"));
		// After the upload, the folder also holds a zip named after the folder and a sixth slot
		// image.
		assertTrue(new File(dir, folder + ".zip").isFile());
		assertTrue(new File(dir, "ABC-1234_6.jpg").isFile());
	}

	@Test
	public void savedRecordsWithoutReadableFolderHaveNone() throws Exception {
		// a file where the records' folder goes: it can't be made nor listed
		Files.write(apply.toPath(), new byte[0]);
		// With nothing to list, the screen stays open and shows a toast instead of finishing.
		assertFalse(Robolectric.buildActivity(CompensationRecordOne.class, new Intent()).setup().get().isFinishing());
		assertEquals("尚未建立任何備案紀錄！", toast());
	}

	@Test
	public void savedRecordsNewestFirstOpenReuploadDelete() throws Exception {
		// Two saved records are written, each with its own folder name; the later-named one must
		// come first in the list.
		for (String folder : new String[] {"2026_01_05_10_00_00", "2026_12_01_09_00_00"}) {
			File dir = photos(folder, "ABC-1234");
			JSONObject r = new JSONObject();
			Bundle b = filled(folder, "ABC-1234");
			for (String k : b.keySet())
				r.put(k, k.equals("arrayConditionList") ? new JSONArray((ArrayList) b.getSerializable(k)).toString() : b.getString(k));
			// Dates are stored in full-year form: the leading digits of the accident time are
			// replaced with the current calendar year, and the birthday is given as 1980-05-20.
			r.put("INSURED_BIRTHDAY", "1980-05-20").put("INSURED_DATE_TIME", b.getString("INSURED_DATE_TIME").replaceFirst("^\\d+", String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
			// isUploadOK "N" with isAddable "Y" marks a record that can be uploaded again from the
			// list.
			r.put("DRIVER_BIRTHDAY", "1980-05-20").put("FOLDER_NAME", folder).put("REPORT_NUMBER", "").put("isAddable", "Y").put("isUploadOK", "N")
					.put("UPLOAD_RESULT", "上傳失敗").put("apply_DATETIME", folder).put("rShowDate", folder);
			Files.write(new File(dir, folder).toPath(), r.toString().getBytes(StandardCharsets.UTF_8));
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, folder + ".zip")))) {
				// The zip holds slot 1 under a name prefixed with "T".
				zip.putNextEntry(new ZipEntry("TABC-1234_1.jpg"));
				zip.write(Files.readAllBytes(new File(dir, "ABC-1234_1.jpg").toPath()));
			}
		}
		// The claims menu's records entry opens the list.
		Activity menu = Robolectric.buildActivity(CompensationApplyActivity.class).setup().get();
		// textView3 on the claims menu is the entry that opens the records list.
		menu.findViewById(R.id.textView3).performClick();
		Intent records = next(menu);
		assertEquals(CompensationRecordOne.class.getName(), records.getComponent().getClassName());
		Activity list = Robolectric.buildActivity(CompensationRecordOne.class, records).setup().get();
		// The list is the first child of main_layout, not a view with its own ID.
		ListView rows = (ListView) ((LinearLayout) list.findViewById(R.id.main_layout)).getChildAt(0);
		assertEquals(2, rows.getCount());
		assertEquals("2026_12_01_09_00_00", ((Map) rows.getItemAtPosition(0)).get("FOLDER_NAME"));
		shadowOf(rows).performItemClick(0);
		Intent open = shadowOf(list).getNextStartedActivity();
		Activity rec = Robolectric.buildActivity(CompensationNewRecordTwo.class, open).setup().get();
		assertEquals("台中服務中心", text(rec, R.id.text_mClaimSite));
		// Only the three checked conditions are joined; the unchecked fourth one is left out.
		assertEquals("車尾受損,無人受傷,對方無人受傷", text(rec, R.id.text_content));
		// Before Android N the viewer is handed the photo as a file.
		int sdk = Build.VERSION.SDK_INT;
		// The SDK level is lowered only around the click and restored right after, so the rest of
		// the test runs at the normal level.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
		rec.findViewById(R.id.CarPic1Btn).performClick();
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		assertEquals("file", shadowOf(rec).getNextStartedActivity().getData().getScheme());
		rec.findViewById(R.id.actionBtn_02).performClick();
		Intent result = next(rec);
		assertEquals("Y", result.getStringExtra("UploadIsOk"));
		// Re-uploading rewrites the same record file, marking it uploaded and keeping the
		// condition list as a string.
		JSONObject saved = record(new File(apply, "2026_12_01_09_00_00"));
		assertEquals("上傳成功", saved.getString("UPLOAD_RESULT"));
		assertEquals("車尾受損", new JSONArray(saved.getString("arrayConditionList")).getJSONObject(0).getString("FIELD_NAME"));
		assertTrue(server.claims.containsKey(saved.getString("REPORT_NUMBER")));

		// The "isDelable" extra puts the list in delete mode, where tapping a row asks for
		// confirmation.
		Activity edit = Robolectric.buildActivity(CompensationRecordOne.class, new Intent().putExtra("isDelable", true)).setup().get();
		rows = (ListView) ((LinearLayout) edit.findViewById(R.id.main_layout)).getChildAt(0);
		// Rows are newest first, so position 1 is the older record.
		shadowOf(rows).performItemClick(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Deletion finishes only after queued main-looper work runs, so the folder check follows
		// the idle.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(apply, "2026_01_05_10_00_00").exists());
		assertEquals("刪除成功", toast());
	}

	// ---- rules ----

	@Test
	public void stepOneRefusesUninsuredAndKeepsLoginOnBack() throws Exception {
		Bundle login = new Bundle();
		login.putString("user_id", "A123456789");
		login.putString("birthday", "69-05-20");
		Activity one = Robolectric.buildActivity(CompensationNewApplyOne.class, new Intent().putExtras(login)).setup().get();
		type(one, R.id.et_CarTablet1, "ABC");
		type(one, R.id.et_CarTablet2, "1234");
		// Typing the time skips the picker; it is yesterday in year-minus-1911 form, so only the
		// ID decides the first two outcomes.
		type(one, R.id.et_mClaimDte, roc(-1, "-MM-dd") + " 10:30:00");
		// A six-character ID fails the format check before any request is made.
		type(one, R.id.et_driver_mail, "A12345");
		one.findViewById(R.id.btnNextStep).performClick();
		assertEquals("請輸入正確身分證!!!", toast());
		type(one, R.id.et_driver_mail, "B223456782");
		one.findViewById(R.id.btnNextStep).performClick();
		// The policyholder check is asynchronous, so the test polls until the refusal dialog's
		// title appears.
		waitFor(() -> dialogTitle().equals("非範例產險保戶"));
		assertEquals("非範例產險保戶", dialogTitle());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		type(one, R.id.et_driver_mail, "A123456789");
		// About 400 days back, the accident date falls outside the policy period and no screen is
		// started.
		type(one, R.id.et_mClaimDte, roc(-400, "-MM-dd") + " 10:30:00");
		one.findViewById(R.id.btnNextStep).performClick();
		assertEquals("出險日不在保險期間內", toast());
		assertEquals(null, shadowOf(one).getNextStartedActivity());

		// Back from step one starts the consent screen, and its login values must survive into
		// step one again.
		one.onBackPressed();
		// A default car saved with no dash in its number leaves the plate to be typed.
		RuntimeEnvironment.getApplication().getSharedPreferences("cathayins_b2c_Preference", Context.MODE_PRIVATE).edit().putString("defaultCar", "ABC1234").commit();
		File car = new File(Environment.getExternalStorageDirectory(), "cathayins_b2c_car/ABC1234/ABC1234");
		car.getParentFile().mkdirs();
		Files.write(car.toPath(), "{\"CarNum\":\"ABC1234\"}".getBytes(StandardCharsets.UTF_8));
		Activity confirm = Robolectric.buildActivity(CompensationApplyConfirm.class, next(one)).setup().get();
		confirm.findViewById(R.id.but_yes).performClick();
		Activity again = Robolectric.buildActivity(CompensationNewApplyOne.class, next(confirm)).setup().get();
		assertEquals("A123456789", text(again, R.id.et_driver_mail));
		assertEquals("", text(again, R.id.et_CarTablet1));
	}

	@Test
	public void stepTwoChecksPhoneLengthsConditionsAndBirthdayPicker() throws Exception {
		Activity two = Robolectric.buildActivity(CompensationNewApplyTwo.class, new Intent().putExtras(filled("2026_03_04_05_06_10", "ABC-1234"))).setup().get();
		// A number that does not start with 09 is refused before its length is checked.
		type(two, R.id.et_driver_phone, "0212345678");
		two.findViewById(R.id.btnNextStep).performClick();
		assertEquals("駕駛人手機號碼格式錯誤，須為09開頭之手機號碼!!!", toast());
		// Nine digits pass the prefix check but fail the length check.
		type(two, R.id.et_driver_phone, "091234567");
		two.findViewById(R.id.btnNextStep).performClick();
		assertEquals("駕駛人手機號碼長度過短，請確認輸入的駕駛人手機號碼!!!", toast());
		type(two, R.id.et_driver_phone, "0912345678");
		// Thirty-one characters exceed the 30-character limit, which is reported in a dialog
		// rather than a toast.
		type(two, R.id.et_accident_place, "1234567890123456789012345678901");
		two.findViewById(R.id.btnNextStep).performClick();
		waitFor(() -> dialogTitle().equals("貼心提醒"));
		assertEquals("事故地點字數超過30字\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		Bundle none = stepOne("2026_03_04_05_06_11", "ABC-1234");
		Activity fresh = Robolectric.buildActivity(CompensationNewApplyTwo.class, new Intent().putExtras(none)).setup().get();
		fresh.findViewById(R.id.et_driver_bir).performClick();
		Bundle params = shadowOf(fresh).getNextStartedActivity().getBundleExtra("PARAMS");
		// With no driver birthday, the picker opens at the current calendar year minus 1911 minus
		// 20.
		assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 1911 - 20, params.getInt("mYear"));
		fresh.findViewById(R.id.et_content).performClick();
		Activity sel = Robolectric.buildActivity(AccidentConditionSelector.class, shadowOf(fresh).getNextStartedActivity()).setup().get();
		ListView rows = (ListView) sel.findViewById(R.id.listview);
		// Choosing only the row at position 1 is refused, and the selector stays open.
		shadowOf(rows).performItemClick(1);
		sel.findViewById(R.id.actionBtn_02).performClick();
		assertEquals("請選擇至少一個我方人員的事故樣態!!!", toast());
		assertFalse(sel.isFinishing());
	}

	@Test
	public void failedUploadKeepsRecordForLater() throws Exception {
		String folder = "2026_03_04_05_06_12";
		// With plate XYZ-9999 the upload reports "N", which drives the failure path.
		File dir = photos(folder, "XYZ-9999");
		Activity state = Robolectric.buildActivity(CompensationApplyState.class, new Intent().putExtras(filled(folder, "XYZ-9999"))).setup().get();
		state.findViewById(R.id.actionBtn_02).performClick();
		Intent result = next(state);
		assertEquals("N", result.getStringExtra("UploadIsOk"));
		Activity failed = Robolectric.buildActivity(CompensationApplyTwo.class, result).setup().get();
		assertEquals("申請失敗!!", text(failed, R.id.text_title));
		JSONObject saved = record(dir);
		// A failed upload still saves the record, with isAddable "Y" and the birthday in full-year
		// form, so it can be uploaded later from the list.
		assertEquals("N", saved.getString("isUploadOK"));
		assertEquals("Y", saved.getString("isAddable"));
		assertEquals("1980-05-20", saved.getString("INSURED_BIRTHDAY"));

		Activity again = Robolectric.buildActivity(CompensationApplyState.class, new Intent().putExtras(filled(folder, "XYZ-9999"))).setup().get();
		// Back from review hands the form on with isAddable false.
		again.onBackPressed();
		assertFalse(next(again).getBooleanExtra("isAddable", true));
	}
}
