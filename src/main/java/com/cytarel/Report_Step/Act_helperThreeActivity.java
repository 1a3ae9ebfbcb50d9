/*
 * Third step of the accident helper, showing advice that depends on the IS_HURT extra received
 * from step two. The injured case ("1") shows two paragraphs. Any other value, including a missing
 * extra, shows a single paragraph with an embedded HTML link, and its plain text is kept in
 * reportText. Tapping that paragraph shows a diagram dialog only when reportText contains the
 * marking phrase, which happens only in the uninjured case. Back and the go-back button return to
 * step two carrying hurtStatus along, and next opens step four.
 */
package com.cytarel.Report_Step;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytarel.common.BaseDetailActivity;
import com.cytarel.main.R;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class Act_helperThreeActivity extends BaseDetailActivity {

	/**
	 * Kept so step two can be reopened with the same injury answer; it is null if the launching
	 * intent had no IS_HURT extra.
	 */
	private String hurtStatus;
	/**
	 * Stays empty unless the uninjured branch fills it, and while it is empty the diagram dialog
	 * never opens.
	 */
	private String reportText = "";

	@Override
	public String getScreenName() {
		return null;
	}

	public void trackEvent (String category, String action, String label) {
		Tracker tracker = EasyTracker.getInstance(this);
	    if ( tracker != null) {
	       tracker.send(MapBuilder.createEvent(category, action, label, null).build());
	    }
	}
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("IS_HURT", hurtStatus);
		intent.setClass(Act_helperThreeActivity.this, Act_helperTwoActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
		finish() ;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.act_helper3);	
        setTitle("事故小幫手");
        trackEvent("汽機車事故小幫手", "事故小幫手_步驟3圖示鈕", "AccidentAsst_step3");
        trackEvent("汽機車事故小幫手", "事故小幫手_步驟3_檢視頁面", "AccidentAsst_3_View");

		hurtStatus = getIntent().getStringExtra("IS_HURT");
		setButtonAction(getString(R.string.go_back), new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				trackEvent("汽機車事故小幫手", "事故小幫手_步驟3_回首頁", "AccidentAsst_3_Back");
		  		Intent intent = new Intent();
		  		intent.putExtra("IS_HURT", hurtStatus);
		  		intent.setClass(Act_helperThreeActivity.this, Act_helperTwoActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);
	  			finish() ;
			}
		});
        setSecondButtonHidden(true);
				
		TextView title = (TextView)findViewById(R.id.title); 
		TextView content1 = (TextView)findViewById(R.id.content1); 
		TextView content2 = (TextView)findViewById(R.id.content2);
		// Putting the constant first means a null hurtStatus does not throw and instead goes to
		// the uninjured branch.
		if ( "1".equals(hurtStatus) ) {
			title.setText("保持現場完整、等候警方處理");
			content1.setText("－有人受傷時，請不要移動車輛，保持現場完整，請注意車流並在安全的地方等候警方處理。");
			content2.setVisibility(View.VISIBLE);
			content2.setText("－您可以利用等候警方的時間，在自身安全的情況下，往下操作:定位通報、拍照與備忘，留下事故相關憑證。");
		} else {
			trackEvent("汽機車事故小幫手", "事故小幫手_步驟3_劃記車輛", "AccidentAsst_3_ViewDiagram");
			title.setText("劃記車輛位置、等候警方處理");
			content1.setText(Html.fromHtml("若車輛毀損輕微還能行駛且無人傷亡時，請注意車流狀況，在安全無虞下，"
					+"<a href=\"123\">劃記車輛</a>位置，進行下一步驟迅速完成定位通報、拍照..程序，留下事故相關憑證後，"
					+"將車輛移置路旁，避免妨礙交通並維護自身安全。"));
			// toString drops the link markup and keeps only the visible text, which the click
			// handler below searches.
			reportText = content1.getText().toString();
			content2.setVisibility(View.GONE);
		}
		
		Button nextButton=(Button)findViewById(R.id.btn_next);
	    nextButton.setOnClickListener (new Button.OnClickListener() {  
	    	
	    	public void onClick(View v){
				trackEvent("汽機車事故小幫手", "事故小幫手_步驟3_下一步", "AccidentAsst_3_Send");
	    		Intent intent = new Intent() ; 
				intent.setClass(Act_helperThreeActivity.this, Act_helperFourActivity.class);
				// Unlike the back paths, this one does not finish the activity, so step three
				// stays in the task beneath step four.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
	    	}
	     });
        
        content1.setOnClickListener(new View.OnClickListener() {
			
			private void showDiagramDialog ()
			{
		    	ImageView diagramView = new ImageView(Act_helperThreeActivity.this);
		    	diagramView.setImageResource(R.drawable.carmoto_act_teach);
		        AlertDialog.Builder builder = new AlertDialog.Builder(Act_helperThreeActivity.this); // 創建訊息方塊
				builder.setTitle("劃記示意圖")
						.setCancelable(true)
		                .setView(diagramView)
		                .setNegativeButton("知道了", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
		                .show();
			}
			
			@Override
			public void onClick(View v) {
				// indexOf returns -1 when reportText is empty (the injured case), and a positive
				// index when the phrase sits mid-sentence as in the uninjured text, so only the
				// uninjured case shows the diagram.
				if ( reportText.indexOf("劃記車輛") > 0 )
					showDiagramDialog();
			
			}
		});

	}
}
