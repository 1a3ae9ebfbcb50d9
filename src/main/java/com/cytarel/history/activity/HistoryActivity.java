/*
 * Lists saved records that live in per-record folders under an app folder on external storage,
 * once read and write storage permissions are granted. onCreate sets up the toolbar and
 * mainLayout, then checkPermissionAndLoad starts a FeaturePermissionRequest. The system result
 * comes back through onRequestPermissionsResult, which passes it to the helper, whose callback
 * reads each folder's JSON file and hands the maps to showList. The editable flag, taken from the
 * launching intent, decides whether tapping a row deletes that record or opens
 * PhotoHistoryActivity for it. Toggling edit mode relaunches this activity with the opposite flag
 * rather than changing it in place.
 */
package com.cytarel.history.activity;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cytarel.common.BaseDetailActivity;
import com.cytarel.common.activity.FunctionList;
import com.cytarel.common.widget.RadiusCornerListView;
import com.cytarel.common.widget.StripedAdapter;
import com.cytarel.main.R;
import com.cytarel.utils.AppFileStore;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import app.permission.FeaturePermissionRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HistoryActivity extends BaseDetailActivity {

    private static final String TAG = HistoryActivity.class.getName();
    private Context context;
    /**
     * One map per folder whose JSON file could be read. It is rebuilt each time the permission
     * callback grants both permissions, and showList holds this same list.
     */
    private List<Map<String, String>> historyList;
    private LinearLayout mainLayout;

    private StripedAdapter adapter;

    /**
     * Matched by position to toViewIds, so FILE fills text01, ACC_DATE fills text02 and ADDR fills
     * text03 in each row.
     */
    private String[] fromKeys = {"FILE", "ACC_DATE", "ADDR"};
    private int[] toViewIds = {R.id.text01, R.id.text02, R.id.text03};

    /**
     * Set once in onCreate from the "isEditable" extra. It picks the row layout in showList and
     * whether a tap deletes or opens a record.
     */
    private Boolean editable = false;

    /**
     * Created on the first checkPermissionAndLoad call and kept, so onRequestPermissionsResult can
     * hand results to the same instance and its callback.
     */
    private FeaturePermissionRequest permissionHelper;

    @Override
    public String getScreenName() {
        return null;
    }


    /**
     * The toolbar back button does the same as onBackPressed: it opens FunctionList and finishes
     * this screen.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            // 從該 class 切到另一個 class
            intent.setClass(HistoryActivity.this, FunctionList.class);
            // 開啟另一個 activity
            startActivity(intent);
            //關閉該 activity
            HistoryActivity.this.finish();
        }
    };



    public void sendTrackingEvent(String eventCategory,String eventAction,String eventLabel)
    {
        // The event is sent only when EasyTracker.getInstance returns a non-null value; otherwise it is dropped
        // silently.
        Tracker ga = EasyTracker.getInstance(context);
        // Send the events to the default tracker if the tracker exists
        if (ga != null) {
            ga.send(MapBuilder
                    .createEvent(eventCategory,eventAction,eventLabel,null)
                    .build());
        }
    }


    /**
     * Each call makes a new list view and appends it to mainLayout, so mainLayout must already be
     * set. The adapter field is replaced so the delete handler refreshes the adapter for this
     * list.
     */
    private void showList(final List<? extends Map<String, ?>> items) {
        final RadiusCornerListView listView;

        if (!editable) {
            adapter = new StripedAdapter(this, items, R.layout.simple_list_item_03, fromKeys, toViewIds);
        } else {
            adapter = new StripedAdapter(this, items, R.layout.simple_list_item_04, fromKeys, toViewIds);
        }

        // 建立 listView
        listView = new RadiusCornerListView(this);

        listView.setAdapter(adapter);

        // 設定點選選項的 Listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                // The FILE value is used as both the folder name and the file name inside it,
                // matching how checkPermissionAndLoad builds paths.
                final String fileName = items.get(position).get("FILE").toString();

                if (editable) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("貼心提醒").setMessage("您確定要將檔案:" + fileName + "從我的事故記錄中刪除嗎?")
                            .setPositiveButton("確定刪除", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Builds the same path that was loaded: external storage, the
                                    // app folder, then a folder named fileName holding a file
                                    // named fileName. Only that file is deleted here.
                                    File file = new File(Environment.getExternalStorageDirectory() + "/cathayins_b2c/" + fileName, fileName);
                                    file.delete();
                                    // Removes the row from the same list the adapter wraps, so
                                    // notifyDataSetChanged shows the shorter list without a
                                    // reload.
                                    items.remove(position);
                                    adapter.notifyDataSetChanged();
                                    listView.invalidate();
                                    Toast.makeText(context, "刪除成功", Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton("取消刪除", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    // Sent only in view mode, just before opening the detail screen.
                    sendTrackingEvent("事故查詢", "事故查詢_詳細內容(>)按鈕", "AccidentListQuery_More");
                    Map item = items.get(position);


                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // The detail screen gets only the record's FILE value under the key "FILE",
                    // not the whole map.
                    bundle.putString("FILE", item.get("FILE").toString());
                    intent.putExtras(bundle);

                    // 從該 class 切到另一個 class
                    intent.setClass(HistoryActivity.this, PhotoHistoryActivity.class);
                    // 開啟另一個 activity
                    startActivity(intent);
                }
            }
        });

        mainLayout.addView(listView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.listlayout);
        // Must be set before any listener or sendTrackingEvent runs, since they use this field
        // rather than the activity reference.
        this.context = this;

        setTitle("事故查詢");
        setButtonAction(getString(R.string.back_home), backClickListener);

        // Defaults to false when the extra is absent, so a plain launch opens in view mode.
        editable = getIntent().getBooleanExtra("isEditable", false);

        ImageView arrow = (ImageView) findViewById(R.id.arrow);


        String buttonText;
        View.OnClickListener listener;

        // In view mode the second button reads "編輯" and relaunches this activity with isEditable
        // true. In edit mode it reads "完成" and relaunches with false. Finishing the current
        // instance stops the two modes from piling up on the back stack.
        if (!editable) {
            buttonText = "編輯";
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("isEditable", true);
                    // 從該 class 切到另一個 class
                    intent.setClass(context, HistoryActivity.class);
                    // 開啟另一個 activity
                    startActivity(intent);
                    //關閉該 activity
                    HistoryActivity.this.finish();
                }
            };


        } else {
            buttonText = "完成";
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("isEditable", false);
                    // 從該 class 切到另一個 class
                    intent.setClass(context, HistoryActivity.class);
                    // 開啟另一個 activity
                    startActivity(intent);
                    //關閉該 activity
                    HistoryActivity.this.finish();
                }
            };

        }
        setSecondButtonAction(buttonText, listener);

        // Assigned before checkPermissionAndLoad, because a grant can lead to showList adding a
        // view to it.
        mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        mainLayout.setPadding(10, 10, 10, 10);
        mainLayout.setBackgroundResource(R.drawable.bg2);

        checkPermissionAndLoad();
    }

    /**
     * May run more than once, but the helper and its permission list are built only on the first
     * call. Every call starts a new request with code 0.
     */
    private void checkPermissionAndLoad() {
        if (permissionHelper == null) {
            // Final so the callback can compare what was granted against exactly these two
            // permissions.
            final ArrayList<String> permissions = new ArrayList<String>();

            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            permissionHelper = new FeaturePermissionRequest(HistoryActivity.this, false, new FeaturePermissionRequest.FeatureCallback() {
                @Override
                public void onResult(FeaturePermissionRequest grantor, int requestCode, ArrayList<String> grantedList, ArrayList<String> deniedList) {
                    ArraySet<String> grantedSet = new ArraySet<String>(grantedList);

                    ArraySet<String> permissionSet = new ArraySet<String>(permissions);

                    // Set comparison ignores order and repeats. If only READ_EXTERNAL_STORAGE is
                    // granted, the sets differ, so a toast is shown and the activity finishes.
                    if (permissionSet.equals(grantedSet)) {

                        AppFileStore.createAppDirectories();

                        File directory = new File(Environment.getExternalStorageDirectory() + "/cathayins_b2c");
                        // listFiles returns null when the folder is missing or cannot be read, so
                        // the null check treats that case as having no records.
                        File[] files = directory.listFiles();
                        List<String> folderNames = new ArrayList<String>();
                        if (files != null && files.length != 0) {

                            for (File folder : files) {
                                // Only subfolders count as records. Plain files in the app folder
                                // are skipped.
                                if (folder.isDirectory()) {
                                    folderNames.add(folder.getName());
                                }
                            }
                        }
                        historyList = new ArrayList();
                        if (folderNames.size() > 0) {
                            for (int i = 0; i < folderNames.size(); i++) {
                                File file = new File(Environment.getExternalStorageDirectory() + "/cathayins_b2c/" + folderNames.get(i), folderNames.get(i));
                                Map record = null;
                                try {
                                    // A folder whose same-named file is missing throws
                                    // FileNotFoundException. It is only logged, and that folder
                                    // adds no row.
                                    record = AppFileStore.readJsonFile(file);

                                    historyList.add(record);
                                } catch (FileNotFoundException e) {

                                    e.printStackTrace();
                                }

                            }
                            // Folders exist here. If none gave a readable file, the user sees
                            // "目前無歷史紀錄！". The "尚未建立任何紀錄！" message below is for when there are no
                            // folders at all.
                            if (!historyList.isEmpty()) {
                                showList(historyList);
                            } else {
                                Toast.makeText(HistoryActivity.this, "目前無歷史紀錄！", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(HistoryActivity.this, "尚未建立任何紀錄！", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        // Any permission missing ends the screen, because the list cannot be read
                        // or changed without storage access.
                        Toast.makeText(HistoryActivity.this, "因您拒絕授予必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
                        HistoryActivity.this.finish();
                    }
                }

                @Override
                public void onCanceled(FeaturePermissionRequest grantor, int requestCode) {
                    Log.w(TAG, "Get External Storage Directory Request feature permissions request is canceled by user!");
                    Toast.makeText(HistoryActivity.this, "因您拒絕授予必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
                    HistoryActivity.this.finish();
                }

                @Override
                public void onRationaleNeeded(FeaturePermissionRequest grantor, int requestCode, String[] permissionsForRationale) {

                }
            });

            // Permissions are added only when the helper is first created, so repeated calls do
            // not add duplicates.
            for (final String permission : permissions) {
                permissionHelper.addPermission(permission);
            }
        }

        // Request code 0 must match the case that onRequestPermissionsResult forwards to the
        // helper.
        permissionHelper.startRequest(0);
    }

    /**
     * Goes to FunctionList instead of doing the default back navigation, matching the toolbar back
     * button.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // 從該 class 切到另一個 class
        intent.setClass(this, FunctionList.class);
        // 開啟另一個 activity
        startActivity(intent);
        //關閉該 activity
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 0, the one startRequest uses, is routed to the helper. Other codes get
        // only the superclass handling.
        switch (requestCode) {
            case 0:
                permissionHelper.handleResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
