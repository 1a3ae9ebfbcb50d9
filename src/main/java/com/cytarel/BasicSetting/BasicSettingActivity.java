/*
 * A settings hub screen whose checkbox is saved as "Y" or "N" under "homesafe" in a named
 * preference file. Each text view sends an analytics event, opens another settings activity and
 * finishes this one. Both the back key and the back-home button return to FunctionList. After the
 * views are wired, updateNotificationBanner reads saved policy keys from a second preference file.
 * It then shows or hides a notice and rewrites policyAddView's text, so it must run after
 * policyAddView is assigned.
 */
package com.cytarel.BasicSetting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cytarel.common.BaseDetailActivity;
import com.cytarel.common.activity.FunctionList;
import com.cytarel.main.R;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

public class BasicSettingActivity extends BaseDetailActivity {
	/**
	 * Set at the start of onCreate; sendTrackingEvent passes it to EasyTracker, so calling that
	 * method before onCreate would pass null.
	 */
	private Context context;
	private CheckBox defaultCheckBox;

	TextView ownerInfoView;
	TextView ownerAddView;
	TextView vehicleInfoView;
	TextView vehicleAddView;
	TextView policyView;
	TextView policyAddView;
	TextView dangerNotifyView;
	TextView shareView;
	TextView notificationView;

	/**
	 * Holds the "homesafe" flag that backs defaultCheckBox.
	 */
	private SharedPreferences settingsPrefs;
	/**
	 * Read only by updateNotificationBanner, whose keys carry a policy date.
	 */
	private SharedPreferences insurancePrefs;

	@Override
	public String getScreenName() {
		return null;
	}

	/**
	 * No event is sent when EasyTracker.getInstance(context) returns null.
	 */
	public void sendTrackingEvent(String category, String action, String label) {
		Tracker tracker = EasyTracker.getInstance(context);
		if (tracker != null) {
			tracker.send(MapBuilder.createEvent(category, action, label, null).build());
		}
	}

