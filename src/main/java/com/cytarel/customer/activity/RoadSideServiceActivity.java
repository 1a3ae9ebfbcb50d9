/*
 * Shows a fixed service description page made of three titled sections, built from parallel title
 * and item arrays. The first section shows a service phone number, and tapping either its text or
 * the phone icon beside it sends an event and dials that number. onCreate sets the layout, sends a
 * screen event, stores the context used for tracking and dialing, then builds the views. Back
 * sends another event and opens FunctionList.
 */
package com.cytarel.customer.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.cytarel.common.PageStyleActivity;
import com.cytarel.common.activity.FunctionList;
import com.cytarel.common.widget.RoundedColorLayout;
import com.cytarel.main.R;
import com.cytarel.utils.PhoneUtil;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

/**
 * 服務內容
 * 
 */
public class RoadSideServiceActivity extends PageStyleActivity {

	private LinearLayout sectionLayout;
	/**
	 * Embedded in the first item, used for the length of the blue span, and dialed by the click
	 * listener.
	 */
	private String phoneNumber = "0800-000-123";
	/**
	 * buildSections matches these titles by text to pick styling, so they must stay equal to the
	 * strings checked there.
	 */
	private String[] sectionTitles = new String[] { "本服務限持有範例保險道路救援卡者",
			"服務項目", "服務車種限制" };
	/**
	 * Each inner array belongs to the title at the same index; an item starting with 以下地區不提供服務： is
	 * shown without a number.
	 */
	private String[][] sectionItems = new String[][] {
			new String[] { "24小時服務電話： " + phoneNumber },
			new String[] {
					"免費拖吊(超過免費公里數者，每公里收費50元，由保戶自付)",
					"免費急修服務(加水、更換備胎、接電啟動、加油但燃油費須自付)",
					"免費乘員接送(故障車輛現場乘員人數3人(含)以上者，自故障地點起算30公里免費接送至指定地點，限一部計程車可搭載乘客數量。)",
					"其他諮詢服務(例加油站、醫院位置諮詢、代為連絡家屬等)\n",
					"以下地區不提供服務：\n特殊地區：橫貫公路、國家公園、離島及偏遠山區(例如：合歡山、阿里山、司馬庫司等)。\n因淹水、山崩、斷橋等不可避免之天災事變，或經政府公告禁止通行之管制山區及路段。\n交通管制規則之法令規定無法上下乘客之高速公路及快速公路。" },
			new String[] {
					"服務車輛限於領用小型牌照之小自客、廂型車(含救護車)及3.49噸以下之小貨車、租賃車。\n(競技車、改裝車及3.5噸以上之大型車概不接受服務)",
					"以上車種如車長超過5,200mm或車寬超過2,100mm或車重超過2,500kg，底盤、保桿、側裙、排氣管等車輛零配件，距離地面高度低於12公分者，已逾一般拖吊車服務範圍，需議價處理，由保戶自付費用。" } };

