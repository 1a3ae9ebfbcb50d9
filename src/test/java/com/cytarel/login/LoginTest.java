/*
 * Covers the member login screen against the local BackendServer: password login, checking a
 * stored token on open, input checks made before anything is sent, each server reply branch,
 * outages, and the registration web page. LoginActivity is opened with a type extra that selects
 * the screen started after a successful login. Replies come off the main thread, so checks wait
 * through await. Setting the server's outage field makes it answer with that HTTP status; at 200
 * the body is not JSON.
 */
package com.cytarel.login;

import com.cytarel.TestHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.cytarel.PolicyQuery.PolicyQueryOneActivity;
import com.cytarel.common.activity.FunctionList;
import com.cytarel.gcmMessage.MessageMainPage;
import com.cytarel.main.R;

import java.util.function.BooleanSupplier;

import org.junit.After;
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
import tw.renrelin.gcmmodule.gcm.GcmTool;

/** Member login by password and by stored token (LoginActivity, LoginValidateDialog) and the registration page (RegisterActivity). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("cathayins_b2c_Preference", Context.MODE_PRIVATE);
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TestHost.freshProcess();
	}

	@After
	public void tearDown() {
		// Clears any outage so later requests get normal replies even when a test stopped partway.
		server.outage = 0;
	}

	/** Runs the main looper until the app's background calls have answered. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		assertTrue("no answer in time", TestHost.await(done));
	}

	private static LoginActivity open(int type) {
		// The type extra decides which screen follows a successful login, for example 1 for policy
		// query and 5 for the message centre.
		return Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("type", type)).setup().get();
	}

	private static void login(LoginActivity login, String id, String password) {
		((EditText) login.findViewById(R.id.et_account)).setText(id);
		((EditText) login.findViewById(R.id.et_password)).setText(password);
		// Fills both fields, then clicks the button.
		login.findViewById(R.id.btn_login).performClick();
	}

	private static void awaitToast(String text) throws InterruptedException {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static AlertDialog awaitDialog(String message) throws InterruptedException {
		// Waits for an alert dialog that is showing and whose message contains the text, then
		// returns it so a test can press its buttons.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(message));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String nextUrl(LoginActivity login) {
		// Idling first lets the dialog button's click start its activity, which must be a view
		// intent for a link.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		return next.getDataString();
	}

	@Test
	public void passwordLoginSavesTokenAndOpensPageOfType() throws Exception {
		LoginActivity login = open(1);
		// Type 1 shows the policy notice and, after login, opens PolicyQueryOneActivity with the
		// member's id and birthday.
		assertEquals(View.VISIBLE, login.findViewById(R.id.textview_policy_notice).getVisibility());
		login(login, "a123456789", "Abc12345");
		await(login::isFinishing);
		assertEquals("會員已登入", ShadowToast.getTextOfLatestToast());
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(PolicyQueryOneActivity.class.getName(), next.getComponent().getClassName());
		// The id was typed in lower case but is passed on in upper case.
		assertEquals("A123456789", next.getStringExtra("user_id"));
		assertEquals("69-05-20", next.getStringExtra("birthday"));
		// The saved token is one the server issued for this member.
		assertEquals("A123456789", server.tokens.get(prefs.getString("login_token", ""))[0]);
	}

	@Test
	public void storedTokenGoesOnOrIsDroppedWhenExpired() throws Exception {
		server.tokens.put("valid-token", new Object[] {"A123456789", System.currentTimeMillis() + 600000L});
		prefs.edit().putString("login_token", "valid-token").commit();
		// With a stored valid token the form stays invisible, the validation dialog is shown and
		// then dismissed, and the message centre opens marked as after login.
		LoginActivity login = open(5);
		await(login::isFinishing);
		assertEquals("會員已登入", ShadowToast.getTextOfLatestToast());
		Dialog validating = ShadowDialog.getShownDialogs().get(0);
		assertTrue(validating instanceof LoginValidateDialog);
		assertFalse(validating.isShowing());
		assertEquals(View.INVISIBLE, login.findViewById(R.id.ll_root_view).getVisibility());
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MessageMainPage.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("isAfterLogin", false));

		server.tokens.put("old-token", new Object[] {"A123456789", 0L});
		prefs.edit().putString("login_token", "old-token").commit();
		login = open(5);
		// An expired token is dropped: the toast reports not logged in, the form is shown and the
		// activity stays open.
		awaitToast("會員未登入");
		assertEquals(View.VISIBLE, login.findViewById(R.id.ll_root_view).getVisibility());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(prefs.contains("login_token"));
		assertFalse(login.isFinishing());
	}

	@Test
	public void loginRefusesBadInputAndTakesEachReplyCodeBranch() throws Exception {
		LoginActivity login = open(0);
		// The request count proves that the three refused inputs below are rejected without
		// calling the server.
		int sent = server.requests.size();
		login(login, "  ", "Abc12345");
		assertEquals("帳號不得為空!!", ShadowToast.getTextOfLatestToast());
		login(login, "A12345678", "Abc12345");
		assertEquals("請輸入正確身分證或居留證!!!", ShadowToast.getTextOfLatestToast());
		// The toast is cleared so the same text below must come from a new rejection.
		ShadowToast.reset();
		login(login, "A323456789", "Abc12345");
		assertEquals("請輸入正確身分證或居留證!!!", ShadowToast.getTextOfLatestToast());
		assertEquals(sent, server.requests.size());

		login(login, "A123456789", "wrong");
		awaitToast("會員密碼錯誤,請輸入正確密碼");

		// Each of these IDs gets a different reply code from the server; its dialog's positive
		// button opens the matching web page.
		login(login, "B223456782", "Abc12345");
		awaitDialog("尚未開通網路投保身份").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("https://www.insurer.example/bobe/", nextUrl(login));

		login(login, "F123456789", "Abc12345");
		awaitDialog("尚未成為網路投保會員").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("https://www.insurer.example/member/register", nextUrl(login));
		// Resident permits, of the old form (a letter second) and the new (8 or 9 second), are sent as IDs are.
		for (String permit : new String[] {"AC12345678", "F823456786"}) {
			login(login, permit, "Abc12345");
			awaitDialog("尚未成為網路投保會員").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			nextUrl(login);
		}

		// An outage of 503 shows the status in a toast; 200 only waits for the progress dialog to
		// close, since the body is not JSON.
		server.outage = 503;
		login(login, "A123456789", "Abc12345");
		awaitToast("連接主機失敗:503");
		server.outage = 200;
		login(login, "A123456789", "Abc12345");
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
		server.outage = 0;

		login(login, "D223456784", "Abc12345");
		// For an old password the positive button opens the change page and keeps the screen,
		// while the negative one finishes the login.
		AlertDialog old = awaitDialog("逾6個月未變更");
		old.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("https://www.insurer.example/member/password", nextUrl(login));
		assertFalse(login.isFinishing());
		old.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(login.isFinishing());
		assertEquals("會員已登入", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tokenCheckThatCannotReachServerKeepsTokenAndShowsForm() throws Exception {
		prefs.edit().putString("login_token", "some-token").commit();
		server.outage = 503;
		// When the token check cannot reach the server, the stored token is kept and the form is
		// shown.
		LoginActivity login = open(4);
		awaitToast("連接主機失敗:503");
		assertEquals(View.VISIBLE, login.findViewById(R.id.ll_root_view).getVisibility());
		assertEquals("some-token", prefs.getString("login_token", ""));
		// a reply that is no JSON also shows the form and closes the check's dialog
		server.outage = 200;
		LoginActivity unread = open(4);
		await(() -> unread.findViewById(R.id.ll_root_view).getVisibility() == View.VISIBLE && !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void registrationPageLoadsAddressAndReloads() {
		RegisterActivity page = Robolectric.buildActivity(RegisterActivity.class, new Intent()).setup().get();
		WebView web = page.findViewById(R.id.web_content);
		assertEquals("https://www.insurer.example/member/register", shadowOf(web).getLastLoadedUrl());
		Button reload = page.findViewById(R.id.actionBtn_02);
		assertEquals("重新整理", reload.getText().toString());
		reload.performClick();
		// Reload loads a javascript: address in the same WebView rather than the page address
		// again.
		assertEquals("javascript:window.location.reload(true)", shadowOf(web).getLastLoadedUrl());
		// Back starts the main menu and finishes the page.
		page.onBackPressed();
		assertEquals(FunctionList.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		assertTrue(page.isFinishing());
	}
}
