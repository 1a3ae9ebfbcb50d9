/*
 * First step of the accident helper. When the screen is created it registers the read and write
 * external storage permissions with a request helper. Each resume starts that request with code 0,
 * and the system's result is passed back to the helper. Only when both permissions are granted
 * does it look for an unfinished report stored under "proceeding", and it then offers to continue
 * that report in the history screen or delete it and start over. The two injury buttons pass
 * IS_HURT as "1" or "0" to step two, while the back and cancel paths return to the function list.
 */
package com.cytarel.Report_Step;

import app.permission.UIComponentPermissionRequest;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.cytarel.common.BaseDetailActivity;
import com.cytarel.common.activity.FunctionList;
import com.cytarel.history.activity.HistoryActivity;
import com.cytarel.main.R;
import com.cytarel.utils.AppFileStore;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.IOException;
import java.util.ArrayList;

public class Act_helperOneActivity extends BaseDetailActivity {
	
	/**
	 * Created in onCreate by requestPermissions; onResume and onRequestPermissionsResult both use
	 * it, so they rely on onCreate having run before them.
	 */
	private UIComponentPermissionRequest permissionHelper;
	
	private void startNewReport() {
		// An existing "proceeding" file means an earlier report was left unfinished, so the user
		// picks between continuing it and discarding it; one ProceedChoiceListener handles both
		// buttons.
		if(AppFileStore.fileExists("proceeding")){
			//interface to choose whether to erase last proceeding and start new file or continue edit.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("找到您之前有通報紀錄尚未完成");
			builder.setMessage("您要繼續編輯嗎？");
			ProceedChoiceListener listener = new ProceedChoiceListener();
			builder.setPositiveButton("是", listener);
			builder.setNegativeButton("否", listener);
			final AlertDialog alert = builder.create();
			alert.show();
		}else{
		
			Bundle bundle = getIntent().getExtras();
			// The safety warning is shown only when the TWO_BACK extra is absent; with any
			// TWO_BACK value, including "YES", nothing else happens before the toast below.
			if ( bundle != null && bundle.get("TWO_BACK") != null ){
				// it is from two step.  need not to delete exist file. 
				if ( bundle.get("TWO_BACK").toString().equals ("YES")){
					
				}
			} else {
				showWarningDialog();
			}
			
			Toast.makeText(this, "啟動新的專案", Toast.LENGTH_SHORT).show();
		}		
	}
	
	/**
	 * Only builds the required list and the callback and registers the permissions; the request
	 * itself is started in onResume.
	 */
	private void requestPermissions(){
		final ArrayList<String> requiredPermissions = new ArrayList<>();
		requiredPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		requiredPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		UIComponentPermissionRequest.UIComponentCallback callback =new UIComponentPermissionRequest.UIComponentCallback() {
			@Override
			public void onResult(UIComponentPermissionRequest request, ArrayList<String> allPermitted, ArrayList<String> denied) {
				android.support.v4.util.ArraySet<String> requiredSet = new android.support.v4.util.ArraySet<>(requiredPermissions);
				android.support.v4.util.ArraySet<String> grantedSet = new android.support.v4.util.ArraySet<>(allPermitted);
				// Comparing as sets ignores order and duplicates, so the report starts only if the
				// granted list holds exactly the two storage permissions; if write access is
				// denied, for example, the denial toast is shown and the activity finishes.
				if (requiredSet.equals(grantedSet) == false){
					showPermissionDenied();
					return;
				}
				startNewReport();
			}
			@Override
			public void onRationaleNeeded(UIComponentPermissionRequest request, String[] rationalePermissions) {
			}
			@Override
			public void onCanceled(UIComponentPermissionRequest request) {
				// Cancelling the request is treated the same as a denial.
				showPermissionDenied();
			}
		};
		/* try to decide permission */
		permissionHelper = new UIComponentPermissionRequest(this, false, callback);
		for(String permission : requiredPermissions)
			permissionHelper.addPermission(permission);
	}
	
