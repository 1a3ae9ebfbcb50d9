/*
 * Drives the accident-help screens under Robolectric, one flow per test: the menu through the
 * helper's first three steps to the step-4 hub, the location report with a map pick and a send to
 * the back end, the form checks and send failures, the hub's done markers, the voice memo,
 * recorder and geocoder failures, and the permission queue. Each test chains screens by taking the
 * intent an activity started and building the next activity from it, with the main looper run
 * after every step so posted work is done before asserting. State shared between screens lives on
 * external storage in the "proceeding" JSON file under root, which several tests write themselves
 * to set up a case. Every point is geocoded by TestHost.AddressLookup into an address that
 * contains its own coordinates, so expected addresses follow from the tapped or reported position.
 */
package com.cytarel.Report_Step;

import com.cytarel.TestHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cytarel.InsPicsFileMgr.capture_uploadInspics_Activity;
import com.cytarel.common.activity.FunctionList;
import com.cytarel.compensation.apply.CompensationApplyActivity;
import com.cytarel.history.activity.HistoryActivity;
import com.cytarel.location.WhereAmIActivity;
import com.cytarel.main.R;
import com.cytarel.utils.AppFileStore;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** The accident helper: intro and steps 1-3, the step 4 hub, locate and report (with the map), the result page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.AddressLookup.class)
public class AccidentHelperTest {

