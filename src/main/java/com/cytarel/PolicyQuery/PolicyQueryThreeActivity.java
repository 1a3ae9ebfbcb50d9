/*
 * Shows one policy's name as a list. The name passed in the launching intent under "rPolicyName"
 * is split on "/", and each piece becomes one striped row in a rounded list added to the main
 * layout. onCreate sets up the screen, the two buttons and an analytics event before it parses the
 * extra. showPolicyList depends on mainLayout having been found first.
 */
package com.cytarel.PolicyQuery;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cytarel.common.BaseDetailActivity;
import com.cytarel.common.activity.FunctionList;
import com.cytarel.common.widget.RadiusCornerListView;
import com.cytarel.common.widget.StripedAdapter;
import com.cytarel.main.R;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PolicyQueryThreeActivity extends BaseDetailActivity {
	private Context context;

	private LinearLayout mainLayout;
	private String[] policyNames;
	private String policyName;
	private List<Map<String, String>> policyList;
	private StripedAdapter adapter;

	/**
	 * fromKeys and toViewIds pair up by index, so each row map's "rPolicyName" value fills
	 * text_rPolicyName in the row layout.
	 */
	private String[] fromKeys = new String[] { "rPolicyName" };
	private int[] toViewIds = new int[] { R.id.text_rPolicyName };

	/**
	 * 保單內容
	 */
	private void showPolicyList(List<? extends Map<String, ?>> list) {
		adapter = new StripedAdapter(this, list, R.layout.policyquery3,
				fromKeys, toViewIds);
		RadiusCornerListView listView = new RadiusCornerListView(this);
		listView.setAdapter(adapter);
		mainLayout.addView(listView);
	}

	@Override
	public String getScreenName() {
		return null;
	}

	/**
	 * Returns without sending anything when no tracker is available, so context must be set before
	 * the first call.
	 */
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
		setContentView(R.layout.listlayout);
		setTitle("保單內容");

		mainLayout = (LinearLayout) findViewById(R.id.main_layout);
		mainLayout.setPadding(10, 10, 10, 10);
		mainLayout.setBackgroundResource(R.drawable.l2_7_bg);

		trackEvent("保單查詢", "保單內容_明細(i),頁2", "PolicyQuery_ContentDetail");

		setButtonAction(getString(R.string.go_back), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setSecondButtonAction(getString(R.string.back_home), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openActivity(FunctionList.class);
				finish();
			}
		});

		// The intent must carry extras with "rPolicyName", or this line throws. A name such as
		// "A/B" gives two rows, "A" and "B".
		policyName = getIntent().getExtras().get("rPolicyName").toString();
		policyList = new ArrayList<Map<String, String>>();
		policyNames = policyName.split("/");
		for (String item : policyNames) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("rPolicyName", item);
			policyList.add(map);
		}
		// This is empty only when the name is made of "/" characters alone, because split drops
		// trailing empty strings. An empty name still yields one blank row.
		if (policyList.isEmpty()) {
			Toast.makeText(this, "目前無資料喔！", Toast.LENGTH_SHORT).show();
		} else {
			showPolicyList(policyList);
		}
	}
}
