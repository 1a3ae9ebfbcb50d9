/*
 * Covers the claims menu with its notes page, and the claim-progress query, which checks its
 * fields, asks the back end and opens the progress detail. Before each test BackendServer is
 * started and every permission the package declares is granted, so no screen stops at a permission
 * request. The query screen gets the id and birthday that LoginActivity hands over. Saved customer
 * and car records in external storage feed the picker screens, whose results the test delivers
 * back to the query itself. Replies arrive on another thread, so the tests wait on TestHost.await
 * for a toast or a started activity before asserting.
 */
package com.cytarel.compensation;

import com.cytarel.TestHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cytarel.BasicSetting.Basic_InfoQueryActivity;
import com.cytarel.BasicSetting.Car_InfoQueryActivity;
import com.cytarel.common.activity.FunctionList;
import com.cytarel.compensation.apply.CompensationApplyActivity;
import com.cytarel.compensation.apply.CompensationApplyInfo;
import com.cytarel.login.LoginActivity;
import com.cytarel.main.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** Claims menu and notes, and the claim progress query (CompensationOneActivity → CompensationTwoActivity). */
@RunWith(RobolectricTestRunner.class)
public class ClaimQueryTest {

	@Before
	public void grant() throws Exception {
		TestHost.freshProcess();
		BackendServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// Grants the full requested-permission list read from the package info, not a fixed list.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
	}

	/**
	 * The boolean result of await is dropped, so a timeout shows up as the next assertion failing.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		TestHost.await(done);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The query screen as LoginActivity opens it after a login for page type 3. */
	private static Activity query() {
		// The birthday uses the same form as the saved basic record's CusBir.
		Bundle login = new Bundle();
		login.putString("user_id", "A123456789");
		login.putString("birthday", "69-05-20");
		// The intent names no component; only its extras matter to the screen.
		return Robolectric.buildActivity(CompensationOneActivity.class, new Intent().putExtras(login)).setup().get();
	}

	private static void fill(Activity a, String p1, String p2, String claim) {
		((EditText) a.findViewById(R.id.CarTablet1)).setText(p1);
		((EditText) a.findViewById(R.id.CarTablet2)).setText(p2);
		((EditText) a.findViewById(R.id.text_compensationnum)).setText(claim);
	}

