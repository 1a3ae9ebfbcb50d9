/*
 * Shows step four of the accident helper. Its three buttons lead to locating and reporting, taking
 * photos, and recording a voice memo, and a marker image appears beside each step that is already
 * done. onCreate builds the storage permission request and the header back-home button. onResume
 * binds the buttons and image views and then starts the request, whose callback reads the step
 * statuses from the JSON file "proceeding" on external storage. Those statuses, kept in fields,
 * decide whether a button opens its step or only shows a toast, and whether leaving goes straight
 * to FunctionList or first shows a warning dialog.
 */
package com.cytarel.Report_Step;

import app.permission.UIComponentPermissionRequest;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.cytarel.InsPicsFileMgr.capture_uploadInspics_Activity;
import com.cytarel.common.BaseDetailActivity;
import com.cytarel.common.activity.FunctionList;
import com.cytarel.main.R;
import com.cytarel.utils.AppFileStore;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This a detail page of the report step4 page, step 4 have three operation step
 * 1、location notify 2、take a picture 3、Record a voice
 *
 */
public class Act_helperFourActivity extends BaseDetailActivity {
    /**
     * Status strings read from the "proceeding" file in the permission callback. They stay null
     * until then, and every exit and button check uses "done".equals, so null counts as not done.
     */
    private String picStatus;
    private String reportStatus;
    private String memoStatus;
    /**
     * Compared with "YES" only in step3Listener, where, together with a done photo status, it
     * blocks reopening the photo step.
     */
    private String isCustomerStatus;
    /**
     * Marker images for steps 2 to 4. onResume looks them up before it starts the permission
     * request, so the callback can set their visibility.
     */
    private ImageView imageStep2;
    private ImageView imageStep3;
    private ImageView imageStep4;
    private Context appContext;
    /**
     * Created in onCreate by requestStoragePermissions and started in onResume;
     * onRequestPermissionsResult passes results for request code 0 back to it.
     */
    private UIComponentPermissionRequest permissionRequester;
    // this button operation is go to the locate and notify step
    private View.OnClickListener step2Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                trackEvent("汽機車事故小幫手", "事故小幫手_步驟4_定位通報", "AccidentAsst_4_LocateNotify");

