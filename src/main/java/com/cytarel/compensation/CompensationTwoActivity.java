/*
 * Shows the progress of one claim, taking every value from the extras of the intent that started
 * it. onCreate copies the extras into fields and writes the plain text fields. It then calls
 * updateStatus for each of the four stages; updateStatus reads the matching date field, so the
 * fields must be filled first. The contact phone gets a dial listener only when it holds a real
 * number. Opening the screen and dialing are each sent as analytics events through trackEvent.
 */
package com.cytarel.compensation;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cytarel.common.BaseDetailActivity;
import com.cytarel.main.R;
import com.cytarel.utils.PhoneUtil;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class CompensationTwoActivity extends BaseDetailActivity{

	private String insName;// 保單名稱
	private String carNum;// 車牌號碼
	private String claimNo;// 理賠編號
	private String lossDate;// 出險日期
	private String acceptDate;// 受理日期
	private Integer checkStatus;// 查證進度
	private String checkDate;// 查證日期
	private Integer surveyStatus;  //勘車進度
	private String surveyDate;// 勘車日期
	private Integer conciliateStatus;// 和解進度
	private String conciliateDate;// 和解日期
	private Integer closeStatus;// 結案進度
	private String closeDate;// 結案日期
	private String acceptDepartment;// 受理單位
	private String claimName;// 聯絡人姓名
	private String claimPhone;// 聯絡人電話
	private String claimEmail;// 聯絡人電子郵件
	private Button claimPhoneButton;
	private Context context;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Kept so the dial click listener and trackEvent can reach this activity as a Context.
		context = this;
		super.onCreate(savedInstanceState);

		setContentView(R.layout.compensation2);
		setTitle("理賠進度");

		//GA紀錄
		trackEvent("理賠查詢",
						"理賠查詢_詳細內容",
						"ClaimsQuery_Content");

		setButtonAction(getString(R.string.go_back), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CompensationTwoActivity.this.onBackPressed();
			}
		});
		// This screen uses only the back button, so the second header button is hidden.
		setSecondButtonHidden(true);

		// 取得Intent資料
		Bundle extras = getIntent().getExtras();

		// Keys are read exactly as the sender spells them, such as rSurvryStatus and rLossDte.
		// getInt returns 0 for a missing status key, and updateStatus shows 0 as the stage name
		// alone.
		insName = extras.getString("rInsName");
		carNum = extras.getString("rCarNum");
		claimNo = extras.getString("rClaimNo");
		lossDate = extras.getString("rLossDte");
		acceptDate = extras.getString("rAcceptDte");
		checkStatus = extras.getInt("rCheckStatus");
		surveyStatus = extras.getInt("rSurvryStatus");
		conciliateStatus = extras.getInt("rConciliateStatus");
		closeStatus = extras.getInt("rCloseStatus");
		acceptDepartment = extras.getString("rAcceptDep");
		claimName = extras.getString("rClaimName");
		claimPhone = extras.getString("rClaimPhone");
		claimEmail = extras.getString("rClaimEmail");
		checkDate = extras.getString("rCheckDte");
		surveyDate = extras.getString("rSurvryDte");
		conciliateDate = extras.getString("rConciliateDte");
		closeDate = extras.getString("rCloseDte");

		//取值
		((TextView) findViewById(R.id.text_rInsName)).setText(insName);// 保單名稱
		((TextView) findViewById(R.id.text_rCarNum)).setText(carNum);// 車牌號碼
		((TextView) findViewById(R.id.text_rClaimNo)).setText(claimNo);// 理賠編號
		((TextView) findViewById(R.id.text_rLossDte)).setText(lossDate);// 出險日期
		((TextView) findViewById(R.id.text_rAcceptDte)).setText(acceptDate);// 受理日期

		// These calls must come after the dates are read above, because each call formats and
		// shows its stage's date from those fields.
		updateStatus("rCheckStatus", checkStatus);
		updateStatus("rSurvryStatus", surveyStatus);
		updateStatus("rConciliateStatus", conciliateStatus);
		updateStatus("rCloseStatus", closeStatus);
		
		((TextView) findViewById(R.id.text_rAcceptDep)).setText(acceptDepartment);  //受理單位
		((TextView) findViewById(R.id.text_rClaimName)).setText(claimName);  //聯絡人姓名

		//聯絡人電話
		TextView claimPhoneView = (TextView) findViewById(R.id.text_rClaimPhone);

		// A phone of "0" or an empty string is shown as 無, and the button gets no click listener.
		if(claimPhone.equals("0") == true || claimPhone.equals("") == true){
			claimPhoneView.setText("無");
		}else{
			claimPhoneView.setText(claimPhone);

			claimPhoneButton = (Button) findViewById(R.id.btn_ClaimPhone);
			claimPhoneButton.setOnClickListener(new View.OnClickListener() {
				//GA紀錄
				@Override
				public void onClick(View v) {
					// Tracking and dialing share one try, so an exception from either is dropped
					// and the screen stays open.
					try {
						trackEvent("理賠查詢",
										"理賠查詢_詳細內容_撥打電話",
										"ClaimsQuery_Callout");
 
						PhoneUtil.dialPhone(context, claimPhone);  //呼叫電話
					}
					catch (Exception e) {
					}
				}
			});

		}

		((TextView) findViewById(R.id.text_rClaimEmail)).setText(claimEmail);  //聯絡人電子郵件

	}

	//理賠狀態
	private void updateStatus(String statusKey, Integer status){
		// Picks the label view, stage name and date field from statusKey and shows the formatted
		// date. It then styles the label by status; for example, status 2 with rCheckStatus gives
		// 查證(進行中) on the l2_8_staus_02 background.
		TextView statusView = null;
		String type = "";
		String date = "";
		if(statusKey.equals("rCheckStatus")){
			statusView = (TextView) findViewById(R.id.text_rCheckStatus);
			type = "查證";
			date = formatDate(checkDate);
			((TextView) findViewById(R.id.text_rCheckDte)).setText(date);
		}else if(statusKey.equals("rSurvryStatus")){
			statusView = (TextView) findViewById(R.id.text_rSurvryStatus);
			type = "勘車";
			date = formatDate(surveyDate);
			((TextView) findViewById(R.id.text_rSurvryDte)).setText(date);
		}else if(statusKey.equals("rConciliateStatus")){
			statusView = (TextView) findViewById(R.id.text_rConciliateStatus);
			type = "和解";
			date = formatDate(conciliateDate);
			((TextView) findViewById(R.id.text_rConciliateDte)).setText(date);
		}else if(statusKey.equals("rCloseStatus")){
			statusView = (TextView) findViewById(R.id.text_rCloseStatus);
			type = "結案";
			date = formatDate(closeDate);
			((TextView) findViewById(R.id.text_rCloseDte)).setText(date);
		}

		// Status is unboxed here. A value other than 1, 2 or 3, such as the 0 from a missing
		// extra, keeps the layout's background and shows only the stage name.
		switch (status) {
		case 1:   // 1:未開始
			statusView.setText(type + "(未開始)");
			statusView.setBackgroundResource(R.drawable.l2_8_staus_04);
			break;
		case 2:   // 2:進行中
			statusView.setText(type + "(進行中)");
			statusView.setBackgroundResource(R.drawable.l2_8_staus_02);
			break;
		case 3:   // 3:已完成
			statusView.setText(type + "(已完成)");
			statusView.setBackgroundResource(R.drawable.l2_8_staus_01);
			break;
		default:
			statusView.setText("" + type);
			break;
		}
	}

	@Override
	public String getScreenName() {
		return null;
	}

	//資料格式轉換
	public String formatDate(String dateStr){
		// Parses with yyyy-MM-dd HH:mm:ss and formats back with the same pattern. This pads
		// single-digit fields, so a month written as 1 comes out as 01, and drops any text after
		// the seconds. On a ParseException the input string is returned unchanged.
		try{
			String format = "yyyy-MM-dd HH:mm:ss";
			SimpleDateFormat sdf= new SimpleDateFormat(format);
			long lTime = sdf.parse(dateStr).getTime();
			return sdf.format(lTime);
		}catch (ParseException e) {
			e.printStackTrace();
			return dateStr;
		}
	}

	/**
	 * GA追蹤
	 */
	public void trackEvent(String category, String action, String label) {
		// Looks up the tracker for the context field set in onCreate and sends one event with no
		// value. Nothing is sent when no tracker comes back.
		final Tracker tracker = EasyTracker.getInstance(context);
		if(tracker != null)
			tracker.send(MapBuilder.createEvent(category, action, label, null).build());
	}
}
