/*
 * Lists saved claim-application records kept as one folder each under the app's apply folder in
 * external storage, and lets the user either delete a record or open it for editing, depending on
 * a mode flag carried in the launching Intent. onCreate sets up the layout and buttons, then asks
 * for read and write storage permission. Only once both are granted does the permission callback
 * read each record's JSON file, build recordList and hand it to showRecords. showRecords builds a
 * list view whose item clicks either confirm and remove a record's folder, or pack the record's
 * fields into a Bundle for CompensationNewRecordTwo. Switching mode, deleting and cancelling a
 * deletion all restart this activity with the chosen flag rather than refreshing the list in
 * place.
 */
package com.cytarel.compensation.apply;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.util.ArraySet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.permission.FeaturePermissionRequest;
import com.cytarel.common.BaseDetailActivity;
import com.cytarel.common.activity.FunctionList;
import com.cytarel.common.widget.RadiusCornerListView;
import com.cytarel.common.widget.StripedAdapter;
import com.cytarel.compensation.application.CompensationNewRecordTwo;
import com.cytarel.main.R;
import com.cytarel.utils.AppFileStore;
import com.cytarel.utils.JsonMapper;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class CompensationRecordOne extends BaseDetailActivity {
    private static final String TAG = CompensationRecordOne.class
            .getCanonicalName();
    /**
     * Built once, on the first requestStoragePermission call, and reused afterwards;
     * onRequestPermissionsResult forwards results to it, so it must exist before a result for
     * request code 0 arrives.
     */
    private FeaturePermissionRequest permissionRequest;
    private LinearLayout mainLayout;
    private Context context;
    /**
     * Filled by the permission callback with one map per record folder that had a readable JSON
     * file, in descending name order; it is rebuilt from disk each time the activity is created.
     */
    private List<Map<String, String>> recordList;
    private StripedAdapter adapter;
    /**
     * Paired by index with columnViewIds: REPORT_NUMBER goes to text_ReportNo, CAR_NO to
     * text_PalteNo, APPLY_DATETIME to text_T and UPLOAD_RESULT to text_UploadResult, so both
     * arrays must keep the same length and order.
     */
    private String[] columnNames = { "REPORT_NUMBER", "CAR_NO", "APPLY_DATETIME", "UPLOAD_RESULT" };

    private int[] columnViewIds = { R.id.text_ReportNo, R.id.text_PalteNo,
            R.id.text_T, R.id.text_UploadResult };
    /**
     * Chooses the mode: true gives delete rows and a confirm dialog on click, false gives edit
     * rows that open the record; onCreate overwrites this value from the Intent before any use.
     */
    private Boolean isDeletable = true;// 預設值為可刪除

    @Override
    public String getScreenName() {
        return null;
    }

    public void trackEvent(String category, String action, String label) {
        // Sends one analytics event with a null value argument; if no tracker is obtained the
        // event is dropped without error.
        Tracker tracker = EasyTracker.getInstance(context);
        if (tracker != null)
            tracker.send(MapBuilder.createEvent(category, action, label, null).build());
    }

    @Override
    public void onBackPressed() {

        // The system back key opens CompensationApplyActivity without FLAG_ACTIVITY_CLEAR_TOP,
        // unlike the go-back button below, so this path does not ask for activities above an
        // existing instance to be cleared.
        Intent intent = new Intent();
        intent.setClass(this, CompensationApplyActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.listlayout);
        setTitle("APP理賠申請紀錄");
        // Every restart in this class writes the same "isDelable" key, so the string must match in
        // all of them; a launch that carries no such extra starts in edit mode, because the
        // default is false.
        isDeletable = getIntent().getBooleanExtra("isDelable", false);
        mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        mainLayout.setPadding(10, 10, 10, 10);
        mainLayout.setBackgroundResource(R.drawable.l2_9_bg);
        // google analytics
        trackEvent("理賠申請", "理賠申請頁面31_備案記錄列表頁" + '\t', "ClaimsInform_ListQuery_View");

        // The go-back button returns to CompensationApplyActivity with FLAG_ACTIVITY_CLEAR_TOP and
        // closes this page, logging its own analytics event first.
        setButtonAction(getString(R.string.go_back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // google analytics
                trackEvent("理賠申請", "理賠申請頁面31_備案記錄列表頁_返回前頁", "ClaimsInform_ListQuery_Back");

                Intent intent = new Intent();
                intent.setClass(CompensationRecordOne.this, CompensationApplyActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        // Sets the second button to return to the function list; the branch just below then calls
        // setSecondButtonAction again with the mode-switch label and listener.
        setSecondButtonAction(getString(R.string.back_home), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(CompensationRecordOne.this, FunctionList.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        String buttonName = "";
	        // In delete mode the second button ends editing by restarting this activity with
	        // isDelable false; in edit mode it restarts with true. The restart makes onCreate
	        // rebuild the list with the other row layout and click behaviour.
	        if (isDeletable) {
	            buttonName = getString(R.string.go_complete);
	            setSecondButtonAction(buttonName, new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    Intent intent = new Intent();
	                    intent.putExtra("isDelable", false);
	                    intent.setClass(context, CompensationRecordOne.class);
	                    startActivity(intent);
	                    finish();
	                }
	            });
	        } else {
	            buttonName = getString(R.string.go_edit);
	            setSecondButtonAction(buttonName, new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    Intent intent = new Intent();
	                    intent.putExtra("isDelable", true);
	                    intent.setClass(context, CompensationRecordOne.class);
	                    startActivity(intent);
	                    finish();
	                }
	            });
	        }
	
	        // Records are loaded only in the permission callback, so the page shows no list until
	        // the user answers the permission prompt.
	        requestStoragePermission();

    }

    private void showRecords(final List<? extends Map<String, ?>> records) {

        // Picks the row layout by mode; both layouts get the same column mapping, so each record
        // map must carry the four keys in columnNames.
        if (isDeletable) {
            adapter = new StripedAdapter(this, records, R.layout.compensationrecord1_item_del,
                    columnNames, columnViewIds);
        } else {
            adapter = new StripedAdapter(this, records, R.layout.compensationrecord1_item_edit,
                    columnNames, columnViewIds);
        }

        RadiusCornerListView listView = new RadiusCornerListView(this); // 圓角清單表
        listView.setAdapter(adapter);
        // 點擊一個item時，會觸發該事件
        AdapterView.OnItemClickListener itemClickListener =
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, final int position,
                            long id) {

                        // The record is read by position from the same list given to the adapter,
                        // so positions line up with rows; the report number here is used only in
                        // the confirmation message.
                        final String reportNo = records
                                .get(position)
                                .get("REPORT_NUMBER")
                                .toString();

                        if (isDeletable) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("貼心提醒").setMessage("您確定要將:" + reportNo + "該筆資料刪除嗎?")
                                    .setPositiveButton("確定刪除", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            // FOLDER_NAME names the record's directory under
                                            // apply_folder in external storage, the same place the
                                            // permission callback listed the records from.
                                            String folderName = records
                                                    .get(position)
                                                    .get("FOLDER_NAME")
                                                    .toString();
                                            // 取得該案號的路徑，把路徑刪除
                                            String path = Environment.getExternalStorageDirectory() +
                                                    getString(R.string.apply_folder) + "/" +
                                                    folderName;
                                            File folder = new File(path);
                                            // Plain files directly inside the folder are deleted
                                            // first, since File.delete removes a directory only
                                            // when it is empty. If the path is no longer a
                                            // directory nothing is removed, but the page still
                                            // restarts and shows the success message.
                                            if (folder.isDirectory()) {
                                                File[] folderFiles = folder.listFiles();
                                                // 刪除目錄下所有檔案
                                                for (final File file : folderFiles) {
                                                    if (file.isFile()) {
                                                        file.delete();
                                                    }
                                                }
                                                // 刪除目錄
                                                folder.delete();
                                            }

                                            // Restarting with the same flag reloads all records
                                            // from disk, so the removed folder drops out of the
                                            // list.
                                            Intent intent = new Intent();
                                            intent.putExtra("isDelable", isDeletable);
                                            intent.setClass(context, CompensationRecordOne.class);
                                            startActivity(intent); // 重開頁面
                                            finish(); // 砍掉舊頁面
                                            Toast.makeText(context, "刪除成功", Toast.LENGTH_SHORT).show();
                                        }
                                    })
                                    .setNegativeButton("取消刪除", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Action for 'NO' Button
                                            dialog.cancel();

                                            // Cancelling also restarts the activity in the same
                                            // mode, which rebuilds the list from disk just as
                                            // after a deletion.
                                            Intent intent = new Intent();
                                            intent.putExtra("isDelable", isDeletable);
                                            intent.setClass(context, CompensationRecordOne.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        } else {
                            // google analytics
                            trackEvent("理賠申請", "理賠申請頁面31_備案記錄列表頁_(>)按鈕", "ClaimsInform_ListQuery_Detail");

                            // In edit mode the record's stored fields are copied one by one into a
                            // Bundle for CompensationNewRecordTwo. Each key named here is read
                            // with toString, so the record map needs a non-null value for every
                            // one of them.
                            Map<String, Object> selectedItemMap = (Map<String, Object>) records
                                    .get(position);

                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            // isAddable is inverted when passed on: a stored "Y", which the inline
                            // comment marks as the not-addable state, becomes false, and any other
                            // value, such as "N", becomes true.
                            if (selectedItemMap.get("isAddable").toString().equals(
                                    "Y"
                                            // 非可新增狀態
                            )) {
                                bundle.putBoolean("isAddable", false);
                            } else {
                                bundle.putBoolean("isAddable", true);
                            }
                            bundle.putString("isUploadOK", selectedItemMap.get("isUploadOK")
                                    .toString());
                            bundle.putString("FOLDER_NAME", selectedItemMap
                                    .get("FOLDER_NAME").toString());
                            bundle.putString("IDNTFCTN_TYPE", selectedItemMap.get(
                                "IDNTFCTN_TYPE").toString());
                            bundle.putString("INSURED_ID", selectedItemMap.get(
                                    "INSURED_ID").toString());
                            bundle.putString("INSURED_BIRTHDAY",
                                    selectedItemMap.get(
                            		"INSURED_BIRTHDAY").toString());
                            bundle.putString("INSURED_DATE_TIME",
                                    selectedItemMap.get(
                                            "INSURED_DATE_TIME"
                                    ).toString());
                            bundle.putString("CAR_NO",
                                    selectedItemMap.get(
                                            "CAR_NO"
                                    ).toString());
                            bundle.putString("APPLLTE_DIV_NO",
                                    selectedItemMap.get(
                                            "APPLLTE_DIV_NO"
                                    ).toString());
                            bundle.putString("ACCIDENT_PROCESS",
                                    selectedItemMap.get(
                                            "ACCIDENT_PROCESS"
                                    ).toString());
                            bundle.putString("PRODUCT_CODE",
                                    selectedItemMap.get(
                                            "PRODUCT_CODE"
                                    ).toString());
                            bundle.putString("REPORT_FROM",
                                    selectedItemMap.get(
                                            "REPORT_FROM"
                                    ).toString());
                            bundle.putString("DRIVER_NAME",
                                    selectedItemMap.get(
                                            "DRIVER_NAME"
                                    ).toString());
                            bundle.putString("DRIVER_PHONE",
                                    selectedItemMap.get(
                                            "DRIVER_PHONE"
                                    ).toString());
                            bundle.putString("DRIVER_EMAIL",
                                    selectedItemMap.get(
                                            "DRIVER_EMAIL"
                                    ).toString());
                            bundle.putString("DRIVER_MARRIAGE",
                                    selectedItemMap.get(
                                            "DRIVER_MARRIAGE"
                                    ).toString());
                            bundle.putString("DRIVER_RELATIVE_INSURED",
                                    selectedItemMap.get(
                                            "DRIVER_RELATIVE_INSURED"
                                    ).toString());
                            bundle.putString("INSURED_PLACE",
                                    selectedItemMap.get(
                                            "INSURED_PLACE"
                                    ).toString());
                            bundle.putString("INSURED_CONTEXT",
                                    selectedItemMap.get(
                                            "INSURED_CONTEXT"
                                    ).toString());
                            bundle.putString("DRIVER_ID",
                                    selectedItemMap.get(
                                            "DRIVER_ID"
                                    ).toString());
                            bundle
                                    .putString(
                                            "DRIVER_BIRTHDAY",
                                            selectedItemMap.get(
                                                    "DRIVER_BIRTHDAY"
                                            ).toString());

                            // arrayConditionList is stored as a JSON array string, and each
                            // element is turned into a map through JsonMapper. If the string is
                            // not a valid array, array stays null and an empty list is sent. An
                            // element that fails to parse is skipped, so a three-element array
                            // whose second element is bad yields a two-item list.
                            JSONArray array = null;
                            List<Map<String, Object>> conditionArray = new ArrayList();

                            try {
                                array = new JSONArray(selectedItemMap.get("arrayConditionList")
                                        .toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (array != null) {
                                int len = array.length();
                                for (int i = 0; i < len; i++) {
                                    try {
                                        conditionArray.add(JsonMapper.parseJsonToMap(array.get(i)
                                                .toString()));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // ArrayList implements Serializable, so this cast holds for the list
                            // built above.
                            bundle.putSerializable("arrayConditionList",
                                    (Serializable) conditionArray);

                            // Unlike the delete and mode-switch paths, this one does not call
                            // finish, so leaving the next screen returns to this list.
                            intent.putExtras(bundle);
                            intent.setClass(CompensationRecordOne.this, CompensationNewRecordTwo.class);
                            startActivity(intent);
                        }
                    }

                };
        // The new list view is added to mainLayout each time showRecords runs; in this class that
        // happens once per permission result that found records.
        listView.setOnItemClickListener(itemClickListener);
        mainLayout.addView(listView);
    }

    private void requestStoragePermission() {
        // The request and its callback are created only once; later calls reuse them and just
        // start the request again.
        if (permissionRequest == null) {

            ArrayList<String> storagePermissions = new ArrayList<String>();
            storagePermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            storagePermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // onRationaleNeeded is left empty, so no explanation is shown before the system
            // prompt.
            permissionRequest = new FeaturePermissionRequest(this, false, new FeaturePermissionRequest.FeatureCallback() {
                @Override
                public void onRationaleNeeded(FeaturePermissionRequest permissionRequest, int requestCode, String[] permissions) {

                }

                @Override
                public void onResult(FeaturePermissionRequest request, int requestCode, ArrayList<String> grantedStoragePermission, ArrayList<String> deniedStoragePermission) {

                    // Both lists become sets, so the comparison ignores order and duplicates. The
                    // page continues only when the granted set is exactly READ_EXTERNAL_STORAGE
                    // plus WRITE_EXTERNAL_STORAGE; granting only read, for example, falls through
                    // to the refusal branch.
                    ArraySet<String> grantedPermission = new ArraySet<String>(grantedStoragePermission);
                    ArraySet<String> requestedPermissions = new ArraySet<String>(storagePermissions);

                    if (requestedPermissions.equals(grantedPermission)) {
                        // 應用程式內部資料目錄建立
                        AppFileStore.createAppDirectories();
                        // 取得備案資料
                        File[] files = new File(Environment
                                .getExternalStorageDirectory()
                                + getString(R.string.apply_folder)).listFiles();
                        // 僅顯示目錄，不顯示檔名
                        List<String> folders = new ArrayList<String>();
                        // listFiles returns null when the path is not a readable directory, so a
                        // null result and an empty one both end in the no-records-yet message.
                        if (files != null && files.length != 0) {
                            for (File file : files) {
                                if (file.isDirectory()) {  // 只讀取目錄
                                    folders.add(file.getName());
                                }
                            }
                        }
                        // 依名稱由大到小排序
                        Collections.sort(folders);
                        // This is plain string order: names B2, A1, C3 sort to A1, B2, C3 and are
                        // then reversed to C3, B2, A1, so the largest name is listed first.
                        Collections.reverse(folders);
                        // recordList is replaced on each result, so a repeated grant does not
                        // append to an old list.
                        recordList = new ArrayList<>();
                        if (folders.size() > 0) {
                            for (int index = 0; index < folders.size(); index++) {
                                // 儲存檔案路徑
                                File file = new File(Environment
                                        .getExternalStorageDirectory()
                                        + getString(R.string.apply_folder)
                                        + "/" + folders.get(index),
                                    // 檔名
                                    folders.get(index));

                                // A folder without its JSON file throws FileNotFoundException and
                                // is skipped, so recordList can be shorter than folders. If every
                                // folder fails, the list is empty and the no-records message shows
                                // instead of a list.
                                try {
                                    // 讀出json檔後轉成Map
                                    Map<String, String> map = AppFileStore.readJsonFile(file);

                                    recordList.add(map);

                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }

                            if (!recordList.isEmpty()) {
                                showRecords(recordList);
                            } else {
                                Toast.makeText(CompensationRecordOne.this,
                                        "目前無備案紀錄！", Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            Toast.makeText(CompensationRecordOne.this,
                                    "尚未建立任何備案紀錄！", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        // User declined at least one permission request - we can't load
                        // the storage directory without it.
                        Toast.makeText(CompensationRecordOne.this,
                                "因您拒絕授予必需取得之權限，故無法使用本功能。",
                                Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                }

                // A cancelled request is treated as a refusal: the message is shown and the page
                // closes.
                @Override
                public void onCanceled(FeaturePermissionRequest request, int requestCode) {
                    Log.w(TAG,
                            "Get External Storage Directory Request feature permissions request is canceled by user!");
                    Toast.makeText(CompensationRecordOne.this,
                            "因您拒絕授予必需取得之權限，故無法使用本功能。",
                            Toast.LENGTH_LONG).show();
                    finish();
                }
            });
            // Permissions are added after the callback exists and before the first startRequest;
            // storagePermissions is the same list the callback compares the granted set against.
            for (String permission : storagePermissions) {
                permissionRequest.addPermission(permission);
            }
        }
        // Request code 0 must match the case in onRequestPermissionsResult, or the result never
        // reaches permissionRequest and none of its callbacks run.
        permissionRequest.startRequest(0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 0 is routed, since the switch has no other case; results for any other
        // code reach only the superclass.
        switch (requestCode) {
            case 0: {
                permissionRequest.handleResult(requestCode, permissions, grantResults);
            }
        }
    }


}
