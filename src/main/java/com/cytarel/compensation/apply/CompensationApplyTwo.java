/*
 * Shows the result of a claim upload, based on two string extras. "Y" shows a success banner,
 * sends an analytics event and gives follow-up instructions; "N" shows a failure banner and logs
 * the upload message. Any other value leaves the layout's own title and text. The Back key and the
 * first button return to CompensationApplyActivity, the second button goes to FunctionList, and
 * each of these sets FLAG_ACTIVITY_CLEAR_TOP and then finishes this screen.
 */
package com.cytarel.compensation.apply;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytarel.common.BaseDetailActivity;
import com.cytarel.common.activity.FunctionList;
import com.cytarel.main.R;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class CompensationApplyTwo extends BaseDetailActivity {

	private Context context;
	
	String uploadIsOk = "";	//上傳是否成功
	String uploadMsg = "";	//上傳訊息

	@Override
	public String getScreenName() {
		return null;
	}
	
	/**
	 * onCreate assigns context before it calls this method, and the event is skipped when
	 * EasyTracker returns no tracker.
	 */
	public void trackEvent(String category , String action , String label){
		Tracker tracker = EasyTracker.getInstance(context);
		if(tracker != null){
			tracker.send(MapBuilder.createEvent(category  ,action ,label ,null).build());
		}
	}
	
	public void onBackPressed() {
		Intent releaseIntent = new Intent();
		releaseIntent.setClass(this, CompensationApplyActivity.class);
		// If CompensationApplyActivity is already in the task, the activities above it are cleared
		// instead of a new instance being stacked over this screen.
		releaseIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(releaseIntent);
		this.finish();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		setContentView(R.layout.compensationapply2);
		setTitle("APP理賠申請");

		// Both extras must be present: getStringExtra returns null for a missing key, and calling
		// toString on that null throws.
		uploadIsOk = this.getIntent().getStringExtra("UploadIsOk").toString();	//上傳是否成功
		uploadMsg = this.getIntent().getStringExtra("UploadMsg").toString();	//上傳訊息
		
		TextView text_title = (TextView) findViewById(R.id.text_title);
		TextView text_msg = (TextView) findViewById(R.id.text_msg);
		
		LinearLayout linearLayout_Title = (LinearLayout) findViewById(R.id.linearLayout_Title);
		String message = "";
		// Both checks are exact and case-sensitive. uploadMsg is only logged in the "N" branch and
		// is never shown on screen.
		if ( uploadIsOk.equals("Y") ) {
			trackEvent("理賠申請" , "理賠申請頁面14_理賠申請_上傳成功頁面" , "ClaimsInform_ApplyForm_Submit_Success");
			linearLayout_Title.setBackgroundResource(R.drawable.l2_9_1_icon_01);
			text_title.setText("申請成功!!");
			text_title.setTextColor(Color.rgb(9, 93, 51));
			message = "您的理賠申請資料已上傳完成。"
					+"本公司將有專人於上班時間(週一至週五08:30~17:30)與您聯絡，"
					+"協助您處理後續理賠事宜。\n"
					+"\n"
					+"您可隨時於本APP「理賠申請＞APP申請紀錄」"
					+"中查看本次提交申請的內容。\n"
					+"\n"
					+"提醒您於本APP提交之資料僅作為初步受理使用，"
					+"後續仍需提供完整理賠文件正本，請妥善保存。"
					+"\n";
			
			text_msg.setText(message);
			text_msg.setGravity(Gravity.LEFT);
		}else if ( uploadIsOk.equals("N") ) {
			linearLayout_Title.setBackgroundResource(R.drawable.l2_9_1_icon_02);
			text_title.setText("申請失敗!!");
			text_title.setTextColor(Color.rgb(255, 0, 0));
			Log.d("ClaimsApp:Upload", "ex = "+uploadMsg);
			message = "理賠申請資料上傳失敗，請稍後再試；"
					  +"或請洽客服人員(0800-000-000轉2)為您服務。";
			
			text_msg.setText(message);
			text_msg.setGravity(Gravity.LEFT);
		}
		
		
		setButtonAction(getString(R.string.go_back), new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent releaseIntent = new Intent();
				releaseIntent.setClass(CompensationApplyTwo.this, CompensationApplyActivity.class);
				releaseIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(releaseIntent);
				CompensationApplyTwo.this.finish();
			}
		});

		setSecondButtonAction(getString(R.string.back_home), new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent releaseIntent = new Intent();
				releaseIntent.setClass(CompensationApplyTwo.this, FunctionList.class);
				releaseIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(releaseIntent);
				CompensationApplyTwo.this.finish();
			}
		});
	}

}
