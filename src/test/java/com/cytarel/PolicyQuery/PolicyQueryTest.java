/*
 * Robolectric tests for the policy query: the form PolicyQueryOneActivity opened with a member's
 * ID and ROC birthday, its pickers for owner, date and car, the policy list PolicyQueryTwoActivity
 * built from the server's reply, the detail PolicyQueryThreeActivity, and saving to
 * SharedPreferences with a calendar reminder. Owner and car records are seeded as JSON files under
 * external storage with write(). pick() runs a picker the form started and hands its result back
 * so the form handles it like a returned activity. Requests go to the BackendServer started in
 * setUp, and until() waits for answers that arrive off the main thread.
 */
package com.cytarel.PolicyQuery;

import com.cytarel.TestHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cytarel.BasicSetting.Basic_InfoQueryActivity;
import com.cytarel.BasicSetting.Car_InfoQueryActivity;
import com.cytarel.main.R;
import com.cytarel.utils.AppFileStore;
import com.cytarel.utils.DateActivity;
import com.widget.wheel.insb2c.WheelView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** Policy query: the form (PolicyQueryOneActivity) as the login opens it, the policy list, the detail and saving. */
@RunWith(RobolectricTestRunner.class)
public class PolicyQueryTest {

	/**
	 * Tests count its requests to prove none were sent, and set outage to make it answer badly.
	 */
	private BackendServer server;