	@Override
	public void onBackPressed() {
		Intent mainIntent = new Intent();
		mainIntent.setClass(BasicSettingActivity.this, FunctionList.class);
		// CLEAR_TOP removes any activities above an existing FunctionList so it comes to the
		// front, and finish then closes this screen too.
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mainIntent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		this.setContentView(R.layout.basicsetting_main);

		setTitle("資料設定");

		sendTrackingEvent("資料設定", "資料設定頁", "SettingsHome");

		setButtonAction(getString(R.string.back_home), new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendTrackingEvent("資料設定", "資料設定頁_回主頁", "Settings_Back");
				onBackPressed();
			}
		});

		setSecondButtonHidden(true);

		defaultCheckBox = (CheckBox) findViewById(R.id.def);
		settingsPrefs = this.getPreferences(MODE_PRIVATE);
		// Only the named file is used; the activity-private preferences fetched on the line before
		// are replaced here.
		settingsPrefs = getSharedPreferences("cathayins_b2c_Preference",
				Context.MODE_PRIVATE);
		// A missing key yields "", and any value other than exactly "Y" leaves the checkbox
		// unchecked.
		String homeSafe = settingsPrefs.getString("homesafe", "");
		if ((homeSafe != null) && homeSafe.equals("Y")) {
			defaultCheckBox.setChecked(true);
		}

		defaultCheckBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Perform action on clicks, depending on whether it's now
				// checked
				if (((CheckBox) v).isChecked()) {
					// commit writes synchronously, so the stored flag matches the new checked
					// state before the event is sent.
					settingsPrefs.edit().putString("homesafe", "Y").commit();
					sendTrackingEvent("資料設定", "大甲媽祖平安版-開", "MaZu_on");
				} else {
					settingsPrefs.edit().putString("homesafe", "N").commit();
					sendTrackingEvent("資料設定", "大甲媽祖平安版-關", "MaZu_off");
				}
			}
		});
		// The navigation views share one pattern: send an event, start the target activity, then
		// finish this one so back returns through FunctionList rather than here.
		ownerInfoView = (TextView) findViewById(R.id.textView1);
		ownerInfoView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				sendTrackingEvent("資料設定", "資料設定_車主資料_button",
						"Settings_Owner_Btn");

				Intent intent = new Intent();
				intent.setClass(BasicSettingActivity.this,
						Basic_InfoOneActivity.class);
				startActivity(intent);
				finish();
			}
		});

		ownerAddView = (TextView) findViewById(R.id.textView1_add);
		ownerAddView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				sendTrackingEvent("資料設定", "資料設定_車主資料_加號新增",
						"Settings_Owner_Add");

				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// The add flows open the second-step screen with isAddable true and sourcePage
				// "first", skipping the list screen that the plain views open.
				bundle.putBoolean("isAddable", true);
				bundle.putString("sourcePage", "first");
				intent.putExtras(bundle);
				intent.setClass(BasicSettingActivity.this,
						Basic_InfoTwoActivity.class);
				startActivity(intent);
				finish();

			}
		});

		vehicleInfoView = (TextView) findViewById(R.id.textView2);
		vehicleInfoView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				sendTrackingEvent("資料設定", "資料設定_車籍資料_banner",
						"Settings_Vehicel");

				Intent intent = new Intent();
				intent.setClass(BasicSettingActivity.this,
						Car_InfoOneActivity.class);
				startActivity(intent);
				finish();
			}
		});

		vehicleAddView = (TextView) findViewById(R.id.textView2_add);
		vehicleAddView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				sendTrackingEvent("資料設定", "資料設定_車籍資料_加號新增",
						"Settings_Vehicel_Add");

				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putBoolean("isAddable", true);

				// One click on this view sends two analytics events, this one and the one above.
				sendTrackingEvent("資料設定", "車籍資料列表_加號新增",
						"Settings_Vehicel_List_Add");
				bundle.putString("sourcePage", "first");

				intent.putExtras(bundle);
				intent.setClass(BasicSettingActivity.this,
						Car_InfoTwoActivity.class);
				startActivity(intent);
				finish();

			}
		});
		policyView = (TextView) findViewById(R.id.textView3);
		policyView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				sendTrackingEvent("資料設定", "保單資料", "PolicyData");

				Intent intent = new Intent();
				intent.setClass(BasicSettingActivity.this,
						Ins_InfoOneActivity.class);
				startActivity(intent);
				finish();
			}

		});

		policyAddView = (TextView) findViewById(R.id.textView3_add);
		// Opens the same screen and sends the same event as policyView; its text is also changed
		// by the banner logic.
		policyAddView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				sendTrackingEvent("資料設定", "保單資料", "PolicyData");

				Intent intent = new Intent();
				intent.setClass(BasicSettingActivity.this,
						Ins_InfoOneActivity.class);
				startActivity(intent);
				finish();
			}
		});

		dangerNotifyView = (TextView) findViewById(R.id.textView4);
		dangerNotifyView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				sendTrackingEvent("資料設定", "危險路口提醒\t", "DangerNotify");

				Intent intent = new Intent();
				intent.setClass(BasicSettingActivity.this,
						Danger_BroadcastOneActivity.class);
				startActivity(intent);
				finish();
			}
		});

		shareView = (TextView) findViewById(R.id.textView5);
		shareView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Unlike the other views, this click sends no analytics event.
				Intent intent = new Intent();
				intent.setClass(BasicSettingActivity.this,
						ShareApp_Activity.class);
				startActivity(intent);
				finish();
			}
		});

		updateNotificationBanner();
	}

	// Shows the notice when a saved policy date (third "_" part of the key)
	// is less than 30 days away or already past.
	private void updateNotificationBanner() {
		notificationView = (TextView) findViewById(R.id.textViewNotification);

		insurancePrefs = getPreferences(MODE_PRIVATE);
		insurancePrefs = getSharedPreferences("cathayins_save_ins_Preference",
				Context.MODE_PRIVATE);
		// Every key in the policy preference file is checked; the values are not read.
		Map<String, ?> all = insurancePrefs.getAll();

		Calendar today = null;
		Calendar expiredDate = null;
		String[] keyParts;

		today = Calendar.getInstance();
		// One Calendar is reused for every key; if a parse fails, it keeps its previous time,
		// which was already shifted back by 30 days, and is shifted again.
		expiredDate = Calendar.getInstance();

		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		// The first saved policy within 30 days shows the notice and ends the loop. With no keys,
		// the layout's own visibility stays.
		for (Map.Entry<String, ?> entry : all.entrySet()) {
			String key = entry.getKey();
			// The third "_"-separated part must be in yyyy-MM-dd form to parse.
			keyParts = key.split("_");

			try {
				expiredDate.setTime(dateFormat.parse(keyParts[2]));
			} catch (ParseException e1) {
				Log.e(className, e1.toString());
			}

			// Moving the policy date back 30 days lets a single after() test decide. A date 20
			// days ahead becomes 10 days ago, so the notice shows. A date 45 days ahead becomes 15
			// days ahead, so it stays hidden. A date exactly 30 days ahead parses to midnight,
			// while today keeps the current time, so it also shows.
			expiredDate.add(Calendar.DATE, -30);

			if (today.after(expiredDate)) {
				notificationView.setVisibility(View.VISIBLE);
				// policyAddView gets a different blank text depending on whether the notice is
				// shown.
				policyAddView.setText("       ");
				break;
			} else {
				notificationView.setVisibility(View.GONE);
				policyAddView.setText("        \t\t\t ");
			}
		}
	}

}