                // Once REPORT is done the locate step is not reopened. Otherwise this screen
                // finishes, so it is not left under step 1 in the back stack.
                if ("done".equals(reportStatus)) {

                    Toast.makeText(Act_helperFourActivity.this, "您已經定位與通報了！", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(Act_helperFourActivity.this, Report_Step1Activity.class);
                    startActivity(intent);
                    Act_helperFourActivity.this.finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    // this button operation is go to take care of the photo
    private View.OnClickListener step3Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                trackEvent("汽機車事故小幫手", "事故小幫手_步驟4_拍照", "AccidentAsst_4_Photo");

                // The photo step is blocked only when PIC is done and IS_CUS is "YES"; a done PIC
                // with any other IS_CUS value still opens the capture screen.
                if ("done".equals(picStatus) && "YES".equals(isCustomerStatus)) {

                    Toast.makeText(Act_helperFourActivity.this, "您已經上傳過照片，無法在重新編輯與上傳\n" + "請到<事故查詢>中查詢拍過的照片", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(Act_helperFourActivity.this, capture_uploadInspics_Activity.class);
                    startActivity(intent);
                    Act_helperFourActivity.this.finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    // this button operation is go to take a voice to make a memo
    private View.OnClickListener step4Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                trackEvent("汽機車事故小幫手", "事故小幫手_步驟4_備忘錄音", "AccidentAsst_4_Record");
                // The memo step has no status check, so it opens even when MEMO is already done.
                Intent intent = new Intent();
                intent.setClass(Act_helperFourActivity.this, VoiceNoteActivity.class);
                startActivity(intent);
                Act_helperFourActivity.this.finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public String getScreenName() {
        return null;
    }

    /**
     * the method of send the log to outer platform
     *
     * @param category
     * @param action
     * @param label
     */
    public void trackEvent(String category, String action, String label) {
        // If no tracker is returned the event is dropped without error; the event value is always
        // passed as null.
        Tracker tracker = EasyTracker.getInstance(this);
        if (tracker != null) {
            tracker.send(MapBuilder.createEvent(category, action, label, null).build());
        }
    }

    /**
     * Shown from the header back-home button when REPORT is done but PIC is not.
     * setCancelable(false) means only its two buttons can close it.
     */
    private void showPhotoUnsavedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("警告！！！")
                .setMessage("您的事故照片資料尚未完成或上傳，請確認是否要離開事故處理操作？").setCancelable(false).setPositiveButton("專案儲存並關閉", new DialogInterface.OnClickListener() {
            public void onClick(
                    DialogInterface dialog,
                    int which) {
                try {
                    // An IOException from the delete is only logged, so the user is still taken to
                    // FunctionList.
                    AppFileStore.deleteFile("proceeding");
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }

                Intent intent = new Intent();
                intent.setClass(
                        Act_helperFourActivity.this,
                        FunctionList.class);
                // CLEAR_TOP closes activities above an existing FunctionList in the task, instead
                // of stacking a new copy on top of them.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Act_helperFourActivity.this.startActivity(intent);
                Act_helperFourActivity.this.finish();
            }
        }).setNegativeButton("繼續編輯", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int which) {
                // Closes the dialog and leaves the user on this screen with the statuses
                // unchanged.
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shown from the header back-home button whenever REPORT is not done, whatever PIC holds.
     */
    private void showLocationUnsavedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("警告！！！")
                .setMessage("您的事故定位尚未完成儲存，請確認是否要離開事故處理操作？").setCancelable(false).setPositiveButton("專案儲存並關閉", new DialogInterface.OnClickListener() {
            public void onClick(
                    DialogInterface dialog,
                    int which) {
                try {
                    AppFileStore.deleteFile("proceeding");
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }

                Intent intent = new Intent();
                intent.setClass(
                        Act_helperFourActivity.this,
                        FunctionList.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Act_helperFourActivity.this.startActivity(intent);
                Act_helperFourActivity.this.finish();
            }
        }).setNegativeButton("繼續編輯", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int which) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same title, message and buttons as showPhotoUnsavedDialog, but reached from the system back
     * key through onBackPressed.
     */
    private void showPhotoExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("警告！！！").setMessage("您的事故照片資料尚未完成或上傳，請確認是否要離開事故處理操作？").setCancelable(false).setPositiveButton("專案儲存並關閉", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int which) {
                try {
                    AppFileStore.deleteFile("proceeding");
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
                Intent intent = new Intent();
                intent.setClass(
                        Act_helperFourActivity.this,
                        FunctionList.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Act_helperFourActivity.this.startActivity(intent);
                Act_helperFourActivity.this.finish();
            }
        }).setNegativeButton("繼續編輯", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same title, message and buttons as showLocationUnsavedDialog, but reached from the system
     * back key through onBackPressed.
     */
    private void showLocationExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("警告！！！")
                .setMessage("您的事故定位尚未完成儲存，請確認是否要離開事故處理操作？").setCancelable(false).setPositiveButton("專案儲存並關閉", new DialogInterface.OnClickListener() {
            public void onClick(
                    DialogInterface dialog,
                    int which) {
                try {
                    AppFileStore.deleteFile("proceeding");
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
                Intent intent = new Intent();
                intent.setClass(
                        Act_helperFourActivity.this,
                        FunctionList.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Act_helperFourActivity.this.startActivity(intent);
                Act_helperFourActivity.this.finish();
            }
        }).setNegativeButton("繼續編輯", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * the onBackPressed() method is intercept of back action and do the other job
     */
    @Override
    public void onBackPressed() {
        // The chain always takes exactly one branch. With both statuses done it exits directly;
        // with REPORT not done it warns about location first; the last branch runs only when
        // REPORT is done and PIC is not. Example: REPORT "done" and PIC anything but "done" shows
        // the photo dialog.
        if ("done".equals(picStatus) && "done".equals(reportStatus)) {
            try {
                AppFileStore.deleteFile("proceeding");
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
            // This direct exit sets no CLEAR_TOP flag, unlike the confirm buttons of the dialogs.
            Intent intent = new Intent();
            intent.setClass(this, FunctionList.class);
            this.startActivity(intent);
            this.finish();
        } else if (!"done".equals(reportStatus)) {
            showLocationExitDialog();
        } else if (!"done".equals(picStatus)) {
            showPhotoExitDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_step4);
        // request storage permissions
        requestStoragePermissions();
        // The requester built just above must exist before onResume calls startRequest on it.
        // Building it does not yet prompt the user.
        this.setTitle("事故小幫手");
        //set and send a log
        trackEvent("汽機車事故小幫手", "事故小幫手_步驟4圖示鈕", "AccidentAsst_step4");
        trackEvent("汽機車事故小幫手", "事故小幫手_步驟4_檢視頁面", "AccidentAsst_4_View");
        this.setButtonAction(getString(R.string.back_home), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent("汽機車事故小幫手", "事故小幫手_步驟4_回首頁", "AccidentAsst_4_Back");
                // Uses the same exit rules as onBackPressed, but its warnings come from the
                // Unsaved dialogs.
                if ("done".equals(picStatus) && "done".equals(reportStatus)) {
                    try {
                        AppFileStore.deleteFile("proceeding");
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                    Intent intent = new Intent();
                    intent.setClass(Act_helperFourActivity.this, FunctionList.class);
                    Act_helperFourActivity.this.startActivity(intent);
                    Act_helperFourActivity.this.finish();
                } else if (!"done".equals(reportStatus)) {
                    showLocationUnsavedDialog();
                } else if (!"done".equals(picStatus)) {
                    showPhotoUnsavedDialog();
                }
            }
        });
        // The base class's second header button is hidden, leaving only back-home.
        this.setSecondButtonHidden(true);
        Act_helperFourActivity.this.appContext = this;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 0 is the code onResume passes to startRequest; results for any other code are
        // ignored.
        switch (requestCode) {
            case 0:
                this.permissionRequester.handleResult(permissions, grantResults);
                return;
            default:
                return;
        }
    }

    /**
     * start the permission of storage
     */
    private void requestStoragePermissions() {
        // The callback captures this list and rebuilds it as the requested set in onResult, so it
        // must hold exactly the permissions added to the requester below.
        final ArrayList<String> permissionList = new ArrayList<String>();
        permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UIComponentPermissionRequest.UIComponentCallback callback = new UIComponentPermissionRequest.UIComponentCallback() {
            @Override
            public void onRationaleNeeded(UIComponentPermissionRequest request, String[] rationalePermissions) {
            }

            @Override
            public void onResult(UIComponentPermissionRequest request, ArrayList<String> grantedList, ArrayList<String> deniedList) {
                // ArraySet equality ignores order, so step data is read only when every requested
                // permission was granted. Example: if only READ_EXTERNAL_STORAGE is granted,
                // {READ, WRITE} is compared with {READ}, they differ, and the screen shows the
                // denial toast and closes.
                android.support.v4.util.ArraySet<String> requested = new android.support.v4.util.ArraySet<>(permissionList);
                android.support.v4.util.ArraySet<String> granted = new android.support.v4.util.ArraySet<>(grantedList);
                if (requested.equals(granted)) {
                    // When this file does not exist, the status fields keep their earlier values
                    // (null on first run) and the marker images are left as they were.
                    File file = new File(Environment.getExternalStorageDirectory() + "/cathayins_b2c", "proceeding");
                    Map<?, ?> result = new HashMap<Object, Object>();
                    if (file.exists()) {
                        //read the file to get the result
                        try {
                            result = AppFileStore.readJsonFile(file);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
						/*
						 * check the status of every step and modify the step images' visibility
						 * */
                        reportStatus = result.get("REPORT").toString();
                        picStatus = result.get("PIC").toString();
                        memoStatus = result.get("MEMO").toString();
                        isCustomerStatus = result.get("IS_CUS").toString();
                        // Each marker image is visible only when its status is exactly "done"; any
                        // other value hides it but keeps its space in the layout.
                        if (!"done".equals(reportStatus)) {
                            imageStep2.setVisibility(View.INVISIBLE);
                        } else {
                            imageStep2.setVisibility(View.VISIBLE);
                        }

                        if (!picStatus.equals("done")) {
                            imageStep3.setVisibility(View.INVISIBLE);
                        } else {
                            imageStep3.setVisibility(View.VISIBLE);
                        }
                        if (!memoStatus.equals("done")) {
                            imageStep4.setVisibility(View.INVISIBLE);
                        } else {
                            imageStep4.setVisibility(View.VISIBLE);
                        }

                    }
                } else {
                    // A partial grant and a cancelled request end the same way: a toast, then this
                    // screen finishes.
                    Act_helperFourActivity.this.onPermissionDenied();
                }
            }

            @Override
            public void onCanceled(UIComponentPermissionRequest request) {
                Act_helperFourActivity.this.onPermissionDenied();
            }
        };
        this.permissionRequester = new UIComponentPermissionRequest(this, false, callback);
        for (String permission : permissionList) {
            permissionRequester.addPermission(permission);
        }
    }

    private void onPermissionDenied() {
        // Tells the user that the required storage permissions were refused, then closes this
        // screen.
        Toast.makeText(this, "因您拒絕授予本功能必需取得之權限，故無法使用本功能。",
                Toast.LENGTH_LONG).show();
        this.finish();
    }

    @Override
    protected void onResume() {
        // Listeners are bound in onResume, so they are set again each time the screen comes back
        // to the foreground.
        Button btn2 = (Button) this.findViewById(R.id.Step2_Button);
        btn2.setOnClickListener(step2Listener);

        Button btn3 = (Button) this.findViewById(R.id.Step3_Button);
        btn3.setOnClickListener(step3Listener);

        Button btn4 = (Button) this.findViewById(R.id.Step4_Button);
        btn4.setOnClickListener(step4Listener);
        //find the resource img
        imageStep2 = (ImageView) findViewById(R.id.imv02);
        imageStep3 = (ImageView) findViewById(R.id.imv03);
        imageStep4 = (ImageView) findViewById(R.id.imv04);
        // Runs on every resume, so returning to this screen re-reads "proceeding" and refreshes
        // the status fields and marker images. The image views must be found above first, because
        // the callback may use them.
        permissionRequester.startRequest(0);
        super.onResume();
    }

}
