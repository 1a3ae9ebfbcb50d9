/*
 * Robolectric tests that drive the accident-photo screens and the accident history against an
 * in-process BackendServer. report() walks step 1 and step 2 to create a case, which leaves a
 * "proceeding" JSON under root naming the case folder in its FILE field. photo() writes the JPEG a
 * camera would leave at a path, and settle() waits and pumps the main looper between sleeps so the
 * screens' picture thread can hand its work back. Each test begins in setUp, which grants the
 * permissions AccidentHelperTest lists, calls TestHost.freshProcess() and starts a new server.
 * Upload tests check what the server received and what the proceeding file and case folder record
 * afterwards; history tests list, open, annotate and delete a case folder.
 */
package com.cytarel.InsPicsFileMgr;

import com.cytarel.TestHost;
import static com.cytarel.Report_Step.AccidentHelperTest.awaitNext;
import static com.cytarel.Report_Step.AccidentHelperTest.idle;
import static com.cytarel.Report_Step.AccidentHelperTest.next;
import static com.cytarel.Report_Step.AccidentHelperTest.start;
import static com.cytarel.Report_Step.AccidentHelperTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cytarel.Report_Step.AccidentHelperTest;
import com.cytarel.Report_Step.Act_helperFourActivity;
import com.cytarel.Report_Step.Report_Step1Activity;
import com.cytarel.Report_Step.Report_Step2Activity;
import com.cytarel.history.activity.HistoryActivity;
import com.cytarel.history.activity.PhotoHistoryActivity;
import com.cytarel.history.activity.VoiceNoteHistoryActivity;
import com.cytarel.main.R;
import com.cytarel.utils.AppFileStore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** Accident photos (capture, shrink, zip, upload, result) and the accident history (list, photos, memo and voice, delete). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.AddressLookup.class)
public class AccidentPhotoTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds the proceeding file and one subfolder per case, named by the proceeding's FILE value;
	 * every path the tests build or check starts here.
	 */
	private final File root = new File(Environment.getExternalStorageDirectory(), "cathayins_b2c");
	/**
	 * A new server per test; tests read its photos map (uploaded file names keyed by case number)
	 * and set its outage field to make it fail.
	 */
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		shadowOf(app).grantPermissions(AccidentHelperTest.PERMISSIONS);
		TestHost.freshProcess();
		server = BackendServer.start();
	}

	/** Locates and reports a car through step 1 and its result page; returns the case number. */
	private String report(String plate1, String plate2) throws Exception {
		Activity rs1 = start(Report_Step1Activity.class, new Intent(app, Report_Step1Activity.class));
		// The address the screens show later, "台北市中正區(25.0478,121.517)", carries these
		// coordinates, so the address assertions depend on this fix.
		TestHost.fix(25.0478, 121.517);
		((EditText) rs1.findViewById(R.id.Edit_phoneNum)).setText("0912345678");
		((EditText) rs1.findViewById(R.id.CarTablet1)).setText(plate1);
		((EditText) rs1.findViewById(R.id.CarTablet2)).setText(plate2);
		rs1.findViewById(R.id.ready_to_send).performClick();
		// awaitNext waits for the intent step 1 starts once the report is answered; that same
		// intent opens step 2 and carries the case number.
		Intent result = awaitNext(rs1);
		start(Report_Step2Activity.class, result);
		// This case number is the key the server files uploaded photos under, as
		// threePhotosShrunkZippedAndUploaded reads server.photos.get(caseSn).
		return result.getStringExtra("CASE_SN");
	}

	private JSONObject proceeding() throws Exception {
		// Read fresh on each call, so an assertion sees what the app last wrote rather than a copy
		// taken earlier.
		return new JSONObject(new String(Files.readAllBytes(new File(root, "proceeding").toPath()), "UTF-8"));
	}

	/** What the camera app leaves at the path it was given: a 1600x1200 JPEG. */
	private static void photo(File file) throws Exception {
		// Wider than the shrink limits the tests check, so a width below 1600 afterwards shows the
		// app rewrote the file.
		Bitmap b = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff336699);
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	private static int width(File file) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Only the header is decoded, so no pixels are loaded and outWidth is the stored width.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), o);
		return o.outWidth;
	}

	/** Waits for the screen's picture thread (thumbnails) to finish. */
	private static void settle() throws InterruptedException {
		// A fixed wait of twenty 100 ms sleeps, about two seconds, with idle() after each; it does
		// not check that the thread has ended.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			idle();
		}
	}

	@Test
	public void threePhotosShrunkZippedAndUploaded() throws Exception {
		String caseSn = report("ABC", "1234");
		// FILE names the case folder; the camera intent's output and every photo file below point
		// inside it.
		String folder = proceeding().getString("FILE");
		ActivityController<capture_uploadInspics_Activity> screen =
				Robolectric.buildActivity(capture_uploadInspics_Activity.class, new Intent(app, capture_uploadInspics_Activity.class)).setup();
		capture_uploadInspics_Activity cui = screen.get();
		idle();
		assertEquals("事故地點：台北市中正區(25.0478,121.517)", text(cui, R.id.textView3));

		// Slot n uses button slots[n-1] and file cameraN.jpg: CarPic1Btn gives camera1.jpg,
		// ActPlaceBtn camera2.jpg, CrashPositionBtn camera3.jpg.
		int[] slots = {R.id.CarPic1Btn, R.id.ActPlaceBtn, R.id.CrashPositionBtn};
		for (int n = 1; n <= 3; n++) {
			cui.findViewById(slots[n - 1]).performClick();
			// Item 0 of the slot's chooser is the camera; uploadRulesAndServerRefusal uses item 1
			// for picking a picture.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			Intent camera = next(cui);
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
			assertEquals("content://com.cytarel.main.provider/external/cathayins_b2c/" + folder + "/camera" + n + ".jpg",
					camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
			// The test writes the photo itself at the file behind the provider URI the screen
			// asked for, as a camera would.
			photo(new File(root, folder + "/camera" + n + ".jpg"));
			// The result carries no data, so the screen must find the photo at the path it gave,
			// not in the returned intent.
			shadowOf(cui).receiveResult(camera, Activity.RESULT_OK, null);
			// Pausing and resuming copies the screen returning from the camera, then settle() lets
			// the thumbnails be made.
			screen.pause().resume();
			settle();
		}
		// camera1.jpg itself is rewritten smaller than the 1600 px original, and the thumbnail
		// cameraResize3.jpg is at most 400 px wide.
		assertTrue(width(new File(root, folder + "/camera1.jpg")) < 1600);
		assertTrue(width(new File(root, folder + "/cameraResize3.jpg")) <= 400);

		// In background mode the upload goes on without its dialog, and no failure is said of it.
		cui.findViewById(R.id.Start_Upload_Btn).performClick();
		((AlertDialog) ShadowProgressDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Background mode is over when the server holds photos for the case and the upload screen
		// is no longer running.
		assertTrue(TestHost.await(() -> server.photos.containsKey(caseSn) && !TestHost.running(capture_uploadInspics_Activity.class)));
		idle();
		assertFalse("照片上傳失敗，請稍後再試！！".equals(ShadowToast.getTextOfLatestToast()));
		// Cleared so the second, foreground upload is checked on its own.
		server.photos.clear();

		cui.findViewById(R.id.Start_Upload_Btn).performClick();
		Intent result = awaitNext(cui);
		// The server receives the names cameraT1.jpg to cameraT3.jpg, not the local cameraN.jpg
		// names.
		assertEquals(Arrays.asList("cameraT1.jpg", "cameraT2.jpg", "cameraT3.jpg"), server.photos.get(caseSn));

		Activity cur = start(capture_uploadresult_Activity.class, result);
		assertEquals("上傳成功", text(cur, R.id.upld_status));
		// Success marks the case twice: PIC becomes "done" in the proceeding file and a PIC file
		// appears in the case folder.
		assertEquals("done", proceeding().getString("PIC"));
		assertTrue(new File(root, folder + "/PIC").exists());
		cur.findViewById(R.id.to_3steps).performClick();
		Activity ah4 = start(Act_helperFourActivity.class, next(cur));
		// The helper's fourth page shows imv03 once the photos are done.
		assertEquals(View.VISIBLE, ah4.findViewById(R.id.imv03).getVisibility());
	}

	@Test
	public void uploadRulesAndServerRefusal() throws Exception {
		// An unreadable case: said, and the page closes.
		root.mkdirs();
		// A lone brace is not valid JSON, so the screen cannot read the case and must say so and
		// close.
		Files.write(new File(root, "proceeding").toPath(), "{".getBytes("UTF-8"));
		capture_uploadInspics_Activity broken = start(capture_uploadInspics_Activity.class, new Intent(app, capture_uploadInspics_Activity.class));
		assertEquals("程式讀寫異常！！！", ShadowToast.getTextOfLatestToast());
		assertTrue(broken.isFinishing());
		// Deleted so the next start finds no case at all.
		new File(root, "proceeding").delete();

		// No report yet: nothing can be uploaded.
		capture_uploadInspics_Activity cui = start(capture_uploadInspics_Activity.class, new Intent(app, capture_uploadInspics_Activity.class));
		cui.findViewById(R.id.Start_Upload_Btn).performClick();
		assertEquals("請您先執行定位通報，才可以上傳照片！！", ShadowToast.getTextOfLatestToast());
		// Removed again so report() below starts from no case file.
		new File(root, "proceeding").delete();

		// A customer's case: every photo is needed; a picked picture fills its slot.
		report("ABC", "1234");
		String folder = proceeding().getString("FILE");
		// Only slots 1 and 3 have photos; the refusal names the accident-scene photo, which is
		// slot 2 (ActPlaceBtn).
		photo(new File(root, folder + "/camera1.jpg"));
		photo(new File(root, folder + "/camera3.jpg"));
		cui = start(capture_uploadInspics_Activity.class, new Intent(app, capture_uploadInspics_Activity.class));
		settle();
		cui.findViewById(R.id.Start_Upload_Btn).performClick();
		assertEquals("請上傳事故現場照片!!", ShadowToast.getTextOfLatestToast());
		cui.findViewById(R.id.ActPlaceBtn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = next(cui);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File gallery = new File(app.getCacheDir(), "gallery.jpg");
		photo(gallery);
		// The picked picture comes as a file URI in the cache directory; the screen copies it into
		// the slot's own camera2.jpg.
		shadowOf(cui).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery)));
		assertTrue(new File(root, folder + "/camera2.jpg").exists());

		// The back end down: the upload says so and its dialog closes.
		settle();
		// The server answers 503 until the finally block resets it, so later parts of this test
		// reach it again.
		server.outage = 503;
		try {
			cui.findViewById(R.id.Start_Upload_Btn).performClick();
			// Polls up to 100 times at 50 ms, about five seconds, for the failure toast, since the
			// upload fails off the main thread.
			for (int i = 0; i < 100 && !"照片上傳失敗，請稍後再試！！".equals(ShadowToast.getTextOfLatestToast()); i++) {
				Thread.sleep(50);
				idle();
			}
			assertEquals("照片上傳失敗，請稍後再試！！", ShadowToast.getTextOfLatestToast());
			assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
		} finally {
			server.outage = 0;
		}
		// A photo that cannot be read leaves no half-written zip to upload.
		File zip = new File(root, folder + "/cins.zip");
		// One path exists and one does not; the zip must not be left behind when a file in the
		// list cannot be read.
		FileZipper.compressFiles(new String[] {root + "/" + folder + "/camera1.jpg", root + "/" + folder + "/gone.jpg"}, zip.getPath());
		assertFalse(zip.exists());

		// The back end does not know the case: its answer is shown and the photos are not done.
		Map<String, String> unknown = AppFileStore.loadOrCreateProceeding();
		// A case number the server does not know; the rest of the case is kept, so only the
		// server's answer changes.
		unknown.put("CINS_SN", "A000000000");
		AppFileStore.writeJsonFile(unknown, new File(root, "proceeding"));
		cui = start(capture_uploadInspics_Activity.class, new Intent(app, capture_uploadInspics_Activity.class));
		settle();
		cui.findViewById(R.id.Start_Upload_Btn).performClick();
		Activity cur = start(capture_uploadresult_Activity.class, awaitNext(cui));
		// The server's own message is shown on the result page, and neither PIC mark is made.
		assertEquals("查無此案件", text(cur, R.id.upld_status));
		assertFalse("done".equals(proceeding().optString("PIC")));
		assertFalse(new File(root, folder + "/PIC").exists());
		new File(root, "proceeding").delete();

		// Not a customer: one photo finishes the step, and nothing is uploaded.
		report("QQ", "0001");
		folder = proceeding().getString("FILE");
		photo(new File(root, folder + "/camera1.jpg"));
		cui = start(capture_uploadInspics_Activity.class, new Intent(app, capture_uploadInspics_Activity.class));
		settle();
		// Opening the screen with one photo already present is enough to mark PIC done, before any
		// upload.
		assertEquals("done", proceeding().getString("PIC"));
		cui.findViewById(R.id.Start_Upload_Btn).performClick();
		assertEquals("您不是範例產險客戶，無法上傳！！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void historyWithoutReadableFolderHasNoRecords() throws Exception {
		// a file where the records' folder goes: it can't be made nor listed
		Files.write(root.toPath(), new byte[0]);
		// The page stays open and says there are no records instead of closing.
		assertFalse(start(HistoryActivity.class, new Intent(app, HistoryActivity.class)).isFinishing());
		assertEquals("尚未建立任何紀錄！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void historyListsOpensAndDeletesCases() throws Exception {
		report("ABC", "1234");
		JSONObject p = proceeding();
		String folder = p.getString("FILE");
		for (int n = 1; n <= 3; n++)
			photo(new File(root, folder + "/camera" + n + ".jpg"));
		// tmp.3gpp in the case folder is what the voice page later finds as an existing recording.
		Files.write(new File(root, folder + "/tmp.3gpp").toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', '3', 'g', 'p', '4'});

		Activity hist = start(HistoryActivity.class, new Intent(app, HistoryActivity.class));
		// The list is the first child of main_layout; row 0 is built straight from its adapter.
		ListView list = (ListView) ((ViewGroup) hist.findViewById(R.id.main_layout)).getChildAt(0);
		View row = list.getAdapter().getView(0, null, list);
		// A row shows the folder name, the proceeding's ACC_DATE and the address.
		assertEquals(folder, ((TextView) row.findViewById(R.id.text01)).getText().toString());
		assertEquals(p.getString("ACC_DATE"), ((TextView) row.findViewById(R.id.text02)).getText().toString());
		assertEquals("台北市中正區(25.0478,121.517)", ((TextView) row.findViewById(R.id.text03)).getText().toString());
		list.performItemClick(row, 0, 0);

		Activity ph = start(PhotoHistoryActivity.class, next(hist));
		settle();
		assertEquals("台北市中正區(25.0478,121.517)", text(ph, R.id.textView3));
		// Opening the case makes a thumbnail for every slot, such as cameraResize2.jpg.
		assertTrue(new File(root, folder + "/cameraResize2.jpg").exists());
		ph.findViewById(R.id.CrashPositionBtn).performClick();
		// Item 2 of this slot's dialog views the photo through the provider's content URI as
		// image/jpg.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Intent view = next(ph);
		assertEquals("image/jpg", view.getType());
		assertEquals("content://com.cytarel.main.provider/external/cathayins_b2c/" + folder + "/camera3.jpg", view.getData().toString());
		// btn_right moves on to the voice and memo page.
		ph.findViewById(R.id.btn_right).performClick();

		Activity vnh = start(VoiceNoteHistoryActivity.class, next(ph));
		assertEquals("已有錄音檔", text(vnh, R.id.recfile_statustText));
		vnh.findViewById(R.id.btnPlay).performClick();
		// Play hands the recording to a viewer as audio/3gpp.
		assertEquals("audio/3gpp", next(vnh).getType());
		((EditText) vnh.findViewById(R.id.oppPhoneNum)).setText("0922000111");
		vnh.findViewById(R.id.btn_save).performClick();
		assertEquals("備忘錄儲存成功", ShadowToast.getTextOfLatestToast());
		// Saving writes a memo JSON in the case folder that carries the case's ACC_DATE and
		// ADDRESS.
		JSONObject memo = new JSONObject(new String(Files.readAllBytes(new File(root, folder + "/memo").toPath()), "UTF-8"));
		assertEquals(p.getString("ACC_DATE"), memo.getString("ACC_DATE"));
		assertEquals("台北市中正區(25.0478,121.517)", memo.getString("ADDRESS"));
		Intent again = new Intent(app, VoiceNoteHistoryActivity.class).putExtra("FILE", folder);
		// Reopening the page with the folder in its FILE extra reloads the saved phone number from
		// the memo.
		assertEquals("0922000111", text(start(VoiceNoteHistoryActivity.class, again), R.id.oppPhoneNum));

		// actionBtn_02 opens HistoryActivity again in a mode where a row click asks to delete.
		hist.findViewById(R.id.actionBtn_02).performClick();
		Activity edit = start(HistoryActivity.class, next(hist));
		list = (ListView) ((ViewGroup) edit.findViewById(R.id.main_layout)).getChildAt(0);
		// Row 0 is clicked with no view; the click alone must raise the confirmation dialog.
		list.performItemClick(null, 0, 0);
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("刪除成功", ShadowToast.getTextOfLatestToast());
		// After a confirmed delete the list is empty.
		assertEquals(0, list.getAdapter().getCount());
		assertFalse(new File(root, folder + "/" + folder).exists());
	}

	@Test
	@Config(shadows = AccidentHelperTest.BusyMicrophone.class)
	public void historyRecorderThatCannotStartStaysIdle() throws Exception {
		// The FILE extra names a folder that the test never creates.
		Activity vnh = start(VoiceNoteHistoryActivity.class, new Intent(app, VoiceNoteHistoryActivity.class).putExtra("FILE", "20250101120000"));
		TextView rec = (TextView) vnh.findViewById(R.id.Rec_Button1);
		rec.performClick();
		assertEquals("錄音起始失敗...", ShadowToast.getTextOfLatestToast());
		// A failed start toasts and leaves the button on its record/re-record label.
		assertEquals("錄音/重錄", rec.getText().toString());
	}

	@Test
	@Config(shadows = AccidentHelperTest.ShortRecording.class)
	public void historyRecordingTimerEndsWithFailedStopAndWithPage() throws Exception {
		ActivityController<VoiceNoteHistoryActivity> screen = Robolectric.buildActivity(VoiceNoteHistoryActivity.class,
				new Intent(app, VoiceNoteHistoryActivity.class).putExtra("FILE", "20250101120000")).setup();
		TextView rec = (TextView) screen.get().findViewById(R.id.Rec_Button1);
		rec.performClick();
		// The second click stops the recording; the ShortRecording shadow makes that stop fail,
		// and the label returns.
		rec.performClick();
		assertEquals("停止錄音失敗...", ShadowToast.getTextOfLatestToast());
		assertEquals("錄音/重錄", rec.getText().toString());
		idle();
		// A zero next-task time means nothing is left scheduled on the main looper, so the
		// recording timer was removed.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

		// Back while recording: the page's timer ends with it.
		rec.performClick();
		// Destroying the page mid-recording must also remove its timer, checked the same way.
		screen.pause().stop().destroy();
		idle();
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}
}