	/**
	 * Granted before every test; the permission tests deny some of them again so a screen has to
	 * ask.
	 */
	public static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO,
			Manifest.permission.READ_PHONE_STATE};

	/**
	 * Its shadow grants and denies permissions and records which activities were started; its
	 * SharedPreferences are what the report screen reads its defaults from.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The screens keep the "proceeding" case file here, plus one folder per case named by that
	 * file's FILE entry, where the recording and the memo go.
	 */
	private final File root = new File(Environment.getExternalStorageDirectory(), "cathayins_b2c");

	@Before
	public void grant() throws Exception {
		// Granted up front so screens that check permissions on start go on without a request; a
		// test that wants a request denies again after this.
		shadowOf(app).grantPermissions(PERMISSIONS);
		// Runs after granting, so each test also starts with an empty permission queue; otherwise
		// a request an earlier test left unanswered would keep this test's requests from being
		// made.
		TestHost.freshProcess();
	}

	/**
	 * Takes the intent off the shadow's queue of started activities, so each call returns the next
	 * one and null once none is left.
	 */
	public static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Fails with a NullPointerException, and so fails the test, when the screen started nothing.
	 */
	public static String nextClass(Activity a) {
		return next(a).getComponent().getClassName();
	}

	public static void idle() {
		// Runs the tasks due now on the main looper, such as dialogs, toasts and results a worker
		// thread posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String text(Activity a, int id) {
		// The cast also covers EditText, so typed and prefilled field values can be read the same
		// way.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start, resume and visible; the idle after it
		// runs what those callbacks posted.
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return a;
	}

	/** Waits until a screen's worker thread has started the next screen. */
	public static Intent awaitNext(Activity a) throws InterruptedException {
		// At most 300 rounds of 50 ms, about fifteen seconds; each round idles first because the
		// worker hands its result to the main looper, where the next screen is started.
		for (int i = 0; i < 300; i++) {
			idle();
			Intent next = next(a);
			if (next != null)
				return next;
			Thread.sleep(50);
		}
		throw new AssertionError("no screen started");
	}

	/**
	 * which is a dialog button constant such as AlertDialog.BUTTON_POSITIVE; the idle runs what
	 * the button's listener posted.
	 */
	public static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		idle();
	}

	private JSONObject proceeding() throws Exception {
		// Read as UTF-8 because the file holds Chinese addresses; fails when no case file exists.
		return new JSONObject(new String(Files.readAllBytes(new File(root, "proceeding").toPath()), "UTF-8"));
	}

	@Test
	public void helperStepsLeadFromMenuToStepFour() throws Exception {
		Activity menu = start(FunctionList.class, null);
		View helper = menu.findViewById(R.id.acr_report_helper);
		// The menu item is driven by a down and then an up touch at (1,1) rather than by
		// performClick.
		helper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		helper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		Intent intro = next(menu);
		assertEquals(Report_StepIntroActivity.class.getName(), intro.getComponent().getClassName());

		Activity rsi = start(Report_StepIntroActivity.class, intro);
		rsi.findViewById(R.id.textView2).performClick();
		assertEquals(CompensationApplyActivity.class.getName(), nextClass(rsi));
		// A new intro screen from the same intent, to take the other option.
		rsi = start(Report_StepIntroActivity.class, intro);
		rsi.findViewById(R.id.textView1).performClick();
		Intent one = next(rsi);

		Activity ah1 = start(Act_helperOneActivity.class, one);
		// The safety warning shows as the step-one screen starts and is answered before the injury
		// question.
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("本APP將協助引導您依序完成事故現場處理與定位、拍照、備忘等步驟，但請您務必確保自身安全狀態下，才繼續進行。", shadowOf(warning).getMessage().toString());
		click(warning, AlertDialog.BUTTON_POSITIVE);
		// Answering yes to injuries sends IS_HURT "1" on to step two.
		ah1.findViewById(R.id.hurtbutton_Yes).performClick();
		Intent two = next(ah1);
		assertEquals("1", two.getStringExtra("IS_HURT"));

		Activity ah2 = start(Act_helperTwoActivity.class, two);
		// With someone hurt, step two adds the line about telling the police; the address line is
		// filled only after the GPS position arrives.
		assertEquals("－告知警方有人受傷，請其通報救護車。", text(ah2, R.id.content3_1));
		TestHost.fix(25.0478, 121.517);
		assertEquals("－目前地址:台北市中正區(25.0478,121.517)", text(ah2, R.id.referenceAddress));
		ah2.findViewById(R.id.btn_call).performClick();
		// The call button starts a dial intent whose data is the tel: URI.
		assertEquals("tel:110", next(ah2).getData().toString());
		ah2.findViewById(R.id.btn_next).performClick();

		Activity ah3 = start(Act_helperThreeActivity.class, next(ah2));
		assertEquals("保持現場完整、等候警方處理", text(ah3, R.id.title));
		assertEquals(View.VISIBLE, ah3.findViewById(R.id.content2).getVisibility());
		ah3.findViewById(R.id.btn_next).performClick();
		assertEquals(Act_helperFourActivity.class.getName(), nextClass(ah3));

		// An unfinished case found on a new start: "否" discards it and starts anew.
		root.mkdirs();
		// A case file with only a FILE entry is left from an earlier run, so the step-one screen
		// asks on start whether to go on with it.
		new FileWriter(new File(root, "proceeding")).append("{\"FILE\":\"20250101120000\"}").close();
		ah1 = start(Act_helperOneActivity.class, one);
		AlertDialog resume = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("找到您之前有通報紀錄尚未完成", shadowOf(resume).getTitle().toString());
		// The negative answer deletes the case file and then shows the usual warning dialog.
		click(resume, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(new File(root, "proceeding").exists());
		assertEquals("提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		new FileWriter(new File(root, "proceeding")).append("{\"FILE\":\"20250101120000\"}").close();
		ah1 = start(Act_helperOneActivity.class, one);
		// The positive answer sends the user to the history screen to finish the earlier case.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(HistoryActivity.class.getName(), nextClass(ah1));
	}

	@Test
	public void locatePickOnMapAndReport() throws Exception {
		// The server keeps each received case in cases, keyed by the case number the app gets
		// back.
		BackendServer server = BackendServer.start();
		app.getSharedPreferences("cathayins_b2c_Preference", Context.MODE_PRIVATE).edit()
				.putString("defaultID", "A123456789").putString("defaultCar", "ABC-1234").commit();
		// The basic-data file is named by the defaultID preference and supplies CusPhone; the car
		// "ABC-1234" from defaultCar is split at the dash into "ABC" and "1234".
		File basic = new File(Environment.getExternalStorageDirectory() + "/cathayins_b2c_basic", "A123456789");
		basic.getParentFile().mkdirs();
		new FileWriter(basic).append("{\"CusID\":\"A123456789\",\"CusPhone\":\"0912345678\"}").close();

		Activity rs1 = start(Report_Step1Activity.class, new Intent(app, Report_Step1Activity.class));
		assertEquals("0912345678", text(rs1, R.id.Edit_phoneNum));
		assertEquals("ABC", text(rs1, R.id.CarTablet1));
		assertEquals("1234", text(rs1, R.id.CarTablet2));
		TestHost.fix(25.0478, 121.517);
		// The position shows as "lat , lng" and the address as AddressLookup builds it from the
		// same numbers.
		assertEquals("25.0478 , 121.517", text(rs1, R.id.GPS_location));
		assertEquals("台北市中正區(25.0478,121.517)", text(rs1, R.id.CHT_Addr));

		rs1.findViewById(R.id.gotoMap).performClick();
		WhereAmIActivity map = start(WhereAmIActivity.class, next(rs1));
		final GoogleMap[] shown = new GoogleMap[1];
		((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.myGMap)).getMapAsync(m -> shown[0] = m);
		idle();
		// A tap at (25.04,121.51) is geocoded and offered in the sheet tagged MARKER_OPTION_MENU,
		// whose address line is "台北市中正區(25.04,121.51)".
		shown[0].clickMap(new LatLng(25.04, 121.51));
		idle();
		DialogFragment sheet = (DialogFragment) map.getSupportFragmentManager().findFragmentByTag("MARKER_OPTION_MENU");
		assertEquals("台北市中正區(25.04,121.51)", ((TextView) sheet.getView().findViewById(R.id.markerAddress)).getText().toString());
		// Accepting starts step one again with the picked point, which replaces the GPS position.
		sheet.getView().findViewById(R.id.yes).performClick();

		rs1 = start(Report_Step1Activity.class, next(map));
		assertEquals("25.04 , 121.51", text(rs1, R.id.GPS_location));
		rs1.findViewById(R.id.ready_to_send).performClick();
		// The send runs on a worker thread; the result screen's intent carries CASE_SN, and the
		// server's record shows the two plate parts joined again as "ABC-1234".
		Intent result = awaitNext(rs1);
		String caseSn = result.getStringExtra("CASE_SN");
		assertEquals("ABC-1234", server.cases.get(caseSn).get("carNumber"));
		assertEquals("台北市中正區(25.04,121.51)", server.cases.get(caseSn).get("address"));
		assertEquals("0912345678", server.cases.get(caseSn).get("mobileNumber"));

		Activity rs2 = start(Report_Step2Activity.class, result);
		// A covered car gets the customer page, and the case file now records the customer flag,
		// the case number, the finished report and the picked address.
		assertTrue(text(rs2, R.id.contentView).startsWith("您的事故定位及車牌資料已傳遞至範例保險"));
		JSONObject p = proceeding();
		assertEquals("YES", p.getString("IS_CUS"));
		assertEquals(caseSn, p.getString("CINS_SN"));
		assertEquals("done", p.getString("REPORT"));
		assertEquals("台北市中正區(25.04,121.51)", p.getString("ADDR"));
		rs2.findViewById(R.id.btn_send).performClick();
		// Sending from step two returns to the hub.
		assertEquals(Act_helperFourActivity.class.getName(), nextClass(rs2));
	}

	@Test
	public void reportRulesAndFailures() throws Exception {
		BackendServer server = BackendServer.start();

		// The form is checked before anything is sent.
		Report_Step1Activity rs1 = start(Report_Step1Activity.class, new Intent(app, Report_Step1Activity.class));
		// One click on an empty form shows all three missing-field toasts, so every check runs
		// before anything is sent.
		rs1.findViewById(R.id.ready_to_send).performClick();
		assertTrue(ShadowToast.showedToast("您手機號碼未輸入!!"));
		assertTrue(ShadowToast.showedToast("您車牌號碼未輸入!!"));
		assertTrue(ShadowToast.showedToast("定位資訊尚未擷取完成,請稍候!!"));
		TestHost.fix(25.0478, 121.517);
		((EditText) rs1.findViewById(R.id.Edit_phoneNum)).setText("09-123");
		((EditText) rs1.findViewById(R.id.CarTablet1)).setText("QQ");
		((EditText) rs1.findViewById(R.id.CarTablet2)).setText("0001");
		rs1.findViewById(R.id.ready_to_send).performClick();
		assertEquals("電話號碼請輸入數字!", ShadowToast.getTextOfLatestToast());

		// A car the insurer does not cover: the non-customer page.
		((EditText) rs1.findViewById(R.id.Edit_phoneNum)).setText("0912345678");
		// QQ-0001 is a car the server does not cover: IS_CUSTOMER comes back "NO" and step two
		// shows the other layout, which has no contentView.
		rs1.findViewById(R.id.ready_to_send).performClick();
		Intent result = awaitNext(rs1);
		assertEquals("NO", result.getStringExtra("IS_CUSTOMER"));
		Activity rs2 = start(Report_Step2Activity.class, result);
		assertNull(rs2.findViewById(R.id.contentView));
		// The non-customer case number is still stored in the case file.
		assertEquals(result.getStringExtra("CASE_SN"), proceeding().getString("CINS_SN"));

		// The back end down: the report says so, goes back to step 4 and can be sent again.
		new File(root, "proceeding").delete();
		// Any nonzero outage makes the server answer every call with that status; the finally
		// block clears it so the later sends reach the server.
		server.outage = 503;
		try {
			rs1 = start(Report_Step1Activity.class, new Intent(app, Report_Step1Activity.class));
			TestHost.fix(25.0478, 121.517);
			((EditText) rs1.findViewById(R.id.Edit_phoneNum)).setText("0912345678");
			((EditText) rs1.findViewById(R.id.CarTablet1)).setText("ABC");
			((EditText) rs1.findViewById(R.id.CarTablet2)).setText("1234");
			rs1.findViewById(R.id.ready_to_send).performClick();
			// On failure the screen goes back to the hub before the error toast arrives from the
			// worker.
			assertEquals(Act_helperFourActivity.class.getName(), awaitNext(rs1).getComponent().getClassName());
			// The wait and idle let the worker's toast, which carries the 503 status, reach the
			// main looper.
			Thread.sleep(300);
			idle();
			assertEquals("目前伺服器有問題 ，連線狀態非200：503", ShadowToast.getTextOfLatestToast());
			assertNull(next(rs1));
			// The failed send leaves REPORT unfinished, which is what keeps the hub's report step
			// open.
			assertFalse("done".equals(proceeding().getString("REPORT")));
		} finally {
			server.outage = 0;
		}
		Activity ah4 = start(Act_helperFourActivity.class, new Intent(app, Act_helperFourActivity.class));
		// Because the report is not done, the hub's report button opens step one again.
		ah4.findViewById(R.id.Step2_Button).performClick();
		assertEquals(Report_Step1Activity.class.getName(), nextClass(ah4));

		// Storage taken away before sending: the answer to the send request's own dialog sends the report.
		rs1 = start(Report_Step1Activity.class, new Intent(app, Report_Step1Activity.class));
		TestHost.fix(25.0478, 121.517);
		((EditText) rs1.findViewById(R.id.Edit_phoneNum)).setText("0912345678");
		((EditText) rs1.findViewById(R.id.CarTablet1)).setText("ABC");
		((EditText) rs1.findViewById(R.id.CarTablet2)).setText("1234");
		// Only write access is taken away, so the click asks for permission; Robolectric records
		// the request as an intent with the request-permissions action.
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		rs1.findViewById(R.id.ready_to_send).performClick();
		ShadowActivity.PermissionsRequest asked = shadowOf(rs1).getLastRequestedPermission();
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next(rs1).getAction());
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Both results 0 mean granted; the send then goes on as if the click had just happened,
		// and ABC-1234 is a covered car, so IS_CUSTOMER is "YES".
		rs1.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0, 0});
		assertEquals("YES", awaitNext(rs1).getStringExtra("IS_CUSTOMER"));
	}

	@Test
	public void stepFourHubMarksDoneTasks() throws Exception {
		// p is the in-memory case that the hub and the memo screen read from the case file.
		Map<String, String> p = AppFileStore.loadOrCreateProceeding();
		Activity ah4 = start(Act_helperFourActivity.class, new Intent(app, Act_helperFourActivity.class));
		// On a new case the report (imv02) and memo (imv04) markers are hidden.
		assertEquals(View.INVISIBLE, ah4.findViewById(R.id.imv02).getVisibility());
		assertEquals(View.INVISIBLE, ah4.findViewById(R.id.imv04).getVisibility());
		ah4.findViewById(R.id.Step4_Button).performClick();

		// The memo step, done on its own screen, is marked when step 4 shows again.
		Activity vn = start(VoiceNoteActivity.class, next(ah4));
		((EditText) vn.findViewById(R.id.oppLicensePlate)).setText("XYZ-5678");
		vn.findViewById(R.id.btn_save).performClick();
		vn.onBackPressed();
		// p was loaded before the memo was saved, so its MEMO is copied from the file first;
		// writing p as it stood would overwrite the memo screen's MEMO entry.
		p.put("REPORT", "done");
		p.put("MEMO", proceeding().getString("MEMO"));
		AppFileStore.writeJsonFile(p, new File(root, "proceeding"));
		// The hub is rebuilt from the intent the memo screen started on back.
		ah4 = start(Act_helperFourActivity.class, next(vn));
		assertEquals(View.VISIBLE, ah4.findViewById(R.id.imv02).getVisibility());
		assertEquals(View.INVISIBLE, ah4.findViewById(R.id.imv03).getVisibility());
		// The report and memo markers show; photos (imv03) are not done.
		assertEquals(View.VISIBLE, ah4.findViewById(R.id.imv04).getVisibility());
		ah4.findViewById(R.id.Step2_Button).performClick();
		// A finished report only shows a toast and starts no new screen.
		assertEquals("您已經定位與通報了！", ShadowToast.getTextOfLatestToast());
		ah4.findViewById(R.id.Step3_Button).performClick();
		assertEquals(capture_uploadInspics_Activity.class.getName(), nextClass(ah4));

		ah4 = start(Act_helperFourActivity.class, new Intent(app, Act_helperFourActivity.class));
		// Back with photos not done asks first; yes deletes the case file and returns to the menu.
		ah4.onBackPressed();
		AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您的事故照片資料尚未完成或上傳，請確認是否要離開事故處理操作？", shadowOf(leave).getMessage().toString());
		click(leave, AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(root, "proceeding").exists());
		assertEquals(FunctionList.class.getName(), nextClass(ah4));
	}

	@Test
	public void memoAndVoiceNote() throws Exception {
		Map<String, String> p = AppFileStore.loadOrCreateProceeding();
		// Written to the file so the memo screen shows this address.
		p.put("ADDR", "台北市中正區忠孝西路一段49號");
		AppFileStore.writeJsonFile(p, new File(root, "proceeding"));
		// The case folder is named by the FILE entry that loadOrCreateProceeding set.
		File folder = new File(root, p.get("FILE"));

		VoiceNoteActivity vn = start(VoiceNoteActivity.class, new Intent(app, VoiceNoteActivity.class));
		assertEquals(p.get("ACC_DATE"), text(vn, R.id.textDate));
		assertEquals("台北市中正區忠孝西路一段49號", text(vn, R.id.textAddress));
		TextView rec = (TextView) vn.findViewById(R.id.Rec_Button1);
		// The first click starts recording into tmp.3gpp in the case folder and changes the label
		// to stop.
		rec.performClick();
		assertEquals("停止錄音", rec.getText().toString());
		File recording = new File(folder, "tmp.3gpp");
		assertEquals(recording.getPath(), shadowOf(vn.recorder).getOutputPath());
		// The shadow recorder writes no file, so the test writes a small file at the output path
		// as the recording.
		Files.write(recording.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', '3', 'g', 'p', '4'});
		// The second click stops, restores the label and marks MEMO done in the case file.
		rec.performClick();
		assertEquals("錄音/重錄", rec.getText().toString());
		assertEquals("done", proceeding().getString("MEMO"));

		vn.findViewById(R.id.btnPlay).performClick();
		Intent play = next(vn);
		assertEquals("audio/3gpp", play.getType());
		// Playing goes through the app's file provider, with the path made from the case folder
		// and the recording's name.
		assertEquals("content://com.cytarel.main.provider/external/cathayins_b2c/" + p.get("FILE") + "/tmp.3gpp", play.getData().toString());

		// Recording again deletes the earlier one, after asking.
		rec.performClick();
		AlertDialog overwrite = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您要覆蓋之前的錄音紀錄嗎？", shadowOf(overwrite).getMessage().toString());
		// Agreeing deletes the earlier file and starts a new recording; it is stopped by the next
		// click with no file written, so play finds nothing.
		click(overwrite, AlertDialog.BUTTON_POSITIVE);
		assertFalse(recording.exists());
		rec.performClick();
		vn.findViewById(R.id.btnPlay).performClick();
		assertEquals("此紀錄目前沒有錄音檔可以播放", ShadowToast.getTextOfLatestToast());

		((EditText) vn.findViewById(R.id.oppName)).setText("王小明");
		((EditText) vn.findViewById(R.id.policeName)).setText("李警員");
		vn.findViewById(R.id.btn_save).performClick();
		// Saving writes a memo JSON file in the case folder, taking the address from the case
		// file.
		JSONObject memo = new JSONObject(new String(Files.readAllBytes(new File(folder, "memo").toPath()), "UTF-8"));
		assertEquals("王小明", memo.getString("OPP_NAME"));
		assertEquals("李警員", memo.getString("POLICE_NAME"));
		assertEquals("台北市中正區忠孝西路一段49號", memo.getString("ADDR"));
		vn = start(VoiceNoteActivity.class, new Intent(app, VoiceNoteActivity.class));
		// A new memo screen fills its fields from the saved memo.
		assertEquals("王小明", text(vn, R.id.oppName));
	}

	/** A microphone that cannot start: start() and the stop() after it fail, as on a device. */
	@Implements(MediaRecorder.class)
	public static class BusyMicrophone extends ShadowMediaRecorder {
		@Implementation
		protected void start() {
			// Fails the start, so the screen has to reset its button itself.
			throw new IllegalStateException("start failed");
		}

		@Implementation
		protected void stop() {
			// Fails too, so cleanup that stops after a failed start also meets an exception.
			throw new IllegalStateException("stop called in an invalid state");
		}
	}

	@Test
	@Config(shadows = BusyMicrophone.class)
	public void recorderThatCannotStartLeavesButtonUsable() throws Exception {
		Map<String, String> p = AppFileStore.loadOrCreateProceeding();
		VoiceNoteActivity vn = start(VoiceNoteActivity.class, new Intent(app, VoiceNoteActivity.class));
		TextView rec = (TextView) vn.findViewById(R.id.Rec_Button1);
		rec.performClick();
		// The start failure shows a toast and the button label stays on record.
		assertEquals("錄音起始失敗...", ShadowToast.getTextOfLatestToast());
		assertEquals("錄音/重錄", rec.getText().toString());
		// Also when an earlier recording is overwritten.
		Files.write(new File(root, p.get("FILE") + "/tmp.3gpp").toPath(), new byte[] {0});
		rec.performClick();
		// Cleared so the toast checked next is only the one raised after the overwrite answer.
		ShadowToast.reset();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("錄音起始失敗...", ShadowToast.getTextOfLatestToast());
		assertEquals("錄音/重錄", rec.getText().toString());
	}

	/** A recording too short to stop: stop() fails, as on a device. */
	@Implements(MediaRecorder.class)
	public static class ShortRecording extends ShadowMediaRecorder {
		@Implementation
		protected void stop() {
			// Only stop fails here, so a recording starts but cannot be stopped.
			throw new IllegalStateException("stop called in an invalid state");
		}
	}

	@Test
	@Config(shadows = ShortRecording.class)
	public void recordingTimerEndsWithFailedStopAndWithPage() throws Exception {
		AppFileStore.loadOrCreateProceeding();
		// The controller is kept so the screen's lifecycle can be ended by hand later.
		ActivityController<VoiceNoteActivity> screen = Robolectric.buildActivity(VoiceNoteActivity.class, new Intent(app, VoiceNoteActivity.class)).setup();
		VoiceNoteActivity vn = screen.get();
		TextView rec = (TextView) vn.findViewById(R.id.Rec_Button1);
		rec.performClick();
		rec.performClick();
		// A failed stop still ends the recording: the screen drops its recorder.
		assertEquals("停止錄音失敗...", ShadowToast.getTextOfLatestToast());
		assertNull(vn.recorder);
		idle();
		// Duration.ZERO from getNextScheduledTaskTime means no task is left on the main looper, so
		// the recording's timer is gone.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

		// Back while recording: the page's timer ends with it.
		rec.performClick();
		vn.onBackPressed();
		// Pressing back alone is not checked; the timer must be gone once the screen has been
		// paused, stopped and destroyed.
		screen.pause().stop().destroy();
		idle();
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	/** A geocoder that finds no address, as for a point out at sea. */
	@Implements(Geocoder.class)
	public static class NoAddress {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			// An empty list, not null, is what a lookup with no match returns.
			return Collections.emptyList();
		}
	}

	@Test
	@Config(shadows = NoAddress.class)
	public void mapTapWithNoAddressAddsNoMarker() {
		// Here the map screen gets its start point as string extras.
		WhereAmIActivity map = start(WhereAmIActivity.class, new Intent(app, WhereAmIActivity.class).putExtra("myLat", "25.0478").putExtra("myLon", "121.517"));
		final GoogleMap[] shown = new GoogleMap[1];
		((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.myGMap)).getMapAsync(m -> shown[0] = m);
		idle();
		shown[0].clickMap(new LatLng(25.2, 121.7));
		idle();
		assertEquals(0, shown[0].getMarkers().size());
		// With no address the toast shows the tapped latitude and longitude on their own lines
		// before the message, and neither a marker nor the sheet appears.
		assertEquals("25.2\n121.7\n網路連線過慢，google找不到地址", ShadowToast.getTextOfLatestToast());
		assertNull(map.getSupportFragmentManager().findFragmentByTag("MARKER_OPTION_MENU"));
	}

	@Test
	public void permissionRequestsRunOneAtATime() throws Exception {
		// Both storage permissions denied, so the hub asks on start with request code 0.
		shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity ah4 = start(Act_helperFourActivity.class, new Intent(app, Act_helperFourActivity.class));
		ShadowActivity.PermissionsRequest asked = shadowOf(ah4).getLastRequestedPermission();
		assertEquals(0, asked.requestCode);
		// A second screen's request waits while the first one's dialog is up.
		Activity hist = start(HistoryActivity.class, new Intent(app, HistoryActivity.class));
		// The history screen's request is held back while the hub's is unanswered.
		assertNull(shadowOf(hist).getLastRequestedPermission());

		// Both results -1 mean denied; the hub shows the refusal toast and finishes.
		ah4.onRequestPermissionsResult(0, asked.requestedPermissions, new int[] {-1, -1});
		assertEquals("因您拒絕授予本功能必需取得之權限，故無法使用本功能。", ShadowToast.getTextOfLatestToast());
		assertTrue(ah4.isFinishing());
		// Only after the first answer is the history screen's request made.
		asked = shadowOf(hist).getLastRequestedPermission();
		assertNotNull(asked);
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		hist.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0, 0});
		// With access granted, history stays open and shows that no record exists yet.
		assertEquals("尚未建立任何紀錄！", ShadowToast.getTextOfLatestToast());
		assertFalse(hist.isFinishing());
	}
}
