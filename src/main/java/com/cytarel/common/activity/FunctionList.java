/*
 * Builds the app's home screen: two pages of three-column menu grids inside a paged ScrollLayout,
 * plus a separate accident-helper button. onCreate only prepares a permission request, and
 * onResume starts it each time. When every requested permission is granted, the callback registers
 * for push messages if needed, may show a one-time rooted-device warning, runs setupOnLaunch
 * (first-launch mask, analytics, road-alert opt-in, background service, database download check,
 * daily notice alarm) and loads the message list to toggle the unread hint. Each onStart runs a
 * CampaignTask that fetches campaign data off the main thread and then calls showCampaignView,
 * which can also prompt for an app update. A main-thread Handler shows and hides the download
 * progress dialog for the worker thread, and the flags this flow reads and writes live in one
 * named preference file.
 */
package com.cytarel.common.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cytarel.BasicSetting.BasicSettingActivity;
import com.cytarel.Report_Step.Report_StepIntroActivity;
import com.cytarel.SafeGuide.activity.SafeGuideActivity;
import com.cytarel.badge.BadgeUpdater;
import com.cytarel.common.BaseActivity;
import com.cytarel.common.widget.GridPageAdapter;
import com.cytarel.compensation.apply.CompensationApplyActivity;
import com.cytarel.contacts.activity.urgentContactsActivity;
import com.cytarel.customer.activity.RoadSideTabActivity;
import com.cytarel.database.DatabaseManager;
import com.cytarel.gcmMessage.MessageHome;
import com.cytarel.history.activity.HistoryActivity;
import com.cytarel.login.LoginActivity;
import com.cytarel.main.R;
import com.cytarel.service.CytaRelService;
import com.cytarel.service.NotificationService;
import com.cytarel.store.activity.StoreLocActivity;
import com.cytarel.utils.AnimationFactory;
import com.cytarel.utils.JsonMapper;
import com.cytarel.utils.MenuItem;
import com.cytarel.utils.PhoneUtil;
import com.cytarel.utils.ServiceRedirectDialog;
import com.cytarel.utils.ServiceUrls;
import com.cytarel.utils.StorageUtils;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import app.permission.UIComponentPermissionRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import tw.renrelin.gcmmodule.gson.model.MessageInfo;
import tw.renrelin.gcmmodule.gson.model.MessageListResponse;
import tw.renrelin.gcmmodule.gson.model.ReturnCodeResponse;
import tw.renrelin.gcmmodule.gcm.GcmTool;
import tw.renrelin.gcmmodule.gcm.NotificationListener;
import tw.renrelin.gcmmodule.gcm.ResultCode;
import tw.renrelin.gcmmodule.gcm.ResultListener;
import tw.renrelin.gcmmodule.msg.MessageListCallback;
import tw.renrelin.gcmmodule.msg.MessageManager;
import tw.renrelin.gcmmodule.service.ForegroundService;

/**
 * Implements four callback interfaces: screen changes come from the ScrollLayout, message lists
 * from MessageManager, and registration results from GcmTool, because this activity is the
 * listener passed in requestPermissions.
 */
public class FunctionList extends BaseActivity implements ScrollLayout.OnScreenChangeListener, MessageListCallback, NotificationListener, ResultListener{

    private RelativeLayout backgroundLayout;
    private ScrollLayout mScrollLayout;
    /**
     * gridView1 is created in onCreate, and showCampaignView later replaces its layout params
     * depending on whether a campaign is shown.
     */
    private GridView gridView1;
    private GridView gridView2;
    private ImageView ivPages1;
    private ImageView ivPages2;
    private TextView tvPages1;
    private TextView tvPages2;
    /**
     * Holds CytaRelService.getInstance() from the permission callback; setupOnLaunch starts the
     * service only while this is still null.
     */
    private CytaRelService service;

    public static cz.msebera.android.httpclient.cookie.Cookie cookie;
    private Button btCarSafety;   //車禍小幫手
    private Context context;
    private boolean sqliteUpToDate = true;
    Map dataMap = new HashMap<>();

