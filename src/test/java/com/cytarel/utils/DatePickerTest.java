/*
 * Opens the date and date-time pickers with a PARAMS bundle built like their callers', turns the
 * wheels, and checks the shown string, the wheel positions, the day counts and the result each
 * screen finishes with. The date picker takes an ROC year and the date-time picker a Gregorian
 * one, yet both show and return ROC dates. The year wheel counts down from the current ROC year at
 * index 0. SHOW_FLAG selects the result code on confirm, and cancelling returns RESULT_CANCELED
 * with no intent.
 */
package com.cytarel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.cytarel.main.R;
import com.widget.wheel.insb2c.WheelView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The date picker (ROC years) and the date-time picker on the wheel widget, opened with their callers' PARAMS. */
@RunWith(RobolectricTestRunner.class)
public class DatePickerTest {

	/**
	 * Current ROC year: the Gregorian year minus 1911, so 2024 gives 113; it is fixed when the
	 * class loads.
	 */
	private static final int ROC_NOW = Calendar.getInstance().get(Calendar.YEAR) - 1911;

	/**
	 * Fills the fields in the order year, month, day, hour, minute, second for as many values as
	 * are given; passing fewer leaves the rest unset, as the cancel case that passes only a flag
	 * does.
	 */
	private static Bundle params(String flag, int... date) {
		Bundle params = new Bundle();
		params.putString("SHOW_FLAG", flag);
		String[] keys = { "mYear", "mMonth", "mDay", "mHour", "mMinute", "mSecond" };
		for (int k = 0; k < date.length; k++) {
			params.putInt(keys[k], date[k]);
		}
		return params;
	}

	private static <T extends Activity> T open(Class<T> picker, Bundle params) {
		return Robolectric.buildActivity(picker, new Intent(RuntimeEnvironment.getApplication(), picker).putExtra("PARAMS", params))
				.setup().get();
	}

	private static WheelView wheel(Activity a, int id) {
		return (WheelView) a.findViewById(id);
	}

	private static String shown(Activity a) {
		return ((TextView) a.findViewById(R.id.text_datestr)).getText().toString();
	}

	@Test
	public void datePickerStartsAtDateFollowsMonthsAndReturns() {
		// as the policy query opens it: ROC year, month 1-12
		DateActivity picker = open(DateActivity.class, params("policy_query", 89, 2, 29));
		// The year index is ROC_NOW − 89 because index 0 is the current year; month 2 and day 29
		// sit at indexes 1 and 28, and February of ROC 89 (2000) has 29 days.
		assertEquals("89-02-29", shown(picker));
		assertEquals(ROC_NOW - 89, wheel(picker, R.id.year).getCurrentItem());
		assertEquals(1, wheel(picker, R.id.date).getCurrentItem());
		assertEquals(28, wheel(picker, R.id.day).getCurrentItem());
		assertEquals(29, wheel(picker, R.id.day).getViewAdapter().getItemsCount());
		// Moving to ROC 90 (2001) shortens February to 28 days and pulls the chosen 29th back to
		// the 28th; March then offers 31 days.
		wheel(picker, R.id.year).setCurrentItem(ROC_NOW - 90);
		assertEquals(28, wheel(picker, R.id.day).getViewAdapter().getItemsCount());
		assertEquals("90-02-28", shown(picker));
		wheel(picker, R.id.date).setCurrentItem(2);
		assertEquals(31, wheel(picker, R.id.day).getViewAdapter().getItemsCount());
		wheel(picker, R.id.day).setCurrentItem(30);
		assertEquals("90-03-31", shown(picker));
		// Confirming returns the shown string as datestr, with 26 as the result code for
		// policy_query.
		picker.findViewById(R.id.but_set).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(26, shadowOf(picker).getResultCode());
		assertEquals("90-03-31", shadowOf(picker).getResultIntent().getStringExtra("datestr"));

		// Cancelling discards the wheel change and sets no result intent.
		picker = open(DateActivity.class, params("policy_query", 89, 2, 29));
		wheel(picker, R.id.day).setCurrentItem(3);
		picker.findViewById(R.id.but_cancel).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
		assertNull(shadowOf(picker).getResultIntent());
	}