	@Before
	public void setUp() {
		TestHost.freshProcess();
		server = BackendServer.start();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private static void until(BooleanSupplier done) {
		// Fails with "timed out" when TestHost.await gives up.
		assertTrue("timed out", TestHost.await(done));
	}

	/** The form as LoginActivity opens it for page type 1: the member's ID and ROC birthday. */
	private static PolicyQueryOneActivity form(String id, String birthday) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PolicyQueryOneActivity.class);
		intent.putExtra("user_id", id).putExtra("birthday", birthday);
		// setup() runs the form through create, start and resume, so its extras are already shown
		// when it returns.
		return Robolectric.buildActivity(PolicyQueryOneActivity.class, intent).setup().get();
	}

	/** Runs the picker the form started, lets the user choose in it, and hands its result back to the form. */
	private static <T extends Activity> void pick(Activity caller, Class<T> type, Consumer<T> choose) {
		// The for-result queue and the plain started-activity queue are separate in Robolectric;
		// the next line drops the same intent from the plain one so later checks of the next
		// started page do not see the picker.
		Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
		shadowOf(caller).getNextStartedActivity();
		assertEquals(type.getName(), started.getComponent().getClassName());
		// The picker is built from the intent the form sent, so it receives the form's extras.
		T picker = Robolectric.buildActivity(type, started).setup().get();
		choose.accept(picker);
		// The choice must finish the picker, or no result would be set to hand back.
		assertTrue(picker.isFinishing());
		// Code and data go back under the original request intent, which is how the form tells
		// which picker answered.
		shadowOf(caller).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	private static void firstRow(Activity a) {
		ListView list = (ListView) ((LinearLayout) a.findViewById(R.id.main_layout)).getChildAt(0);
		shadowOf(list).performItemClick(0);
	}

	private static void write(String path, String... pairs) throws Exception {
		// Arguments alternate key and value: ("CarNum", "ABC-1234") gives {"CarNum":"ABC-1234"};
		// an odd count throws at pairs[i + 1].
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2)
			map.put(pairs[i], pairs[i + 1]);
		// The path is appended to the storage directory with no separator, so it must start with
		// "/".
		AppFileStore.writeJsonFile(map, new File(Environment.getExternalStorageDirectory() + path));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void queriesListsOpensAndSaves() throws Exception {
		// One owner and one car are seeded; the pickers list these files.
		write("/cathayins_b2c_basic/A123456789", "CusID", "A123456789", "CusBir", "70-01-01", "CusName", "王大明", "CusPhone", "0912345678");
		write("/cathayins_b2c_car/ABC-1234/ABC-1234", "CarNum", "ABC-1234");
		PolicyQueryOneActivity form = form("A123456789", "69-05-20");
		assertEquals("A123456789", text(form, R.id.text_id));

		form.findViewById(R.id.arrow_ID).performClick();
		// Choosing the first owner fills the birthday from the record's CusBir, replacing the
		// 69-05-20 the form opened with.
		pick(form, Basic_InfoQueryActivity.class, owners -> firstRow(owners));
		assertEquals("70-01-01", text(form, R.id.text_birth));
		form.findViewById(R.id.text_birth).performClick();
		// Month item 4 and day item 19 read back as 05 and 20, and the assertion after the picker
		// expects year 69.
		pick(form, DateActivity.class, date -> {
			((WheelView) date.findViewById(R.id.year)).setCurrentItem(((WheelView) date.findViewById(R.id.year)).getCurrentItem() + 1);
			((WheelView) date.findViewById(R.id.date)).setCurrentItem(4);
			((WheelView) date.findViewById(R.id.day)).setCurrentItem(19);
			date.findViewById(R.id.but_set).performClick();
		});
		assertEquals("69-05-20", text(form, R.id.text_birth));
		form.findViewById(R.id.arrow_ID2).performClick();
		pick(form, Car_InfoQueryActivity.class, cars -> firstRow(cars));
		// The picked car ABC-1234 is split at the dash into the two plate fields.
		assertEquals("ABC", text(form, R.id.CarTablet1));
		assertEquals("1234", text(form, R.id.CarTablet2));

		form.findViewById(R.id.but_confirm).performClick();
		// The query answers off the main thread, so the test waits for the next page to start.
		until(() -> shadowOf(form).peekNextStartedActivity() != null);
		Intent next = shadowOf(form).getNextStartedActivity();
		assertEquals(PolicyQueryTwoActivity.class.getName(), next.getComponent().getClassName());

		PolicyQueryTwoActivity policies = Robolectric.buildActivity(PolicyQueryTwoActivity.class, next).setup().get();
		assertEquals("王大明", text(policies, R.id.text_rInsName));
		assertEquals("ABC-1234", text(policies, R.id.text_rCarTablet));
		assertEquals("有", text(policies, R.id.text_rRescue));
		// The list page shows the name, the plate and, as rescue applies, "有" with its number.
		assertEquals("0800-000-123", text(policies, R.id.text_rRescueNo));
		ListView rows = (ListView) ((LinearLayout) policies.findViewById(R.id.main_layout)).getChildAt(0);
		assertEquals(2, rows.getCount());
		View row = rows.getAdapter().getView(1, null, rows);
		assertEquals("C02：", ((TextView) row.findViewById(R.id.text01)).getText().toString());
		assertEquals("1234CB000002", ((TextView) row.findViewById(R.id.text02)).getText().toString());
		// Row 1 shows the code with a colon, the policy number and a period "start~end"; the end
		// date is kept for the save key and reminder.
		String end = ((TextView) row.findViewById(R.id.text03)).getText().toString().split("~")[1];
		shadowOf(rows).performItemClick(0);
		Intent detail = shadowOf(policies).getNextStartedActivity();
		PolicyQueryThreeActivity three = Robolectric.buildActivity(PolicyQueryThreeActivity.class, detail).setup().get();
		ListView names = (ListView) ((LinearLayout) three.findViewById(R.id.main_layout)).getChildAt(0);
		assertEquals("強制汽車責任險", ((TextView) names.getAdapter().getView(0, null, names).findViewById(R.id.text_rPolicyName)).getText().toString());

		policies.findViewById(R.id.actionBtn_02).performClick();
		SharedPreferences saved = policies.getSharedPreferences("cathayins_save_ins_Preference", Context.MODE_PRIVATE);
		// The save key is ID_plate_endDate, and its value is the reply text the list page was
		// opened with.
		assertEquals(next.getStringExtra("final_result"), saved.getString("A123456789_ABC-1234_" + end, null));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent reminder = shadowOf(policies).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, reminder.getAction());
		assertEquals("範例保險:保單資料", reminder.getStringExtra("title"));
		Calendar begin = Calendar.getInstance();
		begin.setTimeInMillis(reminder.getLongExtra("beginTime", 0));
		begin.add(Calendar.DATE, 30);
		// The reminder begins 30 days before the policy ends at 12:30; adding 30 days back gives
		// the end date.
		assertEquals(end + " 12:30", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(begin.getTime()));
	}

	private static String refusal(PolicyQueryOneActivity form, String id, String plate1, String plate2) {
		((EditText) form.findViewById(R.id.text_id)).setText(id);
		((EditText) form.findViewById(R.id.CarTablet1)).setText(plate1);
		((EditText) form.findViewById(R.id.CarTablet2)).setText(plate2);
		form.findViewById(R.id.but_confirm).performClick();
		// Idling runs the form's checks and any toast before the latest one is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void refusesMissingOrMalformedFields() {
		// Counted first, so an unchanged count at the end proves no refusal reached the server.
		int asked = server.requests.size();
		PolicyQueryOneActivity form = form("", "69-05-20");
		assertEquals("請填寫身分證字號!!!", refusal(form, "", "ABC", "1234"));
		// A nine-character ID is refused as malformed.
		assertEquals("請輸入正確身分證!!!", refusal(form, "A12345678", "ABC", "1234"));
		assertEquals("請填寫車牌!!!", refusal(form, "A123456789", "", ""));
		// A "#" in the plate is refused as malformed.
		assertEquals("請輸入正確車牌!!!", refusal(form, "A123456789", "AB#", "1234"));
		// Clearing empties the birthday, which is checked only after ID and plate pass.
		form.findViewById(R.id.but_clear).performClick();
		assertEquals("請填寫生日!!!", refusal(form, "A123456789", "ABC", "1234"));
		// The second query type shows linearLayout7 and then requires its number field.
		form.findViewById(R.id.rbQuery2).performClick();
		assertEquals(View.VISIBLE, form.findViewById(R.id.linearLayout7).getVisibility());
		assertEquals("請填寫統一編號!!!", refusal(form, "A123456789", "ABC", "1234"));
		assertEquals(asked, server.requests.size());
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void showsTheServersErrorMessage() {
		// The server has no policy for this birthday and answers with an error message, which the
		// toast shows.
		PolicyQueryOneActivity form = form("A123456789", "69-05-21");
		int toasts = ShadowToast.shownToastCount();
		refusal(form, "A123456789", "ABC", "1234");
		until(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals("查無保單資料，請確認輸入的資料", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idle();
		// No list page opens on an error reply.
		assertEquals(null, shadowOf(form).getNextStartedActivity());
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());

		// a reply that is no JSON, such as an error page, is said as a failure
		server.outage = 200;
		try {
			int before = ShadowToast.shownToastCount();
			refusal(form, "A123456789", "ABC", "1234");
			until(() -> ShadowToast.shownToastCount() > before);
		} finally {
			server.outage = 0;
		}
		assertEquals("連接主機失敗:200", ShadowToast.getTextOfLatestToast());
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void defaultBirthdayIsTheDateShown() {
		PolicyQueryOneActivity form = form("A123456789", "");
		form.findViewById(R.id.text_birth).performClick();
		android.os.Bundle fields = shadowOf(form).getNextStartedActivityForResult().intent.getBundleExtra("PARAMS");
		// The date picker opens on the date shown, sent as PARAMS mYear, mMonth and mDay and
		// formatted back as %d-%02d-%02d.
		assertEquals(text(form, R.id.text_birth), String.format("%d-%02d-%02d", fields.getInt("mYear"), fields.getInt("mMonth"), fields.getInt("mDay")));
	}

	@Test
	public void savedPolicyOpensReadOnlyAndIsNotSavedTwice() {
		String reply = "{\"rInsName\":\"王大明\",\"rErrMsg\":\"\",\"rPolicyType\":[{\"rPolicyCode\":\"C02\",\"rPolicyNo\":\"1234CB000002\","
				+ "\"rInsSDte\":\"2026-01-01\",\"rInsEDte\":\"2027-01-01\",\"rPolicyName\":\"車體損失險/竊盜損失險\",\"rPolicyCnt\":\"2\",\"rRescue\":0}]}";
		// IsCanSave false is how a saved policy opens; rInsName is empty here, yet the name comes
		// from the reply.
		Intent fromSaved = new Intent(RuntimeEnvironment.getApplication(), PolicyQueryTwoActivity.class).putExtra("rInsName", "")
				.putExtra("rCarTablet", "ABC-1234").putExtra("final_result", reply).putExtra("IsCanSave", false).putExtra("rInsID", "A123456789");
		PolicyQueryTwoActivity saved = Robolectric.buildActivity(PolicyQueryTwoActivity.class, fromSaved).setup().get();
		assertEquals("王大明", text(saved, R.id.text_rInsName));
		// rRescue 0 in the reply shows as "無".
		assertEquals("無", text(saved, R.id.text_rRescue));
		assertTrue(!saved.findViewById(R.id.actionBtn_02).isShown());
		shadowOf((ListView) ((LinearLayout) saved.findViewById(R.id.main_layout)).getChildAt(0)).performItemClick(0);
		// In this read-only mode a row click opens no detail page.
		assertEquals(null, shadowOf(saved).getNextStartedActivity());

		// The same intent with IsCanSave true; saving twice must store one entry and show the
		// already-saved message.
		PolicyQueryTwoActivity queried = Robolectric.buildActivity(PolicyQueryTwoActivity.class, fromSaved.putExtra("IsCanSave", true)).setup().get();
		queried.findViewById(R.id.actionBtn_02).performClick();
		queried.findViewById(R.id.actionBtn_02).performClick();
		assertEquals("此筆保單資料已儲存過了，您可於「資料設定」功能中查看。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(1, queried.getSharedPreferences("cathayins_save_ins_Preference", Context.MODE_PRIVATE).getAll().size());
	}
}
