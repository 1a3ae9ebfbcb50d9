/*
 * Shows the policies in a query result. onCreate reads the result JSON and the car and insured
 * details from the intent, turns each entry of the "rPolicyType" array into a row map, fills the
 * header text views and lists the rows. Tapping a row whose "rPolicyCnt" is "1" opens
 * PolicyQueryThreeActivity with that row's "rPolicyName". When saving is allowed, the second
 * button stores the raw JSON through savePolicy, which calls isPolicyAlreadySaved first and can
 * then offer addCalendarReminder. endDate, resultJson, insId and carTablet are set in onCreate and
 * read later by the save and calendar steps.
 */
package com.cytarel.PolicyQuery;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cytarel.common.BaseDetailActivity;
import com.cytarel.common.widget.RadiusCornerListView;
import com.cytarel.common.widget.ArrowAdapter;
import com.cytarel.main.R;
import com.cytarel.utils.JsonMapper;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PolicyQueryTwoActivity extends BaseDetailActivity {
	private Context context;

	private LinearLayout mainLayout;
	private String insuredName;
	private List<Map<String, String>> policyRows;
	private ArrowAdapter listAdapter;
	private String resultJson;
	private String carTablet;
	/**
	 * Stays 0 until a policy with "rRescue" equal to 1 is parsed, then holds 1.
	 */
	private Integer rescueFlag = 0;
	private String rescueNo;
	private boolean isQueryPerson;
	private boolean canSave;
	private String insId;
	private SharedPreferences prefs;
	/**
	 * The first ten characters of "rInsEDte" from the last policy parsed. It is part of the save
	 * key and sets the reminder date.
	 */
	private String endDate;

	/**
	 * Pairs by index with toViewIds: the code, number, date range and count fill text01 to text04
	 * of each row.
	 */
	private String[] fromKeys = new String[] { "rPolicyCode", "rPolicyNo",
			"rPolicyDt", "rPolicyCnt" };
	private int[] toViewIds = new int[] { R.id.text01, R.id.text02, R.id.text03,
			R.id.text04 };

	/**
	 * 保單內容
	 */
	private void showPolicyList(final List<? extends Map<String, ?>> list) {
		listAdapter = new ArrowAdapter(this, list, R.layout.policyquery2_item,
				fromKeys, toViewIds);
		RadiusCornerListView listView = new RadiusCornerListView(this);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// The listener reads the same list the adapter shows, so pos maps straight to its
				// row. Rows whose "rPolicyCnt" is any string other than "1" do nothing when
				// tapped.
				Map<String, ?> row = list.get(pos);
				if (row.get("rPolicyCnt").toString().equals("1")) {
					trackEvent("保單查詢", "保單內容_明細(i)",
							"PolicyQuery_ContentDetail");

					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("rPolicyName", row.get("rPolicyName")
							.toString());
					intent.putExtras(bundle);
					intent.setClass(PolicyQueryTwoActivity.this,
							PolicyQueryThreeActivity.class);
					startActivity(intent);
				}
			}
		});
		mainLayout.addView(listView);
	}

	/**
	 * 儲存保單資料
	 */
	private void savePolicy() {
		try {
			// The key joins insId, carTablet and endDate with underscores. Duplicates are found by
			// stored value, not by key. commit writes synchronously before the dialog appears.
			if (!isPolicyAlreadySaved()) {
				prefs.edit()
						.putString(insId + "_" + carTablet + "_" + endDate,
								resultJson).commit();

				new AlertDialog.Builder(this)
						.setTitle("保單資料儲存完畢")
						.setMessage(
								"已將此筆保單資料儲存，您可隨時於「資料設定」功能中查看喔。行車御守將要新增保單到期30天前提醒到您的行事曆中，是否繼續？")
						.setPositiveButton("繼續",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										addCalendarReminder();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								}).show();
			}
		} catch (Exception e) {
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.dialog_save_ins_title))
					.setMessage(getString(R.string.dialog_save_ins_fail))
					.setNegativeButton(getString(R.string.go_close), null)
					.show();
		}
	}

	/**
	 * 檢查保單資料存不存在
	 */
	private boolean isPolicyAlreadySaved() {

		// Every stored value is compared with resultJson, so the same result saved under a
		// different key still counts as saved. The "already exists" dialog is shown here before
		// the method returns true.
		Map<String, ?> map = prefs.getAll();
		for (Map.Entry<String, ?> entry : map.entrySet()) {

			if (entry.getValue().equals(resultJson)) { // 資料已存在
				new AlertDialog.Builder(this)
						.setTitle(getString(R.string.dialog_save_ins_title))
						.setMessage(getString(R.string.dialog_save_ins_existed))
						.setNegativeButton(getString(R.string.go_close), null)
						.show();
				return true;
			}
		}

		return false;
	}

	/**
	 * 將保單到期日加入行事曆
	 */
	private void addCalendarReminder() {
		// endDate must be in year-month-day form split by "-". The month is made zero-based for
		// Calendar. Both times land thirty days before expiry, from 12:30 to 13:00, and
		// Calendar.add rolls the month and year back as needed.
		String[] dateParts = endDate.split("-");
		Calendar startTime = Calendar.getInstance();
		startTime.set(Integer.parseInt(dateParts[0]),
				Integer.parseInt(dateParts[1]) - 1, Integer.parseInt(dateParts[2]), 12, 30);
		startTime.add(Calendar.DATE, -30);
		Calendar endTime = Calendar.getInstance();
		endTime.set(Integer.parseInt(dateParts[0]),
				Integer.parseInt(dateParts[1]) - 1, Integer.parseInt(dateParts[2]), 13, 0);
		endTime.add(Calendar.DATE, -30);

		// ACTION_EDIT with the event item type asks a calendar app to open a prefilled event
		// editor. The user confirms the event there.
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setType("vnd.android.cursor.item/event");
		intent.putExtra("title", getString(R.string.app_name) + ":"
				+ getString(R.string.dialog_save_ins_title));
		intent.putExtra("description",
				getString(R.string.deadline_ins_notification));
		intent.putExtra("beginTime", startTime.getTimeInMillis());
		intent.putExtra("endTime", endTime.getTimeInMillis());
		intent.putExtra("allDay", false);
		intent.putExtra("eventLocation", getString(R.string.app_name));
		startActivity(intent);
	}

	@Override
	public String getScreenName() {
		return null;
	}

	public void trackEvent(String category, String action, String label) {
		Tracker tracker = EasyTracker.getInstance(context);
		if (tracker == null)
			return;
		tracker.send(MapBuilder.createEvent(category, action, label, null).build());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.policyquery2);
		setTitle("保單內容");

		mainLayout = (LinearLayout) findViewById(R.id.main_layout);
		mainLayout.setPadding(10, 10, 10, 10);

		trackEvent("保單查詢", "保單內容_頁1", "PolicyQuery_Content");

		setButtonAction(getString(R.string.go_back), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
				finish();
			}
		});

		Bundle bundle = getIntent().getExtras();
		insuredName = bundle.getString("rInsName");
		carTablet = bundle.getString("rCarTablet");
		resultJson = bundle.getString("final_result");
		// Both flags default to true when absent, and insId defaults to an empty string.
		isQueryPerson = bundle.getBoolean("IsQueryPerson", true);
		canSave = bundle.getBoolean("IsCanSave", true);
		insId = bundle.getString("rInsID", "");

		if (!canSave) {
			setSecondButtonHidden(true);
		} else {
			setSecondButtonAction(getString(R.string.go_save), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					trackEvent("保單內容_儲存", "保單內容_明細(i),頁2",
							"PolicyQuery_Content_Save");
					// The second assignment replaces the first, so the named preference file is
					// the one used. prefs is set only here, before savePolicy reads it.
					prefs = getPreferences(Context.MODE_PRIVATE);
					prefs = getSharedPreferences(
							"cathayins_save_ins_Preference",
							Context.MODE_PRIVATE);
					savePolicy();
				}
			});
		}

		policyRows = new ArrayList<Map<String, String>>();
		try {
			JSONObject resultObject = new JSONObject(resultJson);
			JSONArray policyTypes = resultObject.getJSONArray("rPolicyType");
			for (int i = 0; i < policyTypes.length(); i++) {
				Map<String, String> map = new HashMap<String, String>();
				// Each array entry becomes one row map, and a full-width colon is added after the
				// code for display.
				map.put("rPolicyCode", policyTypes.getJSONObject(i)
						.getString("rPolicyCode") + "：");
				map.put("rPolicyNo", policyTypes.getJSONObject(i)
						.getString("rPolicyNo"));
				// Each date keeps only its first ten characters, and the two dates are joined by
				// "~". A value shorter than ten characters throws StringIndexOutOfBoundsException
				// rather than JSONException.
				map.put("rPolicyDt", policyTypes.getJSONObject(i).getString("rInsSDte")
						.substring(0, 10)
						+ "~"
						+ policyTypes.getJSONObject(i).getString("rInsEDte")
								.substring(0, 10));
				map.put("rPolicyName", policyTypes.getJSONObject(i)
						.getString("rPolicyName"));
				map.put("rPolicyCnt", policyTypes.getJSONObject(i)
						.getString("rPolicyCnt"));
				endDate = policyTypes.getJSONObject(i).getString("rInsEDte")
						.substring(0, 10);
				// When the intent gave an empty name, the top-level "rInsName" of the result is
				// used. The intent must still supply the name, even if it is empty.
				if (insuredName.isEmpty()) {
					Map<?, ?> insuredMap = JsonMapper
							.parseJsonToMap(resultJson);
					insuredName = (String) insuredMap.get("rInsName");
				}
				// Only the first policy with rescue set supplies rescueNo, and later ones are
				// ignored.
				if (rescueFlag == 0
						&& policyTypes.getJSONObject(i).getInt("rRescue") == 1) {
					rescueFlag = policyTypes.getJSONObject(i).getInt("rRescue");
					rescueNo = policyTypes.getJSONObject(i).getString("rRescueNo");
				}
				policyRows.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		TextView insuredText = (TextView) findViewById(R.id.text_rInsName);
		TextView carText = (TextView) findViewById(R.id.text_rCarTablet);
		TextView rescueText = (TextView) findViewById(R.id.text_rRescue);
		TextView rescueNoText = (TextView) findViewById(R.id.text_rRescueNo);
		insuredText.setText(insuredName);
		carText.setText(carTablet);
		// rescueNo stays null when no policy has rescue, which leaves that field blank.
		rescueText.setText((rescueFlag == 0) ? "無" : "有");
		rescueNoText.setText(rescueNo);

		// The list is empty when the array has no entries or the first entry fails to parse.
		if (policyRows.isEmpty()) {
			Toast.makeText(this, "目前無保單喔！", Toast.LENGTH_SHORT).show();
		} else {
			showPolicyList(policyRows);
		}
	}
}
