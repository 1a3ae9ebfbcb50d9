/*
 * Drives the disclaimer screen and the campaign web page through Robolectric, starting each one
 * with the same explicit intent the system would send. The disclaimer checks share one file,
 * agree, in the app's files directory. Whether that file exists after a click shows whether the
 * save box was honoured. Each check then reads the next started activity from the application
 * shadow to see where the flow went. The ad-page check builds a JsResult by reflection so the
 * page's chrome client can be asked directly to show a script alert.
 */
package com.cytarel.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.cytarel.main.R;

import java.io.File;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The disclaimer (AgreementActivity) and the advertisement page (AdvertisementWebViewActivity), started by their intents as the system would. */
@RunWith(RobolectricTestRunner.class)
public class DisclaimerAndAdTest {

	/**
	 * The fields are created for each test instance, so each test reads the application
	 * Robolectric set up for that test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Only its existence is checked. It must exist after an agree made with the box ticked, and be
	 * absent after any other answer.
	 */
	private final File agree = new File(app.getFilesDir(), "agree");

	/**
	 * setup() runs create, start, post-create, resume and visible in order, so the buttons answer
	 * performClick as on a device.
	 */
	private Activity disclaimer() {
		return Robolectric.buildActivity(AgreementActivity.class, new Intent(app, AgreementActivity.class)).setup().get();
	}

	// Job 9: agreeing with the box checked keeps the agreement file and opens the menu; the ad page loads its address and shows script alerts.
	@Test
	public void agreeingOpensMenuAndAdPageShowsItsAddress() throws Exception {
		Activity screen = disclaimer();
		assertEquals("免責聲明", ((TextView) screen.findViewById(R.id.titleTV)).getText().toString());
		// The tick has to come before the agree click, because the file is only kept when the box
		// is checked at the moment agree is pressed.
		screen.findViewById(R.id.save_check).performClick();
		screen.findViewById(R.id.btn_agree).performClick();
		assertTrue(agree.exists());
		// getNextStartedActivity removes the intent it returns from the queue, so a later call
		// sees only activities started after this one.
		assertEquals(FunctionList.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());

		String address = "https://www.insurer.example/bbs/appupload/campaign.jsp?DEVICE=ANDROID";
		// The address travels in the advUrl extra, and the page must load exactly that string, as
		// the next assertions check.
		Activity ad = Robolectric.buildActivity(AdvertisementWebViewActivity.class,
				new Intent(app, AdvertisementWebViewActivity.class).putExtra("advUrl", address)).setup().get();
		assertEquals("活動訊息", ((TextView) ad.findViewById(R.id.titleTV)).getText().toString());
		WebView page = (WebView) ad.findViewById(R.id.web_content);
		assertEquals(address, shadowOf(page).getLastLoadedUrl());
		assertTrue(page.getSettings().getJavaScriptEnabled());
		assertFalse(page.getSettings().getSavePassword());
		// JsResult is built through its constructor that takes the nested ResultReceiver
		// interface. That interface is loaded by name, and a dynamic proxy that returns null for
		// every call is passed as the receiver, so confirming or cancelling the result does
		// nothing.
		Class<?> receiverType = Class.forName("android.webkit.JsResult$ResultReceiver");
		JsResult result = (JsResult) JsResult.class.getConstructor(receiverType).newInstance(
				Proxy.newProxyInstance(receiverType.getClassLoader(), new Class<?>[] {receiverType}, (p, m, a) -> null));
		// A true return means the client handled the alert itself, which here it does by showing
		// an AlertDialog with the script's message.
		assertTrue(shadowOf(page).getWebChromeClient().onJsAlert(page, address, "活動已結束", result));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("活動已結束", shadowOf(alert).getMessage().toString());
		// The first action button carries the home label, and clicking it finishes the page.
		Button home = (Button) ad.findViewById(R.id.actionBtn_01);
		assertEquals("回首頁", home.getText().toString());
		home.performClick();
		assertTrue(ad.isFinishing());
	}

	// Job 9 rules: agreeing without the box keeps nothing but still opens the menu; disagreeing only closes.
	@Test
	public void agreementWithoutBoxAndDisagree() {
		Activity screen = disclaimer();
		// No tick this time: agreeing keeps nothing, yet the menu still opens.
		screen.findViewById(R.id.btn_agree).performClick();
		assertFalse(agree.exists());
		assertEquals(FunctionList.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// A fresh disclaimer shows that ticking alone writes nothing, since only the agree button
		// acts on the box.
		screen = disclaimer();
		screen.findViewById(R.id.save_check).performClick();
		screen.findViewById(R.id.btn_disagree).performClick();
		assertTrue(screen.isFinishing());
		assertFalse(agree.exists());
		// Null means disagreeing started no activity at all, because the earlier
		// getNextStartedActivity already emptied the queue.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
