/*
 * Checks where launch goes depending on the homesafe value in the app's preferences, and how the
 * first-run choice screen writes that value. Each test edits the same preferences file the
 * activities read, so an activity built next sees the value just stored. Timed steps run by moving
 * the paused main looper's clock forward, so the two-second delays pass at once. Each timed step
 * is checked twice: nothing has started before the clock moves, and the expected activity has
 * started after it.
 */
package com.cytarel.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytarel.main.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Launch routing (HomeActivity, the safe-drive splash) and the first-run choice (BeforeHomeActivity). */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/**
	 * Edits use commit(), which returns only after the write is done, so the activity built next
	 * reads the new value.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("cathayins_b2c_Preference", Context.MODE_PRIVATE);

	/**
	 * Consumes the next queued intent, so two calls in a row look at two different starts. It
	 * throws NullPointerException if nothing was started.
	 */
	private static String next(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * idleFor moves the main looper's clock forward and runs every task that falls due within that
	 * span, so a 2000 ms delay runs without real waiting.
	 */
	private static void wait(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void routesByStoredChoice() {
		// With no homesafe value stored, launch goes to the choice screen and finishes itself.
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertEquals(BeforeHomeActivity.class.getName(), next(home));
		assertTrue(home.isFinishing());

		prefs.edit().putString("homesafe", "Y").commit();
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertEquals(HomeSafeOneActivity.class.getName(), next(home));
		Activity splash = Robolectric.buildActivity(HomeSafeOneActivity.class).setup().get();
		// Nothing has started until the delay runs, which shows the move to HomeSafeTwoActivity is
		// timed rather than immediate.
		assertNull(shadowOf(splash).getNextStartedActivity());
		wait(2000);
		// The title is reached by position: the first child of the first child of main_layout.
		// Reordering that layout changes what this reads.
		TextView title = (TextView) ((LinearLayout) ((LinearLayout) splash.findViewById(R.id.main_layout)).getChildAt(0)).getChildAt(0);
		assertTrue(title.isShown());
		assertEquals("行車御守", title.getText().toString());
		assertEquals(HomeSafeTwoActivity.class.getName(), next(splash));
		Activity tap = Robolectric.buildActivity(HomeSafeTwoActivity.class).setup().get();
		tap.findViewById(R.id.linearLayout0).performClick();
		assertEquals(FunctionList.class.getName(), next(tap));

		// A stored N keeps HomeActivity on screen with its version row, then opens the menu
		// directly after the same delay.
		prefs.edit().putString("homesafe", "N").commit();
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		LinearLayout rows = (LinearLayout) home.findViewById(R.id.main_layout);
		// The third row's first text holds the version string, expected here to be 1.0.
		assertEquals("1.0", ((TextView) ((LinearLayout) rows.getChildAt(2)).getChildAt(0)).getText().toString());
		assertNull(shadowOf(home).getNextStartedActivity());
		wait(2000);
		assertEquals(FunctionList.class.getName(), next(home));
		assertTrue(home.isFinishing());
	}

	@Test
	public void firstRunChoiceStoresAndOpens() {
		Activity choice = Robolectric.buildActivity(BeforeHomeActivity.class).setup().get();
		// The first choice stores Y and opens the splash; the second choice, below, stores N and
		// goes back to HomeActivity.
		choice.findViewById(R.id.textView1).performClick();
		assertEquals("Y", prefs.getString("homesafe", ""));
		assertEquals(HomeSafeOneActivity.class.getName(), next(choice));

		choice = Robolectric.buildActivity(BeforeHomeActivity.class).setup().get();
		choice.findViewById(R.id.textView2).performClick();
		assertEquals("N", prefs.getString("homesafe", ""));
		assertEquals(HomeActivity.class.getName(), next(choice));

		// Clearing first shows that the info choice writes nothing, because the value read back is
		// the empty default.
		prefs.edit().clear().commit();
		choice = Robolectric.buildActivity(BeforeHomeActivity.class).setup().get();
		choice.findViewById(R.id.textView3).performClick();
		assertEquals(BeforeHomeInfoActivity.class.getName(), next(choice));
		assertTrue(choice.isFinishing());
		assertEquals("", prefs.getString("homesafe", ""));
		Activity info = Robolectric.buildActivity(BeforeHomeInfoActivity.class).setup().get();
		info.findViewById(R.id.textView1).performClick();
		assertEquals(BeforeHomeActivity.class.getName(), next(info));

		choice = Robolectric.buildActivity(BeforeHomeActivity.class).setup().get();
		// Back asks for confirmation instead of leaving, and the negative button keeps the screen
		// open.
		choice.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("離開 範例保險 APP", shadowOf(ask).getTitle().toString());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(!choice.isFinishing());
	}
}
