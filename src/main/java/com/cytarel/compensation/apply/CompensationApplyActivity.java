/*
 * Shows the claim application entry screen, where each of four text links either opens another
 * screen or hands off to ServiceRedirectDialog with a service code. The online application and
 * progress query links go through the dialog, while the counter notes and records links start
 * CompensationApplyInfo and CompensationRecordOne directly. The header back button and the system
 * back key share onBackPressed, which returns to FunctionList. Analytics events go through
 * trackEvent, which reads appContext, so it can only run after onCreate has set that field.
 */
package com.cytarel.compensation.apply;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cytarel.common.BaseDetailActivity;
import com.cytarel.common.activity.FunctionList;
import com.cytarel.main.R;
import com.cytarel.utils.ServiceRedirectDialog;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

/**
 * Claim application entry screen with four links: online application, counter filing notes, saved
 * application records, and progress query.
 */
public class CompensationApplyActivity extends BaseDetailActivity {

	/**
	 * Set at the start of onCreate and read by trackEvent for the tracker lookup, so it is null
	 * until then.
	 */
	private Context appContext;

	TextView applyLink ;
	TextView remarkLink;
	TextView recordLink;
	TextView progressLink;

	@Override
	public String getScreenName() {
		return null;
	}
	
	/**
	 * Sends one analytics event with a null value and sends nothing when EasyTracker returns no
	 * tracker.
	 */
	public void trackEvent(String category,String action,String label){
		Tracker tracker = EasyTracker.getInstance(appContext);
	    if(tracker!=null){
	       tracker.send(MapBuilder.createEvent(category, action, label, null).build());
	    }   
	}

	@Override
	public void onBackPressed() {
		Intent it = new Intent();
		it.setClass(CompensationApplyActivity.this, FunctionList.class);
		// CLEAR_TOP makes an existing FunctionList in the task come forward with the activities
		// above it closed, instead of a second copy being stacked on top.
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(it);

		finish();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = this;
		setContentView(R.layout.compensationapply_main);

		setTitle("理賠申請");
		setButtonAction(getString(R.string.go_back), new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The event is logged here, then onBackPressed does the navigation, so the system
				// back key goes to the same place but logs no event.
				trackEvent("理賠申請","理賠申請頁面10_回主頁","ClaimsInform_Back");
				onBackPressed();
			}

		});

		setSecondButtonHidden(true);

		applyLink = (TextView)findViewById(R.id.textView1);
		applyLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				trackEvent("理賠申請","理賠申請頁面10_理賠申請申請","ClaimsInform_Apply");
				// Goes through the redirect dialog with APP_CLAIMS_APPLICATION, so this screen
				// does not start the notice screen itself.
				ServiceRedirectDialog.showServiceRedirectDialog(CompensationApplyActivity.this,ServiceRedirectDialog.ServiceCode.APP_CLAIMS_APPLICATION);

			}

		});

		remarkLink = (TextView)findViewById(R.id.textView2);
		remarkLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				trackEvent("理賠申請","理賠申請頁面10_臨櫃申辦說明","ClaimsInform_Remark");
				Intent it = new Intent();
				it.setClass(CompensationApplyActivity.this, CompensationApplyInfo.class);
				startActivity(it);
			}

		});

		recordLink = (TextView)findViewById(R.id.textView3);
		recordLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// This link sends no analytics event before opening the records list.
				Intent it = new Intent();
				it.setClass(CompensationApplyActivity.this, CompensationRecordOne.class);
				startActivity(it);
			}

		});

		progressLink = (TextView)findViewById(R.id.textView4);
		progressLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				trackEvent("理賠申請","理賠申請頁面10_理賠進度查詢","ClaimsQuery");
				ServiceRedirectDialog.showServiceRedirectDialog(CompensationApplyActivity.this,ServiceRedirectDialog.ServiceCode.CLAIMS_PROGRESS_QUERY);
			}

		});
	}
}