	/**
	 * Each section becomes a gray title and a rounded box added to LinearLayout02, with one
	 * horizontal row per item inside the box.
	 */
	private void buildSections() {
		sectionLayout = (LinearLayout) this.findViewById(R.id.LinearLayout02);
		LinearLayout globalLayout = (LinearLayout) this
				.findViewById(R.id.m_bg_layout);
		globalLayout.setBackgroundResource(R.drawable.bg3);
		for (int s = 0; s < sectionTitles.length; s++) {
			TextView sectionTextView = createTextView(sectionTitles[s]);
			sectionTextView.setTextSize(20);
			sectionTextView.setTextColor(Color.GRAY);
			if (s == 0) {
				sectionTextView.setPadding(10, 0, 10, 0);
			} else {
				sectionTextView.setPadding(10, 15, 10, 0);
			}
			sectionLayout.addView(sectionTextView);
			RoundedColorLayout descriptionLayout = new RoundedColorLayout(this);
			descriptionLayout.setLayoutParams(new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			descriptionLayout.setOrientation(LinearLayout.VERTICAL);
			descriptionLayout.setPadding(10, 10, 10, 10);
			sectionLayout.addView(descriptionLayout);
			String[] items = sectionItems[s];
			for (int i = 0; i < items.length; i++) {
				String sectionItem = items[i];
				LinearLayout layout = new LinearLayout(this);
				layout.setLayoutParams(new LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				layout.setOrientation(LinearLayout.HORIZONTAL);
				layout.setPadding(0, 6, 0, 6);
				descriptionLayout.addView(layout);
				TextView itemTextview = createTextView(sectionItem);
				View trailingView = itemTextview;
				if ("本服務限持有範例保險道路救援卡者".equals(sectionTitles[s])) {
					layout.setGravity(Gravity.CENTER);
					itemTextview.setLayoutParams(new LinearLayout.LayoutParams(
							LayoutParams.FILL_PARENT,
							LayoutParams.WRAP_CONTENT, 1f));
					// The text and the icon share phoneClickListener, so a tap on either one
					// dials.
					itemTextview.setId(R.id.telphone);
					itemTextview.setOnClickListener(phoneClickListener);
					itemTextview.setTextSize(18);
					Spannable spans = (Spannable) itemTextview.getText();
					// Blue covers just the number: "24小時服務電話： " is 10 characters and phoneNumber
					// is 12, so the span runs from 10 to 22.
					spans.setSpan(
							new ForegroundColorSpan(Color.BLUE),
							sectionItems[s][i].length() - phoneNumber.length(),
							sectionItems[s][i].length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					layout.addView(itemTextview);

					ImageView phoneIcon = new ImageView(this);
					trailingView = phoneIcon;
					phoneIcon.setLayoutParams(new LinearLayout.LayoutParams(
							LayoutParams.FILL_PARENT,
							LayoutParams.WRAP_CONTENT, 1.5f));
					phoneIcon.setImageResource(R.drawable.small_tel);
					phoneIcon.setOnClickListener(phoneClickListener);
				} else if ("服務項目".equals(sectionTitles[s])
						|| "服務車種限制".equals(sectionTitles[s])) {
					// Numbers come from the item index plus one, so in 服務項目 the first four items
					// read 1. to 4. and the fifth, the excluded-areas note, has none; the next
					// section restarts at 1.
					if (sectionItems[s][i]
							.startsWith("以下地區不提供服務：")) {

						itemTextview.setLayoutParams(new LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT));

					} else {

						TextView numberLabel = createTextView((i + 1) + ". ");
						numberLabel.setLayoutParams(new LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT));
						layout.addView(numberLabel);

						itemTextview.setLayoutParams(new LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT));

					}
				}
				// In the first section trailingView is the icon, since the text was added above;
				// otherwise it is the item text, placed after any number label.
				layout.addView(trailingView);
			}
		}
	}

	private TextView createTextView(String text) {
		TextView textView = new TextView(this);
		textView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		textView.setGravity(Gravity.LEFT);
		textView.setText(text, BufferType.SPANNABLE);
		textView.setTextSize(15);
		textView.setTextColor(Color.BLACK);
		return textView;
	}

	/**
	 * As a field initializer it exists before buildSections attaches it; exceptions from tracking
	 * or dialing are logged rather than thrown.
	 */
	private View.OnClickListener phoneClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			try {
				trackEvent("道路救援", "道路救援_服務內容_撥打電話\t",
						"RoadsideAsst_ServiceCallout");
				PhoneUtil.dialPhone(context, phoneNumber);
			} catch (Exception ex) {
				Log.d(TAG, ex.getMessage());
			}
		}
	};

	@Override
	public String getScreenName() {
		return null;
	}

	/**
	 * Assigned in onCreate before buildSections, and used both for the tracker and for dialing.
	 */
	private Context context;

	public void trackEvent(String category, String action, String label) {
		// Sends the event to the analytics tracker, if one is available
		Tracker tracker = EasyTracker.getInstance(context);
		if (tracker != null) {
			tracker.send(MapBuilder.createEvent(category, action, label, null).build());
		}

	}

	/**
	 * Sends an event, then opens FunctionList explicitly and finishes, instead of the default back
	 * behaviour.
	 */
	@Override
	public void onBackPressed() {
		trackEvent("道路救援", "道路救援_服務內容_回主頁容", "RoadsideAsst_Service_Back");
		Intent intent = new Intent();
		intent.setClass(RoadSideServiceActivity.this, FunctionList.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.double_linearlayout_02);
		trackEvent("道路救援", "道路救援_服務內容", "RoadsideAsst_ServiceContent");
		context = this;
		this.buildSections();
	}
}