	@Test
	public void dateTimePickerStartsAtNowAndReturnsRocDateTime() {
		// as the claim application opens it: Gregorian year of today, the time of day
		Calendar now = Calendar.getInstance();
		// A Gregorian year goes in and an ROC year is shown; the current year is wheel index 0,
		// month and day indexes are one less than their values, and the time fields are
		// zero-padded to two digits.
		DateTimeActivity picker = open(DateTimeActivity.class, params("compensation_apply", now.get(Calendar.YEAR),
				now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE), 9, 5, 30));
		String today = String.format("%d-%02d-%02d", ROC_NOW, now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE));
		assertEquals(today + " 09:05:30", shown(picker));
		assertEquals(0, wheel(picker, R.id.year).getCurrentItem());
		assertEquals(now.get(Calendar.MONTH), wheel(picker, R.id.date).getCurrentItem());
		assertEquals(now.get(Calendar.DATE) - 1, wheel(picker, R.id.day).getCurrentItem());
		assertEquals(9, wheel(picker, R.id.hour).getCurrentItem());
		assertEquals(5, wheel(picker, R.id.minute).getCurrentItem());
		assertEquals(30, wheel(picker, R.id.second).getCurrentItem());
		wheel(picker, R.id.hour).setCurrentItem(23);
		wheel(picker, R.id.minute).setCurrentItem(59);
		wheel(picker, R.id.second).setCurrentItem(0);
		assertEquals(today + " 23:59:00", shown(picker));
		// compensation_apply confirms with result code 29 and the full date-time string.
		picker.findViewById(R.id.but_set).performClick();
		assertEquals(29, shadowOf(picker).getResultCode());
		assertEquals(today + " 23:59:00", shadowOf(picker).getResultIntent().getStringExtra("datestr"));

		// Opened with no date fields at all, the screen still backs out through actionBtn_01 with
		// RESULT_CANCELED.
		picker = open(DateTimeActivity.class, params("compensation_apply"));
		picker.findViewById(R.id.actionBtn_01).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
		assertNull(shadowOf(picker).getResultIntent());
	}

	@Test
	public void pickerCodesAndCalendarRules() {
		String[] flags = { "basic_info", "policy_query", "compensation_query", "compensation_apply_birthday" };
		int[] codes = { 25, 26, 27, 29 };
		// Each flag confirms with its own code, and the date passes through unchanged as 80-01-01.
		for (int k = 0; k < flags.length; k++) {
			DateActivity picker = open(DateActivity.class, params(flags[k], 80, 1, 1));
			picker.findViewById(R.id.but_set).performClick();
			assertEquals(codes[k], shadowOf(picker).getResultCode());
			assertEquals("80-01-01", shadowOf(picker).getResultIntent().getStringExtra("datestr"));
		}
		// February by Gregorian leap rule: 2024 (113) and 2000 (89) leap, 2023 (112) and 2011 (100) not
		int[][] februaries = { { 113, 29 }, { 89, 29 }, { 112, 28 }, { 100, 28 } };
		for (int[] february : februaries) {
			DateActivity picker = open(DateActivity.class, params("basic_info", february[0], 2, 1));
			assertEquals(february[1], wheel(picker, R.id.day).getViewAdapter().getItemsCount());
			// The date-time picker receives the same year in Gregorian form, ROC + 1911, and must
			// give the same day count.
			DateTimeActivity timed = open(DateTimeActivity.class, params("compensation_apply", february[0] + 1911, 2, 1, 0, 0, 0));
			assertEquals(february[1], wheel(timed, R.id.day).getViewAdapter().getItemsCount());
		}
		// a shorter month clamps the day: 31 March to April gives the 30th
		DateActivity picker = open(DateActivity.class, params("basic_info", 100, 3, 31));
		// Month index 3 is April.
		wheel(picker, R.id.date).setCurrentItem(3);
		assertEquals("100-04-30", shown(picker));
		assertEquals(29, wheel(picker, R.id.day).getCurrentItem());
		// 2011 is ROC 100, so the year wheel sits at ROC_NOW − 100; moving from January 31 to
		// February clamps the day to the 28th.
		DateTimeActivity timed = open(DateTimeActivity.class, params("compensation_apply", 2011, 1, 31, 8, 0, 0));
		assertEquals(ROC_NOW - 100, wheel(timed, R.id.year).getCurrentItem());
		wheel(timed, R.id.date).setCurrentItem(1);
		assertEquals("100-02-28 08:00:00", shown(timed));
	}
}
