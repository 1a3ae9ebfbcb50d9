/*
 * Entry screen of the accident helper, where the user chooses between being at the scene and
 * having already left. The "at scene" text opens step one without keeping it in history, and the
 * "left" text opens the compensation application. Both paths log an analytics event and finish
 * this screen. The back key and the back-home button both return to FunctionList.
 */
package com.cytarel.Report_Step;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.cytarel.common.BaseDetailActivity;
import com.cytarel.common.activity.FunctionList;
import com.cytarel.compensation.apply.CompensationApplyActivity;
import com.cytarel.main.R;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class Report_StepIntroActivity extends BaseDetailActivity {
	/**
	 * Set first thing in onCreate, before any click can reach trackEvent, which uses it to get the
	 * tracker.
	 */
	private Context context;

	@Override
	public String getScreenName() {
		return null;
	}

    public void trackEvent(String strCategory, String strAction, String strLabel) {
        // get the App Tracker
		Tracker tracker = EasyTracker.getInstance(context);
		if (tracker != null) {
			// Create a custom event and dispatch it
			tracker.send(MapBuilder.createEvent(strCategory, strAction, strLabel, null).build());
		}
	}
	
    /**
     * 按下機械的返回鍵時
     **/
    @Override
	public void onBackPressed() {
    	Intent intent = new Intent();
    	intent.setClass(Report_StepIntroActivity.this, FunctionList.class);
    	startActivity(intent);
    	finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.rep_stepintro);
		
		setTitle("事故小幫手");

		setButtonAction(getString(R.string.back_home), new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reuses onBackPressed, so the button and the back key leave to FunctionList the
				// same way.
				onBackPressed();
			}
		});
		setSecondButtonHidden(true);
		
		TextView onSiteText = (TextView) findViewById(R.id.textView1);
		onSiteText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    trackEvent("汽機車事故小幫手", "我在事故現場",
						   "AccidentAsst_OnSite");
				Intent intent = new Intent();
				intent.setClass(Report_StepIntroActivity.this, Act_helperOneActivity.class);
				// NO_HISTORY drops step one from the back stack once it is left.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		        startActivity(intent);
		        finish();
			}
		});

		TextView leftSiteText = (TextView) findViewById(R.id.textView2);
		leftSiteText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    trackEvent("汽機車事故小幫手", "我已離開事故現場",
						   "AccidentAsst_Elsewhere");
				Intent intent = new Intent();
				intent.setClass(Report_StepIntroActivity.this, CompensationApplyActivity.class);
		        startActivity(intent);
		        finish();
			}
		});
	}
}
