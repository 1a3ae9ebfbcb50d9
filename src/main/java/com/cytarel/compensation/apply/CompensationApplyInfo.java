/*
 * Shows a fixed information screen about documents for filing a claim in person, and sends one
 * analytics event when it opens. The Back key and the first button both start
 * CompensationApplyActivity and close this screen, while the second button opens FunctionList.
 */
package com.cytarel.compensation.apply;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cytarel.common.BaseDetailActivity;
import com.cytarel.common.activity.FunctionList;
import com.cytarel.main.R;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class CompensationApplyInfo extends BaseDetailActivity{

	private Context context;

	@Override
	public String getScreenName() {
		return null;
	}
	
	/**
	 * The event is sent only when EasyTracker returns a tracker, and context must already be set,
	 * which onCreate does before its call.
	 */
	public void trackEvent(String category , String action , String label){
		Tracker tracker = EasyTracker.getInstance(context);
		if(tracker != null){
			tracker.send(MapBuilder.createEvent(category  ,action ,label ,null).build());
		}
	}
	
	/**
	 * Starts CompensationApplyActivity with no intent flags and then finishes, so this screen is
	 * not kept on the back stack.
	 */
	public void onBackPressed() {
		Intent releaseIntent = new Intent();
		releaseIntent.setClass(this, CompensationApplyActivity.class);
		startActivity(releaseIntent);
		this.finish();
	}
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.context = this;
		setContentView(R.layout.compensationapply_info);
		setTitle("臨櫃申辦文件說明");
		trackEvent("理賠申請" , "理賠申請頁面21_臨櫃申辦說明內容頁" , "ClaimsInform_Remark_View");

		
		setButtonAction(getString(R.string.go_back),new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openActivity(CompensationApplyActivity.class);
				CompensationApplyInfo.this.finish();
			}
		});
		
		setSecondButtonAction(getString(R.string.back_home),new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openActivity(FunctionList.class);
				CompensationApplyInfo.this.finish();
			}
		});
	}
	
}
