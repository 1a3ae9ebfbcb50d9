/*
 * Builds a scrolling page of numbered road-assistance remarks from a fixed string array. Each
 * remark becomes a row with a number label and its text, and all rows sit inside one rounded
 * layout. onCreate styles the page, fills the rows and sends a page-view analytics event. Back
 * navigation sends its own event and returns to the function list.
 */
package com.cytarel.customer.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytarel.common.PageStyleActivity;
import com.cytarel.common.activity.FunctionList;
import com.cytarel.common.widget.RoundedColorLayout;
import com.cytarel.main.R;
import com.cytarel.utils.ViewFactory;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class RoadSideAttentionActivity extends PageStyleActivity {
	private LinearLayout container;
	private Context context;

	/**
	 * Text styles handed to ViewFactory when text views are created; they are configured in
	 * onCreate before any row is built.
	 */
	private final ViewFactory.TextStyle headerStyle = new ViewFactory.TextStyle(), bodyStyle = new ViewFactory.TextStyle();

	/**
	 * Shown in array order, and each entry's position plus one becomes its visible number, so
	 * reordering entries renumbers them.
	 */
	private String[] remarks =
			new String[] {
					"須撥免費服務電話：0800-000-123，保戶需救援服務未經0800專線申告者，不列入服務保證之範圍且無法享有免費救援服務及事後辦理退費要求。",
					"須提示範例商號道路救援卡。",
					"里程計算以駕駛台內之里程表歸零並經保戶確認無誤後起算。",
					"高速公路局規定嚴於高速公路上實施急修服務；一般高架橋及快速道路亦嚴禁實施急修服務，概先提供拖吊服務處理，再提供急修服務。",
					"申告服務之車輛需以空車為限(不含載客及貨品)；若保戶要求強制載貨且於拖救車承載安全範圍，費用需現場議價；並由保戶自付費用。",
					"申告服務之車輛除因故障或事故而須拖吊急修及特殊狀況處理加碼費服務外，其餘費用需由保戶自行負擔。",
					"拖吊、急修服務(同一服務項目)，24小時內限一次免費服務，超過時須由保戶另行付費。",
					"為避免爭議無法提供開鎖服務，一律拖吊至指定地點。",
					"投保車輛於高速公路上發生故障或事故，須先撥打0800-000-123服務中心申告，其後如因情形急迫或有其他不可抗力因素，先請其他合法拖吊公司拖離現場時，保戶因此支出之拖吊費用，於原得由全鋒公司免費拖吊之範圍內，得於故障或事故發生之日起30天內依『高速公路拖救契約三聯單』、『三聯式發票抬頭為全鋒汽車股份有限公司(統一編號22899886)之扣抵聯及收執聯』、『駕駛人之身分證或駕照影本』、『行照影本』及『車輛進廠維修明細及發票影本』等向全鋒公司申請退費，「高速公路現場作業」須由保戶自付，不列入退費金額中。退費資料確認無誤後，全鋒公司將依交通部台灣區國道高速公路局規定金額以郵寄支票方式退費予駕駛人。保戶若未先經本公司救援中心報修系統，而逕行指派他人服務時，不得以他人之收據或發票向全鋒汽車公司要求請款。",
					"道路救援卡生效及失效： \n自發卡日起第三個營業日之凌晨0:00起生效(但若汽車保險期間尚未開始而先核發道路救援卡者，則自保險期間開始時生效)。投保內容如有異動致未符合道路救援服務資格者，將自異動批改日起自動失效。",
					"申請道路救援卡資格及其他使用限制，請上本公司廣網查詢。網址：https://www.roadside.example/insurance/",
					"服務內容若有修改必要時，範例商號得自行修改或終止本服務，不另行通知。"

			};

	@Override
	public String getScreenName() {
		return null;
	}

	/**
	 * Sends the event only when a tracker is returned, otherwise drops it; context must already be
	 * set, which onCreate does before its first call.
	 */
	public void trackEvent(String category, String action, String label) {
		Tracker t = EasyTracker.getInstance(context);
		if (t != null) {
			t.send(MapBuilder.createEvent(category, action, label, null).build());
		}
	}

	@Override
	public void onBackPressed() {
		// Back starts the function list afresh and finishes this page.
		trackEvent("拖吊服務", "拖吊服務_注意事項_回主頁", "RoadsideAsst_Remark_Back");

		Intent intent = new Intent();
		intent.setClass(this, FunctionList.class);
		startActivity(intent);
		this.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 指定頁面 layout xml
		setContentView(R.layout.detail_layout);
		// Assigned here because the trackEvent call at the end of onCreate and the views built
		// below use it.
		context = this;

		container = (LinearLayout) findViewById(R.id.scroll_container);
		container.setOrientation(LinearLayout.VERTICAL);

		final LinearLayout backgroundLayout = (LinearLayout) findViewById(R.id.m_linerlayout);
		backgroundLayout.setBackgroundResource(R.drawable.bg3);

		headerStyle.setTextColor(Color.BLUE);
		headerStyle.setTextSize(15);
		headerStyle.setGravity(Gravity.LEFT);

		bodyStyle.setTextColor(Color.BLACK);
		bodyStyle.setTextSize(15);
		bodyStyle.setGravity(Gravity.LEFT);

		// Every remark goes into this single rounded layout, which is added to the scroll
		// container only after the loop.
		RoundedColorLayout layout = new RoundedColorLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < remarks.length; ++i) {
			LinearLayout itemRow = ViewFactory.createRow(context);

			// The label is the one-based index, so index 0 shows "1. " and the last of the twelve
			// remarks shows "12. ".
			TextView numberLabel = ViewFactory.createTextView(context, (i + 1) + ". ", bodyStyle);
			TextView detailText = ViewFactory.createTextView(context, remarks[i], bodyStyle);
			numberLabel.setGravity(Gravity.CENTER_HORIZONTAL);

			// The number label gets weight 9.0 and the text 1.0; how that splits the row width
			// depends on the layout params ViewFactory builds.
			itemRow.addView(numberLabel, ViewFactory.createWeightParams(9.0F));
			itemRow.addView(detailText, ViewFactory.createWeightParams(1.0F));
			layout.addView(itemRow);

			// Dividers go only between rows, so twelve remarks yield eleven dividers and no
			// trailing line.
			if (i < remarks.length - 1) {
				layout.addView(ViewFactory.createBlackDivider(context));
			}
		}

		trackEvent("拖吊服務", "拖吊服務_注意事項", "RoadsideAsst_Remark");

		// setPadding takes raw pixel values, so this is 10 pixels on every side regardless of
		// screen density.
		container.setPadding(10, 10, 10, 10);
		container.addView(layout);
	}
}