	private static String toastAfterConfirm(Activity a) throws InterruptedException {
		// Reset first, so the wait below sees this click's toast and not an older one.
		ShadowToast.reset();
		a.findViewById(R.id.but_confirm).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private static void save(File f, String json) throws Exception {
		// mkdirs creates the nested record folders before the write.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), json.getBytes(StandardCharsets.UTF_8));
	}

	/** Opens a saved-records picker from the query screen, taps its first row and hands its result back. */
	private static void pick(Activity query, int arrow, Class<? extends Activity> picker) {
		// The arrow must start exactly the given picker. Its first list row is clicked, and the
		// picker's result code and intent are passed to the query as an activity result.
		query.findViewById(arrow).performClick();
		Intent open = shadowOf(query).getNextStartedActivity();
		assertEquals(picker.getName(), open.getComponent().getClassName());
		Activity list = Robolectric.buildActivity(picker, open).setup().get();
		// The list is the first child of main_layout.
		shadowOf((ListView) ((LinearLayout) list.findViewById(R.id.main_layout)).getChildAt(0)).performItemClick(0);
		shadowOf(query).receiveResult(open, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
	}

	@Test
	public void menuOpensApplicationQueryAndNotes() {
		// textView2 opens the notes page, and that page's actionBtn_02 goes to the menu.
		Activity menu = Robolectric.buildActivity(CompensationApplyActivity.class).setup().get();
		menu.findViewById(R.id.textView2).performClick();
		Intent notes = shadowOf(menu).getNextStartedActivity();
		Activity info = Robolectric.buildActivity(CompensationApplyInfo.class, notes).setup().get();
		assertEquals("臨櫃申辦文件說明", ((TextView) info.findViewById(R.id.titleTV)).getText().toString());
		info.findViewById(R.id.actionBtn_02).performClick();
		assertEquals(FunctionList.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());

		// Pairs of view id and the LoginActivity type it must request after the login prompt:
		// textView1 asks for type 2, textView4 for type 3.
		int[][] links = {{R.id.textView1, 2}, {R.id.textView4, 3}};
		for (int[] link : links) {
			menu.findViewById(link[0]).performClick();
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Idling lets the dialog's click reach its listener.
			shadowOf(Looper.getMainLooper()).idle();
			Intent login = shadowOf(menu).getNextStartedActivity();
			assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
			assertEquals(link[1], login.getIntExtra("type", 0));
		}
	}

	@Test
	public void queryShowsClaimStagesAndCallsHandler() throws Exception {
		// The saved records live under external storage: the car record in a folder named by
		// plate, and the basic record under the id.
		File ext = Environment.getExternalStorageDirectory();
		save(new File(ext, "cathayins_b2c_car/ABC-1234/ABC-1234"), "{\"CarNum\":\"ABC-1234\"}");
		save(new File(ext, "cathayins_b2c_basic/A123456789"), "{\"CusID\":\"A123456789\",\"CusName\":\"王大明\",\"CusBir\":\"69-05-20\",\"CusPhone\":\"0912345678\"}");
		Activity query = query();
		assertEquals("A123456789", text(query, R.id.text_id));
		// The id comes from login and is locked. The birthday is cleared, so the basic picker must
		// fill it.
		assertFalse(query.findViewById(R.id.text_id).isEnabled());
		((EditText) query.findViewById(R.id.text_birth)).setText("");
		pick(query, R.id.arrow_ID, Basic_InfoQueryActivity.class);
		assertEquals("69-05-20", text(query, R.id.text_birth));
		pick(query, R.id.arrow_ID2, Car_InfoQueryActivity.class);
		// The car picker splits the plate ABC-1234 at the hyphen into the two plate fields.
		assertEquals("ABC", text(query, R.id.CarTablet1));
		assertEquals("1234", text(query, R.id.CarTablet2));
		((EditText) query.findViewById(R.id.text_compensationnum)).setText("cl1000123");
		query.findViewById(R.id.but_confirm).performClick();
		// peek leaves the intent queued, so getNextStartedActivity below still returns it.
		waitFor(() -> shadowOf(query).peekNextStartedActivity() != null);
		Intent detail = shadowOf(query).getNextStartedActivity();
		assertEquals(CompensationTwoActivity.class.getName(), detail.getComponent().getClassName());

		// The test adds rCloseDte to the intent, and the detail shows it as given.
		detail.putExtra("rCloseDte", "2024-05-06 14:30:00");
		Activity two = Robolectric.buildActivity(CompensationTwoActivity.class, detail).setup().get();
		assertEquals("王大明", text(two, R.id.text_rInsName));
		assertEquals("ABC-1234", text(two, R.id.text_rCarNum));
		assertEquals("CL1000123", text(two, R.id.text_rClaimNo));
		// The four stages come from the server's reply: the first two are done, settlement is in
		// progress, and closing has not started.
		assertEquals("查證(已完成)", text(two, R.id.text_rCheckStatus));
		assertEquals("勘車(已完成)", text(two, R.id.text_rSurvryStatus));
		assertEquals("和解(進行中)", text(two, R.id.text_rConciliateStatus));
		assertEquals("結案(未開始)", text(two, R.id.text_rCloseStatus));
		// Only the time part of the settlement date is fixed, at 10:00:00.
		assertTrue(text(two, R.id.text_rConciliateDte).endsWith(" 10:00:00"));
		assertEquals("2024-05-06 14:30:00", text(two, R.id.text_rCloseDte));
		assertEquals("陳專員", text(two, R.id.text_rClaimName));
		assertEquals("02-2345-6789", text(two, R.id.text_rClaimPhone));
		// The phone button opens the dialer with the handler's number rather than placing a call.
		two.findViewById(R.id.btn_ClaimPhone).performClick();
		Intent dial = shadowOf(two).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:02-2345-6789", dial.getData().toString());
	}

	@Test
	public void queryRefusesBadFieldsAndShowsServerMessage() throws Exception {
		Activity query = query();
		// Each check fills every field except the one under test, so only one rule fails at a
		// time. The order below checks birthday, then plate, then claim number.
		fill(query, "ABC", "1234", "CL1000123");
		((EditText) query.findViewById(R.id.text_birth)).setText("");
		assertEquals("請填寫生日!!!", toastAfterConfirm(query));
		// A field error shows a toast and leaves no progress dialog open.
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
		((EditText) query.findViewById(R.id.text_birth)).setText("69-05-20");
		// AB- fails the plate check.
		fill(query, "AB-", "1234", "CL1000123");
		assertEquals("請輸入正確車牌!!!", toastAfterConfirm(query));
		fill(query, "ABC", "1234", "");
		assertEquals("請填寫賠案號碼!!!", toastAfterConfirm(query));
		// CL999 reaches the server, which finds no claim, so no activity starts.
		fill(query, "ABC", "1234", "CL999");
		assertEquals("查無理賠案件，請確認輸入的資料", toastAfterConfirm(query));
		assertEquals(null, shadowOf(query).getNextStartedActivity());
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
		// A reply that is not JSON (the back end answers 200 with plain text) is said, not waited on.
		BackendServer server = BackendServer.start();
		server.outage = 200;
		String said = toastAfterConfirm(query);
		// outage goes back to 0 right after the click, so later requests get normal replies.
		server.outage = 0;
		// A reply that is not JSON gives the connection-error toast and closes the progress
		// dialog.
		assertEquals("連線主機異常!!!", said);
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
	}
}
