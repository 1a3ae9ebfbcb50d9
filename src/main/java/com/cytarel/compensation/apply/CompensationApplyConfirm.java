/*
 * Shows the personal data notice that comes before the online claim form and forwards the extras
 * this screen was started with to CompensationNewApplyOne once the user agrees. A missing network
 * connection only triggers a warning dialog, whose "進入" button still lets the user continue and
 * whose other button leaves them on the notice. Back, from either the header button or the system
 * key, logs an event and returns to CompensationApplyActivity with CLEAR_TOP. onCreate fills four
 * notice TextViews from one reused StringBuffer and sets the notice area's height from the screen
 * height.
 */
package com.cytarel.compensation.apply;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytarel.common.BaseDetailActivity;
import com.cytarel.compensation.application.CompensationNewApplyOne;
import com.cytarel.main.R;
import com.cytarel.utils.PhoneUtil;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class CompensationApplyConfirm extends BaseDetailActivity {

	/**
	 * Read once in onCreate and passed on unchanged. getExtras gives null when the starting Intent
	 * had no extras.
	 */
	private Bundle intentExtras;
	private Context appContext;

	@Override
	public String getScreenName() {
		return null;
	}
	
	public void trackEvent(String category,String action,String label){
		Tracker tracker = EasyTracker.getInstance(appContext);
	    if(tracker!=null){
	       tracker.send(MapBuilder.createEvent(category, action, label, null).build());
	    }   
	}

	@Override
	public void onBackPressed() {
		// Because the header button also calls this method, every way back from this screen logs
		// the same event.
		trackEvent("理賠申請","理賠申請頁面11_個資告知事項_返回前頁","ClaimsInform_Apply_PDPNotify_Back");
		Intent it = new Intent();
		it.setClass(CompensationApplyConfirm.this, CompensationApplyActivity.class);
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(it);

		finish();
	}


	/**
	 * Attached to the but_yes button in onCreate, so it is the only way to move forward to the
	 * form.
	 */
	View.OnClickListener confirmListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			trackEvent("理賠申請","理賠申請頁面11_個資告知事項_同意","ClaimsInform_Apply_PDPNotify_Agree");
			// Being offline does not block the user; it only adds a confirmation step before the
			// same move to CompensationNewApplyOne.
			if(!PhoneUtil.isNetworkAvailable(CompensationApplyConfirm.this)){
				new AlertDialog.Builder(appContext)				
				.setTitle("提示")
				.setMessage("目前無網路連線，請開啟wifi或3G網路!")
				.setCancelable(false) 
				.setPositiveButton("進入", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						// Calls BaseDetailActivity's onBackPressed, not this class's override, so
						// no back event is logged and there is no jump to
						// CompensationApplyActivity before the form opens.
						CompensationApplyConfirm.super.onBackPressed();
						openActivityWithExtras(CompensationNewApplyOne.class, intentExtras);
						finish();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						// Only dismisses the dialog, leaving the user on the notice with nothing
						// sent or started.
						return;
					}
				}).show();
			}
			else {
				openActivityWithExtras(CompensationNewApplyOne.class, intentExtras);
				finish();
			}


		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compensationapply_confirm);
		setButtonAction("理賠申請", new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
		setSecondButtonHidden(true);

		setTitle("個人資料告知事項");

		// Must be set before the trackEvent call below, which looks up the tracker with it.
		appContext = this;

		intentExtras = getIntent().getExtras();

		trackEvent("理賠申請","理賠申請頁面11_個資告知事項","ClaimsInform_Apply_PDPNotify");
		
		// size the notice area relative to the screen height
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The notice area takes the screen height minus a fixed 420 pixels, so a 1920-pixel-high
		// screen gives 1500 pixels whatever the density.
		int height = metrics.heightPixels - 420;
		LinearLayout noticeLayout = (LinearLayout)findViewById(R.id.linearLayoutB);
		ViewGroup.LayoutParams params = noticeLayout.getLayoutParams();
		params.height = height;

		Button buttonOK = (Button) findViewById(R.id.but_yes);
		buttonOK.setOnClickListener(confirmListener);

		TextView tv;
		tv = (TextView)findViewById(R.id.text_title);
		tv.getPaint().setFakeBoldText(true); 

		tv = (TextView)findViewById(R.id.text_confirm1);
		tv.setText("親愛的個資當事人，您好：");
		tv = (TextView)findViewById(R.id.text_confirm2);
		tv.setText("本公司（範例企業）依據個人資料保護法（以下稱個資法）第八條規定，應告知下列事項，敬請　台端詳閱：\n");

		// One buffer serves all four sections: each is appended, copied into its TextView with
		// toString, then cleared with delete(0, length) so the next section does not carry the
		// previous text.
		StringBuffer strbuf = new StringBuffer();
		strbuf.append("保險公司、保險公證人及再保險公司告知被保險人蒐集、處理及利用個人資料之事項：範例企業(下稱「保險公司」)、" +
				"協助處理理賠之保險公證人及辦理您的保險契約再保險業務的再保險公司（下稱「再保險公司」），因辦理理賠、再保險、契約服務、辦理追償、申訴及爭議處理、" +
				"辦理公司內部控制及稽核等業務而蒐集、處理或利用責任險第三人之病歷、醫療、健康檢查等個人資料或其他責任險第三人之個人資料時（包括姓名、身分證字號、" +
				"出生年月日、住址、聯絡方式、婚姻、家庭、教育、職業、財務情況及其他得以直接或間接方式識別該個人之資料），" +
				"皆以尊重您的權益為基礎，並以誠實信用方式及以下原則為之。\n\n");
		((TextView) findViewById(R.id.text_confirm3_1)).setText(strbuf.toString());

		strbuf.delete(0, strbuf.length());

		strbuf.append("我們蒐集您的個人資料目的係為財產保險、保險公證人及再保險業務之執行，凡依保險法令規定辦理理賠業務、辦理申訴及爭議處理業務、辦理公司之內部及稽核業務、以及為履行財產保險契約的行為皆屬之(下稱「蒐集目的」)。" +
				"我們僅會蒐集為上述行為而必要之個人資料，該資料會在前開蒐集目的存續期間及依法令規定要求之期間內被處理或利用；" +
				"您的個人資料除了基於再保險業務及委外業務之執行的需要，會在我國境外被處理及利用外，僅會以電子檔案或紙本形式於我國境內供我們及我們的委外廠商處理及利用；" +
				"我們並會將您的個人資料轉送健保局、產壽險公會、財團法人保險事業發展中心、財團法人保險犯罪防制中心等相關單位建立電腦連線，以作為其他產、" +
				"壽險公司受理您理賠或契約服務申請時之審核參考，但各該公司仍應依其本身的審核標準決定是否理賠或同意辦理，不得僅以前開資料作為審核之依據；" +
				"在有金融消費爭議案件發生時，我們必要時也會將您的個人資料提供給財團法人金融消費評議中心或其他受理消費爭議機構於處理金融消費爭議案件之必要範圍內蒐集、處理及利用。");
		((TextView) findViewById(R.id.text_confirm3_2)).setText(strbuf.toString());

		strbuf.delete(0, strbuf.length());

		// This section lists the five rights as tab-indented lines and ends with a blank line
		// before the closing paragraph.
		strbuf.append("我們保有您的個人資料時，基於我國個資法之規定，您可以透過客服專線0800-000-000或書面行使下述的權利，除基於符合個資法與其他相關法律規定外，我們不會拒絕:\n");
		strbuf.append("\t(一)查詢或請求閱覽本人之個人資料。  \n");
		strbuf.append("\t(二)請求製給本人之個人資料複製本。\n");
		strbuf.append("\t(三)請求補充或更正本人之個人資料。  \n");
		strbuf.append("\t(四)請求停止蒐集、處理或利用本人之個人資料。\n");
		strbuf.append("\t(五)請求刪除本人之個人資料。\n\n");
		((TextView) findViewById(R.id.text_confirm3_3)).setText(strbuf.toString());

		strbuf.delete(0, strbuf.length());

		strbuf.append("我們基於上述原因而需蒐集、處理或利用您的個人資料，若您選擇不提供個人資料或是提供不完全時，基於健全財產保險業務之執行，保險公司將無法提供您完善的財產保險服務。");
		((TextView) findViewById(R.id.text_confirm3_3_A)).setText(strbuf.toString());

		strbuf.delete(0, strbuf.length());


	}
}