    // 1: 顯示資料更新進度, 2: 關閉資料更新進度
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread, because the Handler is built without a Looper argument
            // while the activity is constructed there. The download thread sends 1 just before
            // downloading and 2 from its finally block, and any other code is ignored. Runnables
            // that thread posts with handler.post run here as well.
            switch (msg.what) {
                case 1:
                    showUpdateProgress();
                    break;
                case 2:
                    dismissUpdateProgress();
                    break;
            }
        }

    };

    /**
     * Reassigned in onCreate to the named preference file "cathayins_b2c_Preference", and again
     * from checkDatabaseUpdate's worker thread to the same file.
     */
    private SharedPreferences preferences;

    /**
     * Kept so that a later call to setupOnLaunch does not stack a second opt-in dialog on top of
     * one that is still showing.
     */
    private AlertDialog dangerDialog;
    /**
     * Both flags hold "Y" or "N" once the user has answered the road-alert question; an empty
     * string means the question has not been answered yet.
     */
    private String dangerBroadcastFlag = "";
    private String dangerNotificationFlag = "";
    String note = "";

    //只讓第一次開啟app的使用者看一次遮罩
    private void setupOnLaunch() {
        // Called only from the permission callback, after all permissions are granted, either
        // directly or after the root warning is acknowledged. An empty maskShow means no earlier
        // launch stored it, so the mask appears and "Y" is committed at once; every later call
        // then takes the else branch.
        String firstOpen = preferences.getString("maskShow", "");
        String category, action, label;
        if ("".equals(firstOpen)) {
            //開啟遮罩
            MaskDialog maskDialog = new MaskDialog(FunctionList.this);
            maskDialog.show();
            preferences.edit().putString("maskShow", "Y").commit();
            category = "第一次開啟";
            action = "第一次開啟";
            label = "App_NewUser";
        } else {
            category = "開啓APP";
            action = "開啓APP";
            label = "App_Launch";
        }
        // Sends one analytics event per call, labelled either App_NewUser or App_Launch according
        // to the branch above.
        trackEvent(category, action, label);

        //推播數字歸零
        try {
            // Clears the launcher badge and the stored local count. Any exception is only printed,
            // so the opt-in, service and alarm steps below still run.
            BadgeUpdater.setBadgeCount(context, 0);
            preferences.edit().putString("LocalNotificationCount", "0").commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        dangerBroadcastFlag = preferences.getString("dangerBroadcast", "");
        dangerNotificationFlag = preferences.getString("dangerNotification", "");
        // Asks again whenever either flag is empty. Each answer writes both keys together, so
        // after any click they are both "Y" or both "N".
        if ("".equals(dangerBroadcastFlag) || "".equals(dangerNotificationFlag)) {

            //詢問用戶是否啟用道路通知
            if (dangerDialog == null || !dangerDialog.isShowing()) {

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                dialogBuilder.setTitle(R.string.dialog_danger_broadcast_title)
                        .setMessage(R.string.dialog_danger_broadcast_content)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // On yes, this handler stores "Y" for both keys and starts the
                                // database check. It also starts CytaRelService if no instance was
                                // found. If neither the GPS nor the network location provider is
                                // enabled, it shows a non-cancellable prompt whose positive button
                                // opens the location settings and whose negative button stores "N"
                                // again.
                                preferences.edit().putString("dangerBroadcast", "Y").commit();
                                preferences.edit().putString("dangerNotification", "Y").commit();
                                dangerBroadcastFlag = "Y";
                                dangerNotificationFlag = "Y";
                                dialog.dismiss();
                                checkDatabaseUpdate();
                                // service is filled from CytaRelService.getInstance() just before
                                // setupOnLaunch is called, so null here means no running instance
                                // was found.
                                if(service == null) {
                                    Intent it_service = new Intent();
                                    it_service.setClass(FunctionList.this, CytaRelService.class);

                                    startService(it_service);
                                }
                                //提示開啟定位服務
                                LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                                // The prompt appears only when both providers are off; one enabled
                                // provider is enough to skip it.
                                if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
                                    AlertDialog.Builder alertGpsBuilder = new AlertDialog.Builder(context);
                                    alertGpsBuilder.setTitle("是否開啟-台北市十大危險路口貼心提醒功能？")//
                                            .setMessage("結合北市交通局發佈的最新危險路口資料，行車御守將在您行經該路口時，以語音訊息通知您注意路況。")//
                                            .setCancelable(false)//
                                            .setPositiveButton("確定", new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                                }
                                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            preferences.edit().putString("dangerBroadcast", "N").commit();
                                            preferences.edit().putString("dangerNotification", "N").commit();
                                            Toast.makeText(context,"未開啟定位服務，無法使用十大危險路口通知!!",Toast.LENGTH_SHORT).show();
                                        }
                                    }).create().show();
                                }
                            }
                        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On no, only "N" is stored and the database check runs; the background
                        // service is not started on this path.
                        preferences.edit().putString("dangerBroadcast", "N").commit();
                        preferences.edit().putString("dangerNotification", "N").commit();
                        dialog.dismiss();
                        checkDatabaseUpdate();
                    }
                });

                dangerDialog = dialogBuilder.create();
                dangerDialog.show();
            }
        } else {
            // Both flags were already stored, whatever their values, so no question is asked: the
            // service is started if no instance exists and the database check runs.
            if(service == null) {
                Intent it_service = new Intent();
                it_service.setClass(this, CytaRelService.class);
                startService(it_service);
            }
            checkDatabaseUpdate();
        }

        // Uses the flags as read above. Answers from the opt-in dialog arrive later on a click, so
        // on a launch that shows the dialog this block does nothing, which is why the yes handler
        // runs its own location check.
        if("Y".equals(dangerBroadcastFlag) || "Y".equals(dangerNotificationFlag)){
            //提示開啟定位服務
            LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            // A stored "Y" with both location providers off brings up a reminder. Choosing "否"
            // downgrades both flags to "N", so the reminder stops on later launches.
            if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
                AlertDialog.Builder alertGpsBuilder = new AlertDialog.Builder(context);
                alertGpsBuilder.setTitle("貼心提醒")//
                        .setMessage("十大危險路口通知需要開啟定位服務，您尚未開啟定位服務，要前往設定頁面啟動定位服務嗎？")//
                        .setCancelable(false)//
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        }).setNegativeButton("否", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        preferences.edit().putString("dangerBroadcast", "N").commit();
                        preferences.edit().putString("dangerNotification", "N").commit();
                        Toast.makeText(context,"未開啟定位服務，無法使用十大危險路口通知!!",Toast.LENGTH_SHORT).show();
                    }
                }).create().show();
            }
        }

        //每天自動檢查新公告
        Intent noticeIntent = new Intent();
        noticeIntent.setClass(context, NotificationService.class);
        // Uses request code 1 and FLAG_UPDATE_CURRENT, so every launch builds a matching
        // PendingIntent. Cancelling it removes the alarm set on an earlier launch before a new one
        // is scheduled.
        PendingIntent pendIntent = PendingIntent.getService(context, 1, noticeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pendIntent);
        // The first trigger is the current time, so NotificationService starts right away and then
        // about once a day. RTC_WAKEUP lets it fire while the device sleeps.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                AlarmManager.INTERVAL_DAY, pendIntent);
    }

    //自動下載最新sqlite資料庫
    private void checkDatabaseUpdate(){

        // The network work runs on a new thread, in three steps: read version.txt, read the
        // Last-Modified time of MOBILE_DB.sqlite, and download the file only if it is newer. UI
        // work goes back to the main thread through handler.
        new Thread(){
            public void run() {

                preferences = getSharedPreferences("cathayins_b2c_Preference", Context.MODE_PRIVATE);
                // The stored value and getLastModified are both milliseconds since the epoch, as
                // is Date.getTime below, so the three compare directly.
                Long lastSqliteModifyDate = preferences.getLong("sqliteLastModifyDate", Long.valueOf("1430322515519"));  //這裡給一個預設值,讓沒有開過app的使用者,第一次會強制更新db
                boolean isA = false;

                //1.先檢查下載的version.txt內容是否包含a
                URL url;
                HttpURLConnection conn = null;
                FileOutputStream fos = null;

                try {
                    // Step one sets isA when the first line of version.txt contains the letter
                    // "a". Any failure leaves isA false.
                    url = new URL(ServiceUrls.getSqliteDownloadUrl()+"version.txt");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    // An empty file makes readLine return null, so contains throws a
                    // NullPointerException that the generic catch absorbs, leaving isA false.
                    String dbVersion = in.readLine();
                    isA = dbVersion.contains("a");
                    in.close();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e){
                    e.toString();
                } finally{
                    if(conn != null){
                        conn.disconnect();
                    }
                }

                //2.再檢查伺服器上sqlite檔案的修改時間
                Long modifyDate = null;
                try {
                    url = new URL(ServiceUrls.getSqliteDownloadUrl()+"MOBILE_DB.sqlite");
                    conn = (HttpURLConnection) url.openConnection();
                    // getLastModified returns 0 when the server sends no Last-Modified header.
                    // modifyDate stays null only when the URL or connection setup throws.
                    modifyDate = conn.getLastModified();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally{
                    if(conn != null){
                        conn.disconnect();
                    }
                }

                //若伺服器上的modifyDate比較新，需要更新
                if ((modifyDate != null || isA) && modifyDate > lastSqliteModifyDate) {
                    sqliteUpToDate = false;
                    if (!sqliteUpToDate) {
                        // Message 1 asks the main thread to show the progress dialog before the
                        // download starts.
                        handler.sendEmptyMessage(1);
                        // Looper.myLooper() in the finally block returns null on a thread without
                        // a Looper, so prepare must run first.
                        Looper.prepare();
                        InputStream in = null;
                        try {
                            url = new URL(ServiceUrls.getSqliteDownloadUrl()+"MOBILE_DB.sqlite");
                            conn = (HttpURLConnection) url.openConnection();
                            in = conn.getInputStream();

                            //取得local sqlite資料庫,若沒有則會自動建立
                            File file = new File(context.getFilesDir(), "MOBILE_DB.sqlite");
                            if (!file.exists())
                                file.createNewFile();
                            fos = new FileOutputStream(file);
                            byte[] buffer = new byte[1024];

                            int len = 0;
                            // Copies in 1 KB chunks until read returns -1 at the end of the
                            // stream.
                            while ((len = in.read(buffer)) != -1) {
                                fos.write(buffer, 0, len);
                            }
                            // The file is flushed before DatabaseManager.replaceDatabase rebuilds
                            // the database instance, so the new file is complete when it is
                            // opened.
                            fos.flush();

                            //recreat new database instance according to new sqlite file
                            DatabaseManager.replaceDatabase(context);

                            //flip lastModifyDate in shared preferences
                            SharedPreferences.Editor editor = preferences.edit();
                            // Stores the device's current time, not the server's modifyDate, as
                            // the new baseline for the comparison above.
                            Long now = new Date().getTime();
                            editor.putLong("sqliteLastModifyDate", now);
                            editor.commit();
                            // Toasts must run on the main thread, so they are posted through
                            // handler.
                            handler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(context,"服務據點更新成功!!",Toast.LENGTH_SHORT).show();
                                }
                            });
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            // Only I/O failures show the failure toast; a malformed URL is just
                            // printed.
                            e.printStackTrace();
                            handler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(context,"更新失敗!!",Toast.LENGTH_SHORT).show();
                                }
                            });
                        } finally{
                            // The connection and both streams are closed, and message 2 is sent,
                            // whether the download succeeded or failed, so the progress dialog is
                            // always asked to close.
                            if(conn != null){
                                conn.disconnect();
                            }
                            if(fos != null){
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if(in != null){
                                try {
                                    in.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            handler.sendEmptyMessage(2);
                            // The toasts are shown on the main thread, so this loop has nothing to
                            // run: it ends at once, and the thread ends too.
                            Looper.myLooper().quit();
                            Looper.loop();
                        }
                        return;
                    }
                }
            };
        }.start();
    }

    private ProgressDialog progressDialog;
    /**
     * Reached only through handler message 1, which builds a new dialog each time and keeps it in
     * progressDialog for the dismiss call.
     */
    private void showUpdateProgress(){
        progressDialog = new ProgressDialog(FunctionList.this);
        progressDialog.setTitle("資料更新");
        progressDialog.setMessage("有新版的服務據點,商店資料及十大危險路口資訊" +
                "必須更新，更新過程中請耐心等待");
        progressDialog.show();
    }

    private void dismissUpdateProgress(){
        // Guards against message 2 arriving when no dialog was created or it is already closed.
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    //permission request
    private UIComponentPermissionRequest mHelper;

    /**
     * Builds the list of four permissions and the callback, then hands them to the helper. The
     * request is not started here: onResume calls startRequest(0), and the system result comes
     * back through onRequestPermissionsResult with code 0.
     */
    private void requestPermissions() {
        List<String> permissions = new ArrayList<>();
        permissions.add(android.Manifest.permission.READ_PHONE_STATE);
        permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);

        UIComponentPermissionRequest.UIComponentCallback callback = new UIComponentPermissionRequest.UIComponentCallback() {
            @Override
            public void onResult(UIComponentPermissionRequest request, ArrayList<String> grantedPermissions, ArrayList<String> deniedPermissions) {
                android.support.v4.util.ArraySet<String> grantSet = new android.support.v4.util.ArraySet<>(permissions);
                // Sets are compared so that order does not matter. Example: if only
                // ACCESS_FINE_LOCATION is denied, the granted set has three entries, the sets
                // differ, and the activity exits.
                if (grantSet.equals(new android.support.v4.util.ArraySet<>(grantedPermissions))) {
                    try {
                        // If the external folder exists, an empty .nomedia file is placed in it so
                        // media scanners skip its contents; if the file already exists,
                        // createNewFile does nothing.
                        if (new File(Environment.getExternalStorageDirectory(), "/cathayins_b2c").exists()) {
                            new File(Environment.getExternalStorageDirectory() + "/cathayins_b2c", ".nomedia").createNewFile();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Defaults to "N" when nothing is stored. onResult(ResultCode, String,
                    // ReturnCodeResponse) writes "Y" after a successful upload.
                    final String register_token = preferences.getString("register_token", "N");
                    // Stores the notification icon with GcmTool before any registration attempt.
                    GcmTool.getInstance().saveNotificationIcon(FunctionList.this, BitmapFactory.decodeResource(getResources(), R.drawable.icon_noti));
                    // The registration result is delivered to this activity's onResult(ResultCode,
                    // String, ReturnCodeResponse), because FunctionList.this is passed as the
                    // listener.
                    if (register_token == "N")
                        GcmTool.getInstance().register(FunctionList.this, ServiceUrls.getAppNumber(), ServiceUrls.getAccessKey(), ServiceUrls.getSecretKey(),
                                FunctionList.class, ForegroundService.class, FunctionList.this);

                    // Looked up before setupOnLaunch, which starts CytaRelService only when this
                    // returns null.
                    service = CytaRelService.getInstance();
                    // On a rooted device, a non-cancellable warning appears until its only button
                    // is pressed once. That press stores cathayins_DA_root with apply and then
                    // runs setupOnLaunch, so launch setup waits for the acknowledgement.
                    if (StorageUtils.isRooted() && !preferences.getBoolean("cathayins_DA_root", false)) {
                        AlertDialog.Builder builder_root = new AlertDialog.Builder(FunctionList.this);
                        builder_root.setTitle(getResources().getString(R.string.root_title_dialog));
                        builder_root.setMessage(getResources().getString(R.string.root_content_dialog));
                        builder_root.setCancelable(false);
                        builder_root.setPositiveButton(getResources().getString(R.string.root_button_dialog), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                preferences.edit().putBoolean("cathayins_DA_root", true).apply();
                                setupOnLaunch();
                            }
                        });
                        builder_root.show();
                    } else {
                        setupOnLaunch();
                    }

                    // Runs right away, without waiting for the dialogs above. The list arrives in
                    // onResult(ResultCode, MessageListResponse), which sets the unread hint.
                    MessageManager.getInstance().loadMessages(context, FunctionList.this);
                } else {
                    exitOnPermissionDenied();
                }
            }

            @Override
            public void onCanceled(UIComponentPermissionRequest request) {
                // A cancelled request is treated like a denial: a toast is shown and the activity
                // finishes.
                exitOnPermissionDenied();
            }

            @Override
            public void onRationaleNeeded(UIComponentPermissionRequest request, String[] permissions) {
                // do-nothing!
            }
        };

        // Built once per onCreate. onResume and onRequestPermissionsResult both use mHelper, which
        // is safe because onCreate always runs before the first onResume.
        mHelper = new UIComponentPermissionRequest(this, false, callback);
        for (String permission : permissions) {
            mHelper.addPermission(permission);
        }
    }

    /**
     * Shows a long toast and finishes, so the app cannot be used without all four permissions.
     */
    private void exitOnPermissionDenied() {
        Toast.makeText(this, "因您拒絕授予必需取得之權限，故無法使用行車御守APP。", Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public String getAnalyticsName() {
        return null;
    }
    //更新提醒
    public void checkVersionUpdate(String version, String dialogTitle, String dialogMessage) {
        // Called from showCampaignView with the server's VersionCode and the campaign title and
        // content as dialog text. Both numbers start at 0 so that a failed lookup shows nothing.
        double newVersion = 0;
        double currentVersion = 0;
        String currentVersionName = null;
        String currentPadded = "";
        String newPadded = "";
        try {
            // Reads this.context, which onCreate sets, so this method must not run before
            // onCreate.
            String pkName = this.context.getPackageName();
            PackageManager pm = this.context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(
                    pkName, 0);
            currentVersionName = packageInfo.versionName;
            // 版本號只在第二段前保留小數點, 每段補成三位數, 轉成浮點數後比較
            String[] currentParts = currentVersionName.split("\\.");
            for (int i = 0; i < currentParts.length; i++) {
                if (i == 1) {
                    currentPadded = currentPadded + "." + String.format("%03d", Integer.parseInt(currentParts[i]));
                } else
                    currentPadded = currentPadded + String.format("%03d", Integer.parseInt(currentParts[i]));
            }
            // Worked example: versionName "2.3.9" splits into 2, 3 and 9 and becomes "002" +
            // ".003" + "009" = "002.003009", then 2.003009. A server version "2.3.10" gives
            // 2.003010, which is greater, so the update dialog is shown.
            currentVersion = Double.parseDouble(currentPadded);
            // The server version is padded the same way. Example: "2.3" gives 2.003 and "2.3.1"
            // gives 2.003001, so one extra trailing segment counts as newer.
            String[] newParts = version.split("\\.");
            for (int i = 0; i < newParts.length; i++) {
                if (i == 1) {
                    newPadded = newPadded + "." + String.format("%03d", Integer.parseInt(newParts[i]));
                } else
                    newPadded = newPadded + String.format("%03d", Integer.parseInt(newParts[i]));
            }
            newVersion = Double.parseDouble(newPadded);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // If the package lookup fails, newVersion and currentVersion both stay 0 and no dialog
        // appears. The dialog cannot be cancelled, and its only button opens the store search and
        // finishes this activity.
        if (newVersion > currentVersion) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(dialogTitle).setMessage(dialogMessage).setCancelable(false)
                    .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens a store search for the app's package name; finish follows, so
                            // the user leaves the home screen.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri
                                    .parse("market://search?q=com.cytarel.main"));
                            startActivity(intent);
                            finish();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    public void onNotification(String pid, String imgUrl, String title, String body, String url) {
    }

    @Override
    public void onResult(ResultCode resultCode, String regToken, ReturnCodeResponse responses) {
        if (resultCode == ResultCode.UPLOAD_SUCCESS) {
            preferences.edit().putString("register_token", "Y").commit();
            GcmTool.getInstance().uploadRegistration(FunctionList.this, regToken, new ResultListener() {
                @Override
                public void onResult(ResultCode code, String token, ReturnCodeResponse returnCodeResponse) {

                }
            });
        }
    }

    //有未讀推播就顯示提示, 沒有就隱藏
    @Override
    public void onResult(ResultCode code, MessageListResponse data) {
        boolean hasUnread = false;

        // 檢查是否有未讀訊息
        if (data != null && data.results != null) {
            for (final MessageInfo info : data.results) {
                // A message counts as unread when readDateTime is null or blank after trimming,
                // and the scan stops at the first one. Example: three messages with read times and
                // one whose readDateTime is " " make the hint visible.
                if (info.readDateTime == null || "".equals(info.readDateTime.trim())) {
                    hasUnread = true;
                    break;
                }
            }
        }

        // Null data, a null list or no unread entries hide the hint.
        setMessageHintVisibility(hasUnread ? View.VISIBLE : View.INVISIBLE);
    }


    //[START for index file]
    private String webBasePath =  "/bc/wps/B2CWeb/";  //中台路徑
    /**
     * The first four are filled by fetchCampaignInfo on the AsyncTask's background thread and read
     * by showCampaignView on the main thread after onPostExecute. campaignUrl is set only in
     * showCampaignView.
     */
    private String versionCode, content, title, campaign,campaignUrl;

    /**
     * Posts a form with three fields, URL-encoded as Big5, reads the whole reply, decodes it as
     * Big5, trims it and parses it as a JSON map. On any failure the fields keep their earlier
     * values, which are null on the first run.
     */
    public void fetchCampaignInfo(){
        String result = null;
        try{
            URL url = null;
            // prepare for post data
            String data = URLEncoder.encode("jclass", "big5") + "=" +
                    URLEncoder.encode("class_mobileData", "big5") + "&" +
                    URLEncoder.encode("jaction", "big5") + "=" +
                    URLEncoder.encode("mobileData", "big5") + "&" +
                    URLEncoder.encode("OS", "big5") + "=" +
                    URLEncoder.encode("android", "big5");
            // LoginActivity.installProvider runs before the HTTPS connection opens, and only once
            // context has been set.
            if(context != null){
                LoginActivity.installProvider(context);
            }
            url = new URL("https://www.insurer.example/Proxy/campaignProxy.jsp");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setAllowUserInteraction(true);
            // The body is plain ASCII after URL encoding, so the writer's default charset does not
            // change the bytes sent.
            OutputStreamWriter outWriter = new OutputStreamWriter(
                    conn.getOutputStream());
            outWriter.write(data);
            outWriter.flush();
            outWriter.close();

            InputStream is = conn.getInputStream();
            byte[] buffer = new byte[1024];

            // The buffer grows past its initial 1024 bytes as chunks are appended, so replies of
            // any length are kept.
            cz.msebera.android.httpclient.util.ByteArrayBuffer baos = new cz.msebera.android.httpclient.util.ByteArrayBuffer(
                    1024);
            int len = 0;
            while((len = is.read(buffer)) != -1){
                baos.append(buffer, 0, len);
            }

            // Decoding happens only after every byte is collected, so a multi-byte Big5 character
            // split across two reads is not broken.
            result = new String(baos.toByteArray(), "BIG5")
                    .trim();

            is.close();

        }catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // result stays null when the request throws, and then nothing is parsed.
        if(result!=null){
            Map resultMap;
            try {
                resultMap = JsonMapper.parseJsonToMap(result);
                // A missing key yields null. showCampaignView skips the update check for a null or
                // empty VersionCode and hides the web view unless campaign is exactly "1".
                versionCode = (String) resultMap.get("VersionCode");
                content = (String) resultMap.get("content");
                title = (String) resultMap.get("title");
                campaign = (String) resultMap.get("campaign");
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //滾動換頁時更新頁面指示
    @Override
    public void onScreenChanged(int newScreen) {
        // Screen 0 marks the first dot and shows only tvPages2; screen 1 does the reverse. Any
        // other index leaves the indicators unchanged.
        switch (newScreen) {
            case 0:
                ivPages1.setBackgroundResource(R.drawable.circle_shape_selected);
                ivPages2.setBackgroundResource(R.drawable.circle_shape);
                tvPages1.setVisibility(View.GONE);
                tvPages2.setVisibility(View.VISIBLE);
                break;
            case 1:
                ivPages1.setBackgroundResource(R.drawable.circle_shape);
                ivPages2.setBackgroundResource(R.drawable.circle_shape_selected);
                tvPages1.setVisibility(View.VISIBLE);
                tvPages2.setVisibility(View.GONE);
        }
    }

    //[END for index file]

    //Analytics
    public void trackEvent(String category,String action, String label){
        // Sends one event built from the three strings with no value, and silently does nothing if
        // no tracker is returned.
        Tracker tracker = EasyTracker.getInstance(context);

        if (tracker != null) {
            tracker.send(
                    MapBuilder.createEvent(category, action, label, null)
                            .build());
        }
    }

    //[START for campaign webview]
    public WebView showCampaignView(){//判斷是否有廣告,並顯示,沒有廣告則webview隱藏
        // Runs on the main thread from CampaignTask.onPostExecute, so the update prompt and view
        // changes are allowed here. The update check comes first and needs a non-empty
        // VersionCode.
        if(versionCode != null && !versionCode.isEmpty())
            checkVersionUpdate(versionCode, title, content);

        WebView advView;
        backgroundLayout = (RelativeLayout)findViewById(R.id.back);
        advView = (WebView) findViewById(R.id.advView);
        // JavaScript is enabled, and a plain WebViewClient keeps page navigation inside this view.
        advView.getSettings().setJavaScriptEnabled(true);
        advView.getSettings().setBuiltInZoomControls(false);
        advView.setWebViewClient(new WebViewClient(){
        });
        advView.setVisibility(View.GONE); //先把webview隱藏起來

        // The animation is built for both branches, but only the campaign branch starts it, on
        // backgroundLayout.
        TranslateAnimation slide = AnimationFactory.createTranslateAnimation(3000L, 0, 0, 100, 0);

        if("1".equals(campaign)){
            //顯示webview廣告

            ViewGroup.LayoutParams layoutParams1 = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            //判断当前的分辨率
            DisplayMetrics metric = getResources().getDisplayMetrics();
            int width = metric.widthPixels;  // 屏幕宽度（像素）
            // Only screens at most 280 pixels wide get a fixed grid height: the screen height
            // minus 123 with a campaign, or minus 85 without one. Example: a 280 by 320 screen
            // gets 197 here and 235 in the other branch.
            if(width<=280){
                layoutParams1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,metric.heightPixels-123);
            }
            gridView1.setLayoutParams(layoutParams1);

            campaignUrl = "https://www.insurer.example/bbs/appupload/campaign.jsp?DEVICE=ANDROID";

            advView.loadUrl(campaignUrl);

            backgroundLayout.startAnimation(slide);
            // The view is made visible after loading starts and the slide begins; the method
            // returns it in both branches.
            advView.setVisibility(View.VISIBLE);
            return advView;
        }else{

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            //判断当前的分辨率
            DisplayMetrics metric = getResources().getDisplayMetrics();
            int width = metric.widthPixels;  // 屏幕宽度（像素）
            if(width<=280){
                layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, metric.heightPixels - 85);
            }
            gridView1.setLayoutParams(layoutParams);

            advView.setVisibility(View.GONE);
            return advView;
        }
    }

    //[END for campaign webview]


    //鍵盤back防呆設定
    @Override
    public void onBackPressed() {
        // Back opens a confirmation instead of leaving. Confirming runs the normal back handling
        // and then System.exit(0), which ends the whole process; cancelling just closes the
        // dialog.
        AlertDialog.Builder alertBackBuilder = new AlertDialog.Builder(context);
        alertBackBuilder.setTitle("離開 範例保險 APP")//
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FunctionList.super.onBackPressed();
                        System.exit(0);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.background);

        //permission request
        requestPermissions();

        setTitle("範例保險 祝行車平安");

        // The right title-bar button opens MessageHome without finishing this screen.
        setRightButton("", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent it = new Intent();
                it.setClass(FunctionList.this, MessageHome.class);
                startActivity(it);
            }
        });

        // context and preferences must be set before onResume, because the permission callback
        // reads both. requestPermissions above only builds the request.
        context = this;
        preferences = getPreferences(MODE_PRIVATE);
        // Replaces the activity-private preferences with the named file. The same name is used in
        // checkDatabaseUpdate, so both places see the same keys.
        preferences = getSharedPreferences("cathayins_b2c_Preference", Context.MODE_PRIVATE);

        ivPages1 = (ImageView)findViewById(R.id.ivPage1);
        ivPages2 = (ImageView)findViewById(R.id.ivPage2);
        tvPages1 = (TextView)findViewById(R.id.tv_page_left);
        tvPages2 = (TextView)findViewById(R.id.tv_page_right);
        tvPages1.setText("滑動看更多  \n-------------------->");
        tvPages2.setText("滑動看更多  \n<--------------------");
        mScrollLayout = (ScrollLayout)findViewById(R.id.ScrollLayoutTest);

        // The screen width is passed to both GridPageAdapters.
        int width = getWindowManager().getDefaultDisplay().getWidth(); //螢幕寬
        final GridPageAdapter gridPageAdapter1, gridPageAdapter2;
        setHomePage(true);

        // Each list gets six tiles, which fill two rows in a three-column grid. Tiles that open
        // another activity mostly log an event, tint the tile yellow and finish this activity.
        List<MenuItem> gridPageItems1 = new ArrayList<MenuItem>();
        List<MenuItem> gridPageItems2= new ArrayList<MenuItem>();

        MenuItem item_road = new MenuItem();
        item_road.setTitle("道路救援");
        item_road.setType(4);
        item_road.setIconRes(R.drawable.top02btn_a);
        item_road.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                trackEvent("道路救援", "點擊道路救援", "RoadsideAsst");
                v.setBackgroundResource(R.color.yellow);
                gotoActivity(RoadSideTabActivity.class);
                finish();
            }
        });
        gridPageItems1.add(item_road);

        MenuItem item_car= new MenuItem();
        item_car.setTitle("事故查詢");
        item_car.setType(1);
        item_car.setIconRes(R.drawable.top03btn_a);
        item_car.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                trackEvent("事故查詢", "點擊事故查詢", "AccidentListQuery");
                v.setBackgroundResource(R.color.yellow);
                gotoActivity(HistoryActivity.class);
                finish();
            }
        });
        gridPageItems1.add(item_car);

        MenuItem item_service = new MenuItem();
        item_service.setTitle("服務據點");
        item_service.setType(6);
        item_service.setIconRes(R.drawable.top06btn_a);
        item_service.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                trackEvent("服務及維修", "點擊服務及維修", "ServiceSite");
                v.setBackgroundResource(R.color.yellow);
                Intent it = new Intent();
                // StoreLocActivity receives DEF_SELECTED as "2".
                it.putExtra("DEF_SELECTED", "2");
                it.setClass(FunctionList.this, StoreLocActivity.class);
                startActivity(it);
                finish();
            }
        });
        gridPageItems1.add(item_service);

        MenuItem item_policy = new MenuItem();
        item_policy.setTitle("保單查詢");
        item_policy.setType(1);
        item_policy.setIconRes(R.drawable.l1_2_btn_01_normal);
        item_policy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                trackEvent("保單查詢", "點擊保單查詢", "PolicyQuery");
                // Policy and claims queries show a redirect dialog with their own service code and
                // keep the home screen open.
                ServiceRedirectDialog.showServiceRedirectDialog(FunctionList.this, ServiceRedirectDialog.ServiceCode.POLICY_QUERY);
            }
        });
        gridPageItems1.add(item_policy);

        MenuItem item_insurance = new MenuItem(); //理賠申請
        item_insurance.setTitle("理賠申請");
        item_insurance.setType(3);
        item_insurance.setIconRes(R.drawable.l1_2_btn_03_normal);
        item_insurance.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                trackEvent("理賠申請", "點擊理賠申請", "ClaimsInform");
                gotoActivity(CompensationApplyActivity.class);
                finish();
            }
        });
        gridPageItems1.add(item_insurance);

        // 線上繳費
        MenuItem item_payment = new MenuItem();
        item_payment.setTitle("線上繳費");
        item_payment.setType(3);
        item_payment.setIconRes(R.drawable.pay);
        item_payment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the payment URL from a string resource without an analytics event and
                // without finishing this activity.
                Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.payment_url)));
                startActivity(intent);
            }
        });
        gridPageItems1.add(item_payment);

        MenuItem item_pref2 = new MenuItem();
        item_pref2.setTitle("資料設定");
        item_pref2.setType(4);
        item_pref2.setIconRes(R.drawable.l1_2_btn_04_normal);
        item_pref2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                trackEvent("資料設定", "點擊資料設定", "Settings");
                gotoActivity(BasicSettingActivity.class);
                finish();
            }
        });
        gridPageItems2.add(item_pref2);

        MenuItem item_contact = new MenuItem();
        item_contact.setTitle("緊急通訊錄");
        item_contact.setType(5);
        item_contact.setIconRes(R.drawable.top04btn_a);
        item_contact.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                trackEvent("緊急通訊錄", "點擊緊急通訊錄", "UrgentContacts");
                v.setBackgroundResource(R.color.yellow);
                gotoActivity(urgentContactsActivity.class);
                finish();
            }
        });
        gridPageItems2.add(item_contact);

        MenuItem item_claims_query = new MenuItem(); //理賠查詢
        item_claims_query.setTitle("理賠查詢");
        item_claims_query.setType(2);

        item_claims_query.setIconRes(R.drawable.l1_2_btn_02_normal);
        item_claims_query.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                trackEvent("理賠查詢", "點擊理賠查詢", "ClaimsQuery");
                ServiceRedirectDialog.showServiceRedirectDialog(FunctionList.this, ServiceRedirectDialog.ServiceCode.CLAIMS_QUERY);
            }
        });
        gridPageItems2.add(item_claims_query);

        MenuItem item_carsafety = new MenuItem();
        item_carsafety.setTitle("駕駛安全學");
        item_carsafety.setType(2);
        item_carsafety.setIconRes(R.drawable.top09btn_a);
        item_carsafety.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                trackEvent("零事故研究所", "點擊零事故研究所", "CarriskWeb");
                v.setBackgroundResource(R.color.yellow);
                gotoActivity(SafeGuideActivity.class);
                finish();
            }
        });
        gridPageItems2.add(item_carsafety);

        MenuItem item_Internet = new MenuItem();
        item_Internet.setTitle("網路投保");
        item_Internet.setType(4);
        item_Internet.setIconRes(R.drawable.top08btn_a);
        item_Internet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                trackEvent("BoBe You", "點擊BoBe You", "LinkBobeWeb");
                try {
                    // Any exception from the resource lookup or PhoneUtil.openUrl is only printed,
                    // so a failed link leaves the screen as it is.
                    PhoneUtil.openUrl(context, getResources().getString(R.string.bobe_url));

                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
        gridPageItems2.add(item_Internet);

        MenuItem item_discountHouse = new MenuItem();
        item_discountHouse.setTitle("範例優惠");
        item_discountHouse.setType(2);
        item_discountHouse.setIconRes(R.drawable.top07btn_a);
        item_discountHouse.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts only on ACTION_UP: it launches the other app when its launch intent exists,
                // and otherwise opens that app's store page.
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                }else if(event.getAction() == MotionEvent.ACTION_UP){
                    trackEvent("範例優惠", "點擊範例優惠", "LinkMMOApp");
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.cathay.mymobione");

                    if(launchIntent != null){
                        startActivity(launchIntent);//null pointer check
                    }else{
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=com.cathay.mymobione"));
                        startActivity(intent);
                    }

                }
                // Returns false, so the touch is not consumed and later handlers for the view
                // still receive it.
                return false;
            }
        });
        gridPageItems2.add(item_discountHouse);


        // The grids are added in this order, matching the two screen indices that onScreenChanged
        // handles.
        gridView1 = new GridView(this);
        gridView1.setPadding(10, 5, 10, 0);
        gridView1.setNumColumns(3);
        gridPageAdapter1 = new GridPageAdapter(this, gridPageItems1, width, 0);
        gridView1.setAdapter(gridPageAdapter1);
        mScrollLayout.addView(gridView1);

        gridView2 = new GridView(this);
        gridView2.setPadding(10, 5, 10, 0);
        gridView2.setNumColumns(3);
        gridPageAdapter2 = new GridPageAdapter(this, gridPageItems2, width, 0);
        gridView2.setAdapter(gridPageAdapter2);
        mScrollLayout.addView(gridView2);

        // Passes this activity, which implements ScrollLayout.OnScreenChangeListener, so page
        // changes reach onScreenChanged.
        mScrollLayout.setupIndicators(FunctionList.this);

        // 由推播通知點開: 開啟推播帶來的網址
        if (getIntent().getBooleanExtra("fromNotification", false)) {
            // When the intent carries fromNotification set to true, the url extra is opened as
            // soon as the grid is built.
            PhoneUtil.openUrl(context, getIntent().getStringExtra("url"));
        }

        // 按鈕設定
        btCarSafety = (Button) findViewById(R.id.acr_report_helper);
        btCarSafety.setText(Html.fromHtml("<b>汽/機車事故處理<br>小幫手</b><br><font color=\"red\">請按我</font>"));

        btCarSafety.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Shows the pressed drawable on ACTION_DOWN. On ACTION_UP it restores the normal
                // drawable, logs the event, opens Report_StepIntroActivity and finishes this
                // screen.
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    v.setBackgroundResource(R.drawable.top01btn_b);
                }else if(event.getAction() == MotionEvent.ACTION_UP){
                    trackEvent("汽機車事故小幫手", "點擊汽機車事故小幫手", "AccidentAsst");
                    v.setBackgroundResource(R.drawable.top01btn_a);
                    Intent it = new Intent();
                    it.setClass(FunctionList.this, Report_StepIntroActivity.class);
                    startActivity(it);
                    finish();
                }
                return false;
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 0, the one onResume passes to startRequest, is forwarded to mHelper;
        // other codes are ignored.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 0:
                mHelper.handleResult(permissions, grantResults);
                break;
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Starts the request on every resume, so returning from settings or another screen checks
        // the permissions again and reruns the grant callback.
        mHelper.startRequest(0);
    }



    @Override
    protected void onStart() {
        super.onStart();
        // An AsyncTask can execute only once, so each onStart creates a new CampaignTask, and the
        // campaign data is refetched every time the screen becomes visible.
        new CampaignTask().execute();
    }

    //call in async task
    private class CampaignTask extends AsyncTask<String, Integer, Integer> {
        //执行异步任务 , 耗时操作都在这个方法里, 运行在 后台子线程
        @Override
        protected Integer doInBackground(String...params) {
            // Network work stays off the main thread here. The result is always null and no
            // progress is published.
            fetchCampaignInfo();
            return null;
        }

        //运行在主线程,准备异步任务时调用
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        //进度改变！运行时的progress在这里得到了体现,运行在主线程
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        //任务执行完毕调用,在主线程执行
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Runs on the main thread after the fetch finishes, so showCampaignView can touch
            // views and show dialogs.
            showCampaignView();
        }
    }
}
