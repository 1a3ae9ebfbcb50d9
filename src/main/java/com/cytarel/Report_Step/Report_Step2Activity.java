/*
 * Shows the result of a location report and stores the report's details on external storage.
 * onCreate reads the customer flag, case serial, report time and working-hours flag from the
 * intent extras, then asks for storage permissions. Only when both read and write are granted does
 * saveReportData write these values into the proceeding file and into the case file it names. The
 * layout and message depend on whether the user is a customer and whether the report fell within
 * working hours. The back key, the go-back button and the send button all lead to
 * Act_helperFourActivity.
 */
package com.cytarel.Report_Step;

import app.permission.FeaturePermissionRequest;
import app.permission.FeaturePermissionRequest.FeatureCallback;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.util.ArraySet;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cytarel.common.BaseDetailActivity;
import com.cytarel.main.R;
import com.cytarel.utils.AppFileStore;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;

public class Report_Step2Activity extends BaseDetailActivity {
    private static final String TAG = Report_Step2Activity.class.getName();

	/**
	 * The default "N" is overwritten from the extras in onCreate; only "Y" selects the
	 * working-hours message.
	 */
	private String workTime = "N";
    private FeaturePermissionRequest permissionHelper;
	private String isCustomer;
    private String caseSn;
    private String reportTime;
	private Context context;
    private boolean active = true;

    /**
     * Merges IS_CUS and CINS_SN into the proceeding map, loaded or created by AppFileStore, and
     * writes it to cathayins_b2c/proceeding. The map's FILE entry names both a directory and a
     * file, so FILE "abc" gives cathayins_b2c/abc/abc. That file gets the same two fields plus
     * REPORT_TIME.
     */
    private void saveReportData() throws FileNotFoundException, JSONException {
		Map<String, Object> proceeding = AppFileStore.loadOrCreateProceeding();
		proceeding.put("IS_CUS", isCustomer);
		proceeding.put("CINS_SN",caseSn);
		// The proceeding file is written before the case file is read, so a failure reading the
		// case file leaves the proceeding update already saved.
		AppFileStore.writeJsonFile(proceeding, new File(Environment.getExternalStorageDirectory() + "/cathayins_b2c", "proceeding"));
		String caseFileName = proceeding.get("FILE").toString();
		File caseFile = new File(Environment.getExternalStorageDirectory() + "/cathayins_b2c/" + caseFileName, caseFileName);
		Map<String, Object> caseMap = AppFileStore.readJsonFile(caseFile);
		caseMap.put("IS_CUS", isCustomer);
		caseMap.put("CINS_SN", caseSn);
		caseMap.put("REPORT_TIME", reportTime);
		AppFileStore.writeJsonFile(caseMap, caseFile);
    }

    private void requestStoragePermission() {
        // The callback and request are built once and reused; later calls only start the request
        // again with code 0.
        if (permissionHelper == null) {
            final ArrayList<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            FeatureCallback callback = new FeatureCallback() {

                @Override
                public void onCanceled(FeaturePermissionRequest request, int requestCode) {
                    Log.w(TAG, "Get External Storage Directory Request feature permissions request is canceled by user!");
                    Toast.makeText(Report_Step2Activity.this, "因您拒絕授予必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
                    finish();
                }

                @Override
                public void onResult(FeaturePermissionRequest request, int requestCode, ArrayList<String> grantedPermissions,
                                     ArrayList<String> deniedPermissions) {
                    // Set comparison: both read and write storage must be granted, in any order,
                    // before anything is saved.
                    if (new ArraySet<String>(permissions).equals(new ArraySet<String>(grantedPermissions))) {
                        try {
                            saveReportData();
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(Report_Step2Activity.this, "因您拒絕授予必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
                        finish();
                    }
                }

                @Override
                public void onRationaleNeeded(FeaturePermissionRequest request, int requestCode, String[] permissions) {
                }
            };

            permissionHelper = new FeaturePermissionRequest(this, false, callback);
            for (String permission : permissions) {
                permissionHelper.addPermission(permission);
            }
        }

        // Code 0 must match the case handled in onRequestPermissionsResult, or the result never
        // reaches the callback.
        permissionHelper.startRequest(0);
    }

	@Override
	public String getScreenName() {
		return null;
	}

	public void trackEvent(String strCategory, String strAction, String strLabel) {
		// get the App Tracker
		Tracker tracker = EasyTracker.getInstance(this);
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
    	// Back goes on to step four rather than to the previous screen.
    	Intent intent = new Intent();
    	intent.setClass(Report_Step2Activity.this, Act_helperFourActivity.class);
    	startActivity(intent);
    	finish();
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("定位通報結果");

        Bundle bundle = getIntent().getExtras();
		// All four extras are required: a missing key gives null, and toString then throws before
		// the layout is set.
		isCustomer = bundle.get("IS_CUSTOMER").toString();
		caseSn = bundle.get("CASE_SN").toString();
		reportTime = bundle.get("REPORT_TIME").toString();
		workTime = bundle.get("WORK_TIME").toString();

        // Called before the layout is set; saving happens in the callback, not here, so building
        // the screen does not depend on it.
        requestStoragePermission();

		// Only "YES" selects the customer layout, whose message then depends on workTime; any
		// other value shows the stranger layout with no extra text.
		if ("YES".equals(isCustomer)) {
			setContentView(R.layout.rep_step2_customer);
			
			if ("Y".equals(workTime)) {
				TextView contentView = (TextView)findViewById(R.id.contentView);   
				contentView.setText("您的事故定位及車牌資料已傳遞至範例保險，客服人員將儘速與您聯繫。");
			} else {
				TextView contentView = (TextView)findViewById(R.id.contentView);   
				contentView.setText("您的事故定位及車牌資料已傳遞至範例保險，現在非上班時間，客服人員將於上班日儘速與您聯繫。");
			}
		} else {
			setContentView(R.layout.rep_step2_stranger);
		}
		
		setButtonAction(getString(R.string.go_back), new OnClickListener() {
			@Override
			public void onClick(View v) {
 				Intent intent = new Intent();
		    	intent.setClass(Report_Step2Activity.this, Act_helperFourActivity.class);
		    	startActivity(intent);
		    	finish();
			}
		});
		setSecondButtonHidden(true);
		
		context = this;
		Button btnSend = (Button) findViewById(R.id.btn_send);
		btnSend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				trackEvent("汽機車事故小幫手", "事故小幫手_定位通報_完成頁確認鈕",
						"AccidentAsst_LocateNotify_SendConfirm");
				// The bundle is empty, so step four receives no extras from this button.
				Bundle bundle = new Bundle();
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(Report_Step2Activity.this,Act_helperFourActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 0:
                // This request type takes the request code as well as the permission arrays.
                permissionHelper.handleResult(requestCode, permissions, grantResults);
                break;
            default:
                break;
        }
    }

}
