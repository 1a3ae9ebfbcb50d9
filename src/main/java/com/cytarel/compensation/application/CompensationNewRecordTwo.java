/*
 * Shows one saved claim-report record in detail and lets the user send it again when it is not
 * marked as uploaded. onCreate sets the layout and calls requestStoragePermission. When both
 * storage permissions are granted, the callback loads the Intent extras into claimData, sets up
 * the back and reupload buttons, binds the views and fills them, decoding the photos from
 * photoDir. Reupload runs uploadRecord on a new thread. That method posts the JSON from
 * createParamJson and the record's zip as a multipart request, reads the reply, saves the record
 * through saveRecord and opens the result screen. readIntentExtras must run first, because
 * folderName, photoDir and claimData are shared state that every later step reads.
 */
package com.cytarel.compensation.application;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.support.v4.util.ArraySet;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.permission.FeaturePermissionRequest;

import com.cytarel.common.BaseDetailActivity;
import com.cytarel.compensation.apply.CompensationApplyTwo;
import com.cytarel.compensation.apply.CompensationRecordOne;
import com.cytarel.database.OptionRepository;
import com.cytarel.main.R;
import com.cytarel.utils.AppFileStore;
import com.cytarel.utils.ImageFileNames;
import com.cytarel.utils.JsonMapper;
import com.cytarel.utils.PhoneUtil;
import com.cytarel.utils.ServiceUrls;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import cz.msebera.android.httpclient.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompensationNewRecordTwo extends BaseDetailActivity implements
        OnClickListener {
    /**
     * Log tag used when the user cancels the permission request.
     */
    private static final String TAG = "com.cytarel.compensation.application.CompensationNewRecordTwo";

    /**
     * readIntentExtras, createParamJson and saveRecord all use the same pairing of getters with
     * keys (getInsuredBirthday with INSURED_BIRTHDAY, getCarNo with CAR_NO and so on), so a record saved
     * here reads back the same way. Change all three together or the fields shift on the next
     * load.
     */
    public CompensationApplyData claimData = new CompensationApplyData();

    /**
     * These text views are looked up by bindViews and filled by showRecordDetails; both run only
     * inside the permission callback, so the fields stay null until the grant arrives.
     */
    private TextView idText;

    private TextView birthdayText;

    private TextView claimDateText;

    private TextView carNumText;

    private TextView claimSiteText;

    private TextView processText;

    private TextView driverNameText;

    private TextView driverPhoneText;

    private TextView driverEmailText;

    private TextView driverMarriageText;

    private TextView relationshipText;

    private TextView contentText;

    private TextView driverIdText;

    private TextView driverBirthdayText;
    private TextView accidentPlaceText;
    private TextView insuredContextText;

    /**
     * Photo buttons; onClick maps them to image types 1, 2, 3, 4 and 6, in that order, so type 5
     * never appears here.
     */
    private ImageButton carPic1Button;

    private ImageButton carPic2Button;

    private ImageButton carPic3Button;

    private ImageButton carPic4Button;

    private ImageButton carPic5Button;

    /**
     * Option rows loaded from codeTable in showRecordDetails; a stored 1-based code is used as an
     * index into this list after subtracting one.
     */
    private List<Map> relativeToInsuredList;

    private List<Map> accidentProcessList;

    /**
     * Reused for each decoded thumbnail, so after showRecordDetails it holds only the fifth image.
     */
    private Bitmap bitmap;

    /**
     * Eleven flags, reset to false at the start of showRecordDetails.
     */
    public boolean[] conditionChecked = new boolean[11];

    /**
     * Rebuilt as a new map on every saveRecord call, so no keys carry over between saves.
     */
    private HashMap<String, String> recordData; // 暫存項目

    /**
     * Created in bindViews with context, so showRecordDetails must run after bindViews or this is
     * null.
     */
    private OptionRepository codeTable;

    /**
     * Set by readIntentExtras; the full-size photos, the "Resize" thumbnails, the zip and the
     * record file all live under this directory.
     */
    public String photoDir = "";

    /**
     * Stays empty unless the server answers with RTN_CODE 0; saveRecord writes whatever value it
     * holds.
     */
    public String reportNumber = "";// 後台回傳的報備號碼，需存到本地檔案

    /**
     * Set to this activity in onCreate; it backs the tracker, the offline alert dialog and
     * OptionRepository.
     */
    public Context context;

    /**
     * Built on the first request and reused; onRequestPermissionsResult forwards request code 0 to
     * it.
     */
    private FeaturePermissionRequest permissionHelper;

    /**
     * Taken from the FOLDER_NAME extra; it is the last part of photoDir, the record file name and
     * the zip's base name.
     */
    private String folderName;

    /**
     * Written by uploadRecord on the upload thread; it wraps the connection's request body.
     */
    protected DataOutputStream outputStream;

    /**
     * Becomes true only when the server returns code 0; saveRecord turns it into the isAddable and
     * isUploadOK flags.
     */
    private boolean uploadSuccess = false;

    /**
     * Shown at the start of uploadRecord; it is a separate dialog from uploadProgressDialog, which
     * the handler opens with message 1 and closes with 2 or 3.
     */
    private ProgressDialog uploadDialog;
    private ProgressDialog uploadProgressDialog;

    /**
     * Read from the isAddable extra, defaulting to true, in both readIntentExtras and
     * showRecordDetails.
     */
    private boolean addable;

    /**
     * Default decode options shared by all five thumbnail decodes.
     */
    private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    protected HttpURLConnection connection = null;

    /**
     * "Y" or "N"; sent with uploadMsg to CompensationApplyTwo as the UploadIsOk and UploadMsg
     * extras.
     */
    String uploadResult = "";

    String uploadMsg = "";
    /**
     * True when the isUploadOK extra equals "Y"; it decides whether the reupload button is
     * offered.
     */
    private boolean uploadOk;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread. That lets the upload thread post codes 1 and 2 so the dialog is shown and
     * dismissed there. Code 3 also dismisses the dialog, then shows msg.obj as a toast.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:// 開始上傳
                    showUploadProgress();
                    break;
                case 2:// 關閉上傳進度
                    dismissUploadProgress();
                    break;
                case 3:
                    String text = (String) msg.obj;
                    dismissUploadProgress();
                    showToast(text);
                    break;
            }
        }
    };

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void openPhoto(int type) {
        try {
            File picFile = new File(photoDir + "/"
                    + ImageFileNames.buildImageFileName(type, claimData.getCarNo()));

            // A freshly constructed File is never null, so the isFile test is what decides; it is
            // false for directories and missing paths.
            if (picFile == null || !picFile.isFile()) {
                Toast.makeText(this, "照片路徑異常", Toast.LENGTH_SHORT).show();
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri fileUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileUri = FileProvider.getUriForFile(this,
                        "com.cytarel.main.provider", picFile);
            } else {
                fileUri = Uri.fromFile(picFile);
            }
            intent.setDataAndType(fileUri, "image/jpg");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);

        } catch (Exception e) {
            Toast.makeText(this, "照片路徑異常", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the worker thread started by the reupload button. The body is multipart with the
     * boundary "*****": a "param" part holding the JSON and an "uploadFile" part holding
     * photoDir/folderName.zip. The finally block runs for every outcome, so the record is saved
     * and the result screen opens whether the upload succeeded, the server refused it or an
     * exception occurred.
     */
    private void uploadRecord() {
        uploadDialog = new ProgressDialog(this);
        uploadDialog.setMessage("送出報備中，請稍後....");
        uploadDialog.setTitle("開始報備");
        uploadDialog.setCancelable(false);
        uploadDialog.show();

        String paramJson = "";
        try {

            int bytesRead, bufferSize;
            byte[] buffer;
            // Built before any connection is opened, so a JSONException here skips the network
            // entirely and lands in the catch with result "N".
            paramJson = createParamJson();
            // open a URL connection
            URL url = new URL(ServiceUrls.getCarUploadUrl());
            // Open a HTTP connection to the URL
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "keep-Alive");
            // The boundary named here must match the "--*****" lines written below; the closing
            // "--*****--" ends the body.
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");

            outputStream = new DataOutputStream(connection.getOutputStream());

            outputStream.writeBytes("--*****\r\n");
            outputStream.writeBytes("Content-Disposition: form-data; name=\"param\"\r\n");
            outputStream.writeBytes("\r\n");
            // String.getBytes uses the platform default charset, which is UTF-8 on Android.
            outputStream.write(paramJson.getBytes());
            outputStream.writeBytes("\r\n");

            outputStream.writeBytes("--*****\r\n");
            String filename = photoDir + "/" + folderName + ".zip";
            // Only the base name is sent as the filename; the local path built above also holds
            // photoDir.
            outputStream.writeBytes("Content-Disposition: form-data; name=\"uploadFile\";filename=\"" + folderName + ".zip\"" + "\r\n");
            outputStream.writeBytes("\r\n");

            // Copies the zip into the request in 1024-byte chunks until read returns -1. A missing
            // zip throws here and the upload is reported as failed.
            FileInputStream fileInputStream = new FileInputStream(filename);
            bufferSize = 1024;
            buffer = new byte[bufferSize];

            // read file and write it into form...
            while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            outputStream.writeBytes("\r\n");
            outputStream.writeBytes("--*****--\r\n");
            outputStream.flush();
            fileInputStream.close();
            // Reading the response sends the request; for an HTTP status of 400 or above
            // HttpURLConnection throws here, which also ends in the catch with "N".
            InputStream is = connection.getInputStream();

            byte[] responseBuffer = new byte[1024];
            int read;
            ByteArrayBuffer responseBytes = new ByteArrayBuffer(responseBuffer.length);
            while ((read = is.read(responseBuffer)) != -1) {
                responseBytes.append(responseBuffer, 0, read);
            }
            // The reply is decoded as UTF-8 and trimmed so that surrounding whitespace does not
            // reach the JSON parser.
            String responseText = new String(responseBytes.toByteArray(), "UTF-8").trim();

            outputStream.close();
            connection.disconnect();
            connection = null;
            if (responseText != null) {
                Map returnMap = JsonMapper.parseJsonToMap(responseText);

                // RTN_CODE and RTN_MSG must both be present, and the code must be numeric. A
                // missing key raises a NullPointerException and a non-number raises a
                // NumberFormatException; both are caught below. For example, a code of "0" takes
                // the success branch and reads REPORT_NUMBER.
                int returnCode = Integer.parseInt(returnMap.get("RTN_CODE").toString());
                String returnMessage = returnMap.get("RTN_MSG").toString();

                // Any nonzero code counts as failure and leaves reportNumber as it was; only code
                // 0 reads REPORT_NUMBER and sets uploadSuccess.
                if (returnCode != 0) {// 失敗了
                    uploadResult = "N";
                    uploadMsg = returnCode + "," + returnMessage;
                    uploadSuccess = false;
                } else {
                    reportNumber = returnMap.get("REPORT_NUMBER").toString();
                    uploadResult = "Y";
                    uploadSuccess = true;
                }
                uploadMsg += returnMap.get("RTN_MSG").toString();
            }
        } catch (Exception e) {
            // Covers network, file and parse errors alike; uploadSuccess is not changed here, and
            // uploadMsg holds the exception text.
            e.printStackTrace();
            uploadResult = "N";
            uploadMsg = e.toString();
        } finally {
            // saveRecord runs before the result screen opens so the stored flags and report number
            // match the outcome. finish then closes this screen, and message 2 asks the main
            // thread to close the progress dialog.
            saveRecord();
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("UploadIsOk", uploadResult);
            bundle.putString("UploadMsg", uploadMsg);
            intent.putExtras(bundle);
            intent.setClass(CompensationNewRecordTwo.this, CompensationApplyTwo.class);
            startActivity(intent);
            finish();
            handler.sendEmptyMessage(2);
        }
    }

    /**
     * Builds the request as two nested objects, "DTAAA020" for the accident and "DTAAA023" for the
     * driver and conditions, plus CASE_KIND. In org.json, putting a null value removes the key, so
     * a null plain-string getter leaves that field out of the JSON.
     */
    private String createParamJson() throws JSONException {
        JSONObject requestJson = new JSONObject();
        JSONObject accidentJson = new JSONObject();
        accidentJson.put("IDNTFCTN_TYPE", claimData.getIdentificationType());
        accidentJson.put("INSURED_ID", claimData.getInsuredId());
        accidentJson.put("INSURED_BIRTHDAY", claimData.getInsuredBirthday());
        accidentJson.put("INSURED_DATE_TIME", claimData.getInsuredDateTime());//事故發生日期
        accidentJson.put("CAR_NO", claimData.getCarNo());//出險車號
        accidentJson.put("APPLLTE_DIV_NO", claimData.getApplyDivNo());
        accidentJson.put("ACCIDENT_PROCESS", claimData.getAccidentProcess());
        accidentJson.put("PRODUCT_CODE", claimData.getProductCode());
        accidentJson.put("REPORT_FROM", claimData.getReportFrom());
        // getInsuredContext, getDriverId, getDriverBirthday and getInsuredPlace are dereferenced with toString, so a
        // null in any of them throws JSONException's caller into uploadRecord's catch.
        accidentJson.put("INSURED_CONTEXT", claimData.getInsuredContext().toString());

        requestJson.put("DTAAA020", accidentJson);
        JSONObject driverJson = new JSONObject();
        driverJson.put("DRIVER_NAME", claimData.getDriverName()); //駕駛人姓名
        driverJson.put("DRIVER_PHONE", claimData.getDriverPhone()); //駕駛人電話
        driverJson.put("DRIVER_EMAIL", claimData.getDriverEmail()); //駕駛人 e-mail
        driverJson.put("DRIVER_MARRIAGE", claimData.getDriverMarriage());
        driverJson.put("DRIVER_RELATIVE_INSURED", claimData.getDriverRelativeInsured());//與駕駛人關係
        driverJson.put("DRIVER_ID",claimData.getDriverId().toString());//駕駛人身分證號碼
        driverJson.put("DRIVER_BIRTHDAY",claimData.getDriverBirthday().toString());//駕駛人生日日期

        // Every request sends road type "1" and case kind "16"; neither comes from claimData.
        driverJson.put("ROAD_TYPE", "1");
        driverJson.put("INSURED_PLACE_1",claimData.getInsuredPlace().toString());
        // Each condition must carry "Checked" and "ID". The ID becomes the key, holding "V" when
        // checked and "" otherwise. For example, {ID: "C3", Checked: "true"} adds "C3": "V".
        for (int i = 0; i < claimData.getConditionList().size(); i++) {
            Map item = claimData.getConditionList().get(i);
            boolean isChecked = Boolean.parseBoolean(item.get("Checked")
                    .toString());
            driverJson.put(item.get("ID").toString(), isChecked ? "V" : "");
        }
        requestJson.put("DTAAA023", driverJson);
        requestJson.put("CASE_KIND","16");
        return requestJson.toString();
    }

    /**
     * Writes the record to a file named folderName inside photoDir. rShowDate and APPLY_DATETIME
     * both get the same current time. Any exception is printed and swallowed, so the upload flow
     * and the offline button carry on to the next screen even when the save fails.
     */
    private void saveRecord() {
        try {
            recordData = new HashMap<String, String>();
            // 首先要存到本地
            File recordFile = new File(photoDir, folderName);
            Calendar calendar = Calendar.getInstance();
            // Pattern with a 24-hour clock, for example "yyyy/MM/dd 14:05:09" for five past two in
            // the afternoon.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String currentDateString = dateFormat.format(calendar.getTime());
            recordData.put("rShowDate", currentDateString);// 報備時間，取系統時間

            recordData.put("REPORT_NUMBER", reportNumber);
            // After a successful upload the record becomes isAddable "N" and isUploadOK "Y";
            // otherwise the reverse. readIntentExtras reads isUploadOK back, which hides the
            // reupload button once the record is marked uploaded.
            recordData.put("isAddable", uploadSuccess ? "N" : "Y");
            recordData.put("isUploadOK", uploadSuccess ? "Y" : "N");
            recordData.put("UPLOAD_RESULT", uploadSuccess ? "上傳成功" : "上傳失敗");
            recordData.put("APPLY_DATETIME", currentDateString);
            recordData.put("FOLDER_NAME", folderName);
            recordData.put("IDNTFCTN_TYPE", claimData.getIdentificationType());
            recordData.put("INSURED_ID", claimData.getInsuredId());
            recordData.put("INSURED_BIRTHDAY", claimData.getInsuredBirthday());
            recordData.put("INSURED_DATE_TIME", claimData.getInsuredDateTime());//事故發生日期
            recordData.put("CAR_NO", claimData.getCarNo());//出險車號
            recordData.put("APPLLTE_DIV_NO", claimData.getApplyDivNo());
            recordData.put("ACCIDENT_PROCESS", claimData.getAccidentProcess());
            recordData.put("PRODUCT_CODE", claimData.getProductCode());
            recordData.put("REPORT_FROM", claimData.getReportFrom());
            recordData.put("DRIVER_NAME", claimData.getDriverName()); //駕駛人姓名
            recordData.put("DRIVER_PHONE", claimData.getDriverPhone()); //駕駛人電話
            recordData.put("DRIVER_EMAIL", claimData.getDriverEmail()); //駕駛人 e-mail
            recordData.put("DRIVER_MARRIAGE", claimData.getDriverMarriage());
            recordData.put("DRIVER_RELATIVE_INSURED", claimData.getDriverRelativeInsured());//與駕駛人關係
            // The local file stores this under INSURED_PLACE, the key readIntentExtras reads,
            // while the request JSON sends it as INSURED_PLACE_1.
            recordData.put("INSURED_PLACE", claimData.getInsuredPlace().toString());//事發地點
            recordData.put("INSURED_CONTEXT", claimData.getInsuredContext().toString());
            recordData.put("DRIVER_ID",claimData.getDriverId().toString());//駕駛人身分證號碼
            recordData.put("DRIVER_BIRTHDAY",claimData.getDriverBirthday().toString());//駕駛人生日日期
            JSONArray jArrayConditionList = new JSONArray();
            for (int i = 0; i < claimData.getConditionList().size(); i++) {
                // Each condition map becomes a JSONObject with the map's entries as its fields.
                jArrayConditionList.put(new JSONObject(claimData.getConditionList().get(i)));
            }

            // Conditions are stored as a single JSON array string. Each element is one condition
            // map, written as a JSON object.
            recordData.put("arrayConditionList", jArrayConditionList.toString());// 勾選項目，以json包裝

            // 開始存檔
            AppFileStore.writeJsonFile(recordData, recordFile);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached through handler message 1, so it runs on the main thread; a failure to show is only
     * printed and does not stop the upload.
     */
    private void showUploadProgress() {
        try {
            uploadProgressDialog = new ProgressDialog(this);
            uploadProgressDialog.setTitle("資料上傳");
            uploadProgressDialog.setMessage("資料上傳中,請稍後!!!");
            uploadProgressDialog.setCancelable(false);
            uploadProgressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The null check covers a dismiss that arrives before any show; isShowing skips a dialog that
     * is already closed.
     */
    private void dismissUploadProgress() {
        if (uploadProgressDialog != null && uploadProgressDialog.isShowing()) {
            uploadProgressDialog.dismiss();
        }
    }

    /**
     * Asks for read and write external storage with request code 0. The activity is only set up
     * when the granted list equals the requested set. Cancelling or partly refusing shows a toast
     * and closes the screen.
     */
    private void requestStoragePermission() {
        if (permissionHelper == null) {
            final ArrayList<String> permissionList = new ArrayList<>();
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            permissionHelper = new FeaturePermissionRequest(this, false,
                    new FeaturePermissionRequest.FeatureCallback() {
                        @Override
                        public void onCanceled(FeaturePermissionRequest helper, int reqCode) {
                            Log.w(TAG,
                                    "Get External Storage Directory Request feature permissions request is canceled by user!");
                            Toast.makeText(CompensationNewRecordTwo.this,
                                    "因您拒絕授予必需取得之權限，故無法使用本功能。",
                                    Toast.LENGTH_LONG).show();
                            finish();
                        }

                        @Override
                        public void onRationaleNeeded(FeaturePermissionRequest helper,
                                                      int reqCode, String[] fullNoGrantedPermDenyList) {
                            // Do nothing!
                        }

                        @Override
                        public void onResult(FeaturePermissionRequest helper, int reqCode,
                                             ArrayList<String> grantedList, ArrayList<String> fullDeniedList) {
                            // ArraySet equality ignores order, so granting both permissions in any
                            // order passes; granting only one falls to the else branch.
                            ArraySet<String> expectedPerms =
                                    new ArraySet<String>(permissionList);
                            ArraySet<String> actual =
                                    new ArraySet<String>(grantedList);
                            if (expectedPerms.equals(actual)) {
                                sendTrackingEvent("理賠申請", "理賠申請頁面32_備案記錄詳細內容",
                                        "ClaimsInform_ListQuery_DetailView");
                                // Must come before bindViews and showRecordDetails, since both
                                // depend on claimData and photoDir being filled.
                                readIntentExtras();

                                setButtonAction(getString(R.string.go_back),
                                        new OnClickListener() {
                                            @Override
                                            public void onClick(View arg0) {
                                                onBackPressed();
                                            }
                                        });
                                // The reupload action is offered only when the record is not
                                // marked uploaded; otherwise the second button is hidden.
                                if (!uploadOk) {
                                    setSecondButtonAction(getString(R.string.reupload),
                                            new OnClickListener() {
                                                @Override
                                                public void onClick(View arg0) {
                                                    sendTrackingEvent("理賠申請", "理賠申請頁面31_備案記錄明細頁_重新上傳按鈕",
                                                            "ClaimsInform_ListQuery_DetailSubmit");
                                                    // With no network, the dialog's confirm button saves
                                                    // the record (uploadSuccess is still false, so it
                                                    // stays marked not uploaded), opens the record list
                                                    // and closes this screen.
                                                    if (!PhoneUtil.isNetworkAvailable(CompensationNewRecordTwo.this)) {
                                                        AlertDialog.Builder offlineDialog = new AlertDialog.Builder(
                                                                context);
                                                        offlineDialog.setTitle("提示")
                                                                .setMessage(
                                                                        "目前無網路連線無法上傳資料,請確認網路狀態!!")
                                                                .setCancelable(true)
                                                                .setPositiveButton(
                                                                        "確定",
                                                                        new DialogInterface.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(
                                                                                    DialogInterface dialog,
                                                                                    int which) {
                                                                                saveRecord();
                                                                                openActivity(CompensationRecordOne.class);
                                                                                finish();
                                                                            }
                                                                        })
                                                                .show();
                                                        return;
                                                    }
                                                    // The upload runs off the main thread, because
                                                    // network access on the main thread throws
                                                    // NetworkOnMainThreadException. Looper.prepare lets
                                                    // handler-creating code on this thread, such as the
                                                    // ProgressDialog built in uploadRecord, be
                                                    // constructed here.
                                                    new Thread() {
                                                        @Override
                                                        public void run() {
                                                            Looper.prepare();
                                                            handler.sendEmptyMessage(1);
                                                            try {
                                                                // The one-second pause gives the main thread time to
                                                                // handle message 1 and show the progress dialog
                                                                // before the upload starts.
                                                                sleep(1000);
                                                            } catch (InterruptedException e1) {
                                                                e1.printStackTrace();
                                                            }
                                                            uploadRecord();

                                                        }
                                                    }.start();
                                                }
                                            });
                                } else {
                                    setSecondButtonHidden(true);
                                }

                                // bindViews must run first: it sets both the views and codeTable,
                                // which showRecordDetails uses.
                                bindViews();
                                showRecordDetails();
                            } else {
                                Toast.makeText(CompensationNewRecordTwo.this,
                                        "因您拒絕授予必需取得之權限，故無法使用本功能。",
                                        Toast.LENGTH_LONG).show();
                                finish();
                            }
                        }
                    });
            Iterator<String> iterator = permissionList.iterator();
            while (iterator.hasNext()) {
                permissionHelper.addPermission(iterator.next());
            }
        }
        permissionHelper.startRequest(0);
    }

    @Override
    public String getScreenName() {

        return null;
    }

    /**
     * Sends an analytics event with a null value through EasyTracker for context; if no tracker is
     * returned, the event is skipped.
     */
    public void sendTrackingEvent(String category, String screenName,
                                  String action) {
        Tracker t = EasyTracker.getInstance(context);
        if (t != null) {
            t.send(MapBuilder.createEvent(category, screenName, action,
                    null).build());
        }
    }

    /**
     * The extras bundle must exist and must hold isUploadOK, since equals is called on it
     * directly. Other missing string extras simply leave the matching claimData field null. The
     * condition list arrives as a Serializable ArrayList of maps.
     */
    public void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        addable = extras.getBoolean("isAddable", true);
        folderName = extras.getString("FOLDER_NAME");
        uploadOk = extras.getString("isUploadOK").equals("Y");

        claimData.setIdentificationType(extras.getString("IDNTFCTN_TYPE"));
        claimData.setInsuredId(extras.getString("INSURED_ID"));
        claimData.setInsuredBirthday(extras.getString("INSURED_BIRTHDAY"));
        claimData.setInsuredDateTime(extras.getString("INSURED_DATE_TIME"));
        claimData.setCarNo(extras.getString("CAR_NO"));
        claimData.setApplyDivNo(extras.getString("APPLLTE_DIV_NO"));
        claimData.setAccidentProcess(extras.getString("ACCIDENT_PROCESS"));
        claimData.setProductCode(extras.getString("PRODUCT_CODE"));
        claimData.setReportFrom(extras.getString("REPORT_FROM"));
        claimData.setDriverName(extras.getString("DRIVER_NAME"));
        claimData.setDriverPhone(extras.getString("DRIVER_PHONE"));
        claimData.setDriverEmail(extras.getString("DRIVER_EMAIL"));
        claimData.setDriverMarriage(extras.getString("DRIVER_MARRIAGE"));
        claimData.setDriverRelativeInsured(extras.getString("DRIVER_RELATIVE_INSURED"));
        claimData.setConditionList((ArrayList<Map>) extras.getSerializable("arrayConditionList"));
        claimData.setInsuredPlace(extras.getString("INSURED_PLACE"));
        claimData.setInsuredContext(extras.getString("INSURED_CONTEXT"));
        claimData.setDriverId(extras.getString("DRIVER_ID"));
        claimData.setDriverBirthday(extras.getString("DRIVER_BIRTHDAY"));

        // No separator is added between the storage directory and apply_folder, so that string
        // resource must begin with "/" for the path to be well formed.
        photoDir = Environment.getExternalStorageDirectory()
                + getString(R.string.apply_folder) + "/" + folderName;
    }

    /**
     * Besides looking up the views, this creates codeTable, which showRecordDetails needs.
     */
    public void bindViews() {
        idText = (TextView) this.findViewById(R.id.text_id);
        birthdayText = (TextView) this.findViewById(R.id.text_Birthday);
        claimDateText = (TextView) this.findViewById(R.id.text_mClaimDte);
        carNumText = (TextView) this.findViewById(R.id.text_rCarNum);
        claimSiteText = (TextView) this.findViewById(R.id.text_mClaimSite);
        processText = (TextView) this.findViewById(R.id.text_process);

        driverNameText = (TextView) this.findViewById(R.id.text_driver_name);
        driverPhoneText = (TextView) this.findViewById(R.id.text_driver_phone);
        driverEmailText = (TextView) this.findViewById(R.id.text_driver_email);
        driverMarriageText = (TextView) this
                .findViewById(R.id.text_driver_marriage);
        relationshipText = (TextView) this.findViewById(R.id.text_relationship);
        contentText = (TextView) this.findViewById(R.id.text_content);

        carPic1Button = (ImageButton) this.findViewById(R.id.CarPic1Btn);
        carPic2Button = (ImageButton) this.findViewById(R.id.CarPic2Btn);
        carPic3Button = (ImageButton) this.findViewById(R.id.CarPic3Btn);
        carPic4Button = (ImageButton) this.findViewById(R.id.CarPic4Btn);
        carPic5Button = (ImageButton) this.findViewById(R.id.CarPic5Btn);
        codeTable = new OptionRepository(context);

        driverIdText = (TextView)this.findViewById(R.id.textview_driver_id);
        driverBirthdayText = (TextView)this.findViewById(R.id.textview_driver_bir);
        accidentPlaceText = (TextView) this.findViewById(R.id.textview_accident_place);
        insuredContextText = (TextView) this.findViewById(R.id.textview_insured_context);
    }

    /**
     * Fills the views from claimData. getDriverMarriage, getDriverRelativeInsured,
     * getAccidentProcess and the four toString fields must be non-null, and findNameByLocCode must
     * return at least one row; otherwise this throws.
     */
    public void showRecordDetails() {
        Arrays.fill(conditionChecked, false);
        addable = this.getIntent().getBooleanExtra("isAddable", true);

        relativeToInsuredList = codeTable
                .listOptionsByField("RELATIVE_TO_INSURED");
        accidentProcessList = codeTable
                .listOptionsByField("ACCIDENT_PROCESS");

        idText.setText(claimData.getInsuredId());
        birthdayText.setText(claimData.getInsuredBirthday());
        claimDateText.setText(claimData.getInsuredDateTime());
        carNumText.setText(claimData.getCarNo());
        driverNameText.setText(claimData.getDriverName());
        driverPhoneText.setText(claimData.getDriverPhone());
        driverEmailText.setText(claimData.getDriverEmail());
        // Only "Y" shows the married label; any other value, including an empty string, shows
        // single.
        if (claimData.getDriverMarriage().equals("Y")) {
            driverMarriageText.setText(getString(R.string.title_driver_married));
        } else {
            driverMarriageText.setText(getString(R.string.title_driver_single));
        }
        claimSiteText.setText(codeTable
                .findNameByLocCode(claimData.getApplyDivNo()).get(0)
                .get("NAME").toString());
        // The relation code is 1-based. For example, "2" shows the FIELD_NAME of list entry 1,
        // while an empty code leaves the layout's own text. A code of 0 or one past the list size
        // throws.
        if (!claimData.getDriverRelativeInsured().isEmpty()) {
            int relationIndex = Integer.parseInt(claimData.getDriverRelativeInsured());
            relationshipText.setText(relativeToInsuredList.get(relationIndex - 1)
                    .get("FIELD_NAME").toString());
        }
        if (!claimData.getAccidentProcess().isEmpty()) {
            int processIndex = Integer.parseInt(claimData.getAccidentProcess());
            processText.setText(accidentProcessList.get(processIndex - 1)
                    .get("FIELD_NAME").toString());
        }

        // Joins the FIELD_NAME of each checked condition with commas. For example, checked A and C
        // give "A,C", and no checked conditions give "".
        String conditionNames = "";

        for (int i = 0; i < claimData.getConditionList()
                .size(); i++) {
            Map item = claimData.getConditionList().get(i);
            boolean isChecked = Boolean
                    .parseBoolean(item.get("Checked").toString());
            if (isChecked) {
                if (conditionNames.isEmpty()) {
                    conditionNames = item.get("FIELD_NAME").toString();
                } else {
                    conditionNames += "," + item.get("FIELD_NAME").toString();
                }
            }
        }

        driverIdText.setText(claimData.getDriverId().toString());
        driverBirthdayText.setText(claimData.getDriverBirthday().toString());
        accidentPlaceText.setText(claimData.getInsuredPlace().toString());
        insuredContextText.setText(claimData.getInsuredContext().toString());
        contentText.setText(conditionNames);

        // A missing file decodes to null and the button shows no image.
        bitmap = BitmapFactory.decodeFile(photoDir + "/Resize"
                + ImageFileNames.buildImageFileName(1, claimData.getCarNo()), decodeOptions);
        carPic1Button.setImageBitmap(bitmap);
        carPic1Button.setOnClickListener(this);

        bitmap = BitmapFactory.decodeFile(photoDir + "/Resize"
                + ImageFileNames.buildImageFileName(2, claimData.getCarNo()), decodeOptions);
        carPic2Button.setImageBitmap(bitmap);
        carPic2Button.setOnClickListener(this);

        bitmap = BitmapFactory.decodeFile(photoDir + "/Resize"
                + ImageFileNames.buildImageFileName(3, claimData.getCarNo()), decodeOptions);
        carPic3Button.setImageBitmap(bitmap);
        carPic3Button.setOnClickListener(this);

        bitmap = BitmapFactory.decodeFile(photoDir + "/Resize"
                + ImageFileNames.buildImageFileName(4, claimData.getCarNo()), decodeOptions);
        carPic4Button.setImageBitmap(bitmap);
        carPic4Button.setOnClickListener(this);

        // The fifth button loads type 6 from the full-size file rather than a "Resize" thumbnail,
        // unlike the four above.
        bitmap = BitmapFactory.decodeFile(photoDir
                + "/"
                + ImageFileNames.buildImageFileName(6, claimData.getCarNo()), decodeOptions);
        carPic5Button.setImageBitmap(bitmap);
        carPic5Button.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {
        int type = 0;
        if (v == carPic1Button) {
            type = 1;

        } else if (v == carPic2Button) {
            type =2;
        } else if (v == carPic3Button) {
            type =3;
        } else if (v == carPic4Button) {
            type =4;
        }else if (v == carPic5Button) {
            type =6;
        } else {
            return; // do nothing
        }

        openPhoto(type);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.compensationnewrecord2);
        this.setTitle("APP理賠申請紀錄");
        requestStoragePermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 0:
                permissionHelper.handleResult(requestCode, permissions,
                        grantResults);
                break;
            default:
                // Do nothing!
        }
    }

}