	@Override
	public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(reqCode, permissions, grantResults);
		switch(reqCode){
			// Code 0 matches the code onResume passes to startRequest; results for any other code
			// are not forwarded to the helper.
			case 0 :
				permissionHelper.handleResult(permissions, grantResults);
		}
	}
	
	@Override
	protected void onResume() {
		/* try to decide permission */
		permissionHelper.startRequest(0);
		super.onResume();
	}
	
	private void showPermissionDenied(){
		Toast.makeText(Act_helperOneActivity.this, "因您拒絕授予本功能必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
		// Finishing is needed because nothing past this point can run without storage access.
		finish();
	}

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

	/**
	 * Not cancellable, so the user must choose: confirming logs the view event and closes the
	 * dialog, leaving the user on step one, while cancelling opens the function list and finishes
	 * this activity.
	 */
	void showWarningDialog() {
		new AlertDialog.Builder(this)   
				.setTitle("提示")
				.setMessage("本APP將協助引導您依序完成事故現場處理與定位、拍照、備忘等步驟，但請您務必確保自身安全狀態下，才繼續進行。"  )	 
				.setCancelable(false)  
				.setPositiveButton("好，確定", new DialogInterface.OnClickListener() {   
					public void onClick(DialogInterface dialog, int id) {   
						trackEvent("汽機車事故小幫手", "事故小幫手_步驟1_檢視頁面", "AccidentAsst_1_View");
						dialog.cancel();    
					}   
				})   
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {   
					public void onClick(DialogInterface dialog, int id) {   
						Intent intent = new Intent();
			  			intent.setClass(Act_helperOneActivity.this, FunctionList.class);
			  			startActivity(intent);
			  			finish();
					}   
				}).show();
	}
	
	@Override
	public void onBackPressed() {
		// Back always goes to the function list instead of the previous activity, and the new
		// entry is flagged to keep no history.
		Intent intent = new Intent();
		intent.setClass(Act_helperOneActivity.this, FunctionList.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
		finish() ;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.act_helper1);
		requestPermissions();
        setTitle("事故小幫手");
        trackEvent("汽機車事故小幫手", "事故小幫手_步驟1圖示鈕", "AccidentAsst_step1");
		
		setButtonAction(getString(R.string.go_back), new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				trackEvent("汽機車事故小幫手", "事故小幫手_步驟1_回主頁", "AccidentAsst_1_Back");
  				openActivity(FunctionList.class);
		  		finish();
			}
		});
        setSecondButtonHidden(true);
				
		Button hurtButton ; 
		hurtButton=(Button)findViewById (R.id.hurtbutton_Yes);
	    hurtButton.setOnClickListener (new Button.OnClickListener() {  
	    	public void onClick(View v){
				trackEvent("汽機車事故小幫手", "事故小幫手_步驟1_有受傷", "AccidentAsst_1_Injured");
	    		Intent intent = new Intent();
					intent.putExtra("IS_HURT", "1");
					intent.setClass(Act_helperOneActivity.this, Act_helperTwoActivity.class);
				startActivity(intent);
				finish();
		    		
	    	}
	     });
	         
	         
	         
	    hurtButton=(Button)findViewById (R.id.hurtbutton_No);
	    hurtButton.setOnClickListener (new Button.OnClickListener() {  
	    	public void onClick(View v){
				trackEvent("汽機車事故小幫手", "事故小幫手_步驟1_無受傷", "AccidentAsst_1_Uninjured");
	    			Intent intent = new Intent();
					// The no-injury path also flags the step-two launch as no-history, which the
					// injured path above does not do.
					intent.putExtra("IS_HURT", "0");
		    		intent.setClass(Act_helperOneActivity.this, Act_helperTwoActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);
				finish();
	    	}
	     });
	         
	}

	public class ProceedChoiceListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int button) {
			if ( button == DialogInterface.BUTTON_POSITIVE ) {
				Intent intent = new Intent();
				intent.setClass(Act_helperOneActivity.this, HistoryActivity.class);
				startActivity(intent);
				finish();
			} else if( button == DialogInterface.BUTTON_NEGATIVE ) {
				// If the deletion throws, the stack trace is printed and the warning is skipped,
				// but the dialog is still cancelled below.
				try {
					AppFileStore.deleteFile("proceeding");							
					showWarningDialog();
				} catch (IOException e) {
					e.printStackTrace();
				}
				dialog.cancel();
			}
		}
	}

}
