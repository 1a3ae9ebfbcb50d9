/*
 * Shows the upload result text passed in the intent. On the success text it asks for storage read
 * and write permissions. Once both are granted, it sets "PIC" to done in the proceeding JSON file
 * and creates an empty PIC marker file in the case folder. The back key, the go-back button and
 * the to_3steps button all open Act_helperFourActivity and finish this screen. The permission
 * request uses code 0, and onRequestPermissionsResult passes that code back to the same
 * FeaturePermissionRequest.
 */
package com.cytarel.InsPicsFileMgr;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.util.ArraySet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.permission.FeaturePermissionRequest;

import com.cytarel.Report_Step.Act_helperFourActivity;
import com.cytarel.common.BaseDetailActivity;
import com.cytarel.main.R;
import com.cytarel.utils.AppFileStore;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;

public class capture_uploadresult_Activity extends BaseDetailActivity {


    private static final String TAG = capture_uploadresult_Activity.class.getName();
    private String returnMsg;
    private String yesNo;
    /**
     * Built on the first request and reused after that.
     */
    private FeaturePermissionRequest permissionRequest;

    @Override
    public String getScreenName() {
        return null;
    }

    /**
     * Goes forward to Act_helperFourActivity instead of the previous screen, and closes this one.
     */
    @Override
    public void onBackPressed() {
        Intent intent=new Intent();
        intent.setClass(this,Act_helperFourActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();

        setContentView(R.layout.act_photo_upload_result);

        setTitle("拍下事故照片");

        setButtonAction(getString(R.string.go_back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.setClass(capture_uploadresult_Activity.this,Act_helperFourActivity.class);
                startActivity(intent);
                finish();
            }
        });
        setSecondButtonHidden(true);

        returnMsg = getIntent().getStringExtra("cins_ReturnMsg");
        yesNo = getIntent().getStringExtra("yes_no");

        TextView uploadStatus=(TextView) findViewById(R.id.upld_status);
        uploadStatus.setText(returnMsg);

        // Only this exact success text starts the permission flow; any other text is only logged.
        if(returnMsg.equals("上傳成功")) {
            requestStoragePermissions();
        }else{
            Log.i("Taylor","上傳失敗");
        }
        Button to3Steps=(Button) findViewById(R.id.to_3steps);
        to3Steps.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.setClass(capture_uploadresult_Activity.this,Act_helperFourActivity.class);
                startActivity(intent);
                finish();
            }
        });

    }

    private void requestStoragePermissions(){
        if (permissionRequest == null) { //第一次才執行這段區域

            // The callback keeps this list so it can compare it with what was granted.
            final ArrayList<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            permissionRequest = new FeaturePermissionRequest(this, false, new FeaturePermissionRequest.FeatureCallback() {

                @Override
                public void onCanceled(FeaturePermissionRequest featurePermissionRequest, int requestCode) {
                    //user canceled the request

                    Log.w(TAG, "Get External Storage Directory Request feature permissions request is canceled by user!");
                    Toast.makeText(capture_uploadresult_Activity.this, "因您拒絕授予必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
                    finish();
                }

                @Override
                public void onResult(FeaturePermissionRequest featurePermissionRequest, int requestCode, ArrayList<String> grantedPermission, ArrayList<String> unGrantedPermission) {

                    // The lists are compared as sets, so order does not matter. Any permission
                    // left out sends control to the else branch, which shows a toast and finishes.
                    ArraySet<String> permissionSet = new ArraySet<String>(permissions);
                    ArraySet<String> grantedSet = new ArraySet<String>(grantedPermission);

                    if (permissionSet.equals(grantedSet)) {
                        // 將 proceeding 寫成完成
                        try {
                            // The "FILE" value in proceeding is the case number and names the
                            // subfolder used for the marker.
                            Map proceeding = AppFileStore.loadOrCreateProceeding();
                            String caseNo = proceeding.get("FILE").toString();
                            proceeding.put("PIC", "done");
                            // The updated map is saved to cathayins_b2c/proceeding on external
                            // storage.
                            File proceedingFile = new File(Environment.getExternalStorageDirectory()+ "/cathayins_b2c", "proceeding");
                            AppFileStore.writeJsonFile(proceeding, proceedingFile);

                            // The marker is deleted and written again empty; its presence in the
                            // case folder is what the step records.
                            File file = new File(Environment.getExternalStorageDirectory() + "/cathayins_b2c/" + caseNo, "PIC");
                            if (file.exists()) {
                                file.delete();
                            }
                            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
                            writer.write("");
                            writer.flush();
                            writer.close();

                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // After success the result screen stays shown.
                        return;
                    } else {
                        Toast.makeText(capture_uploadresult_Activity.this, "因您拒絕授予必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                }

                // No rationale is shown; this callback does nothing.
                @Override
                public void onRationaleNeeded(FeaturePermissionRequest featurePermissionRequest, int requestCode, final String[] thisUnGrantedPermission) {

                }
            });


            // Permissions are added only when the request is first built.
            for (String permission : permissions) {
                permissionRequest.addPermission(permission);
            }
        }


        // Code 0 must match the case handled in onRequestPermissionsResult.
        permissionRequest.startRequest(0);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 0:
                // Results for any other request code are ignored here.
                permissionRequest.handleResult(requestCode, permissions, grantResults);
                break;
        }
    }

}
