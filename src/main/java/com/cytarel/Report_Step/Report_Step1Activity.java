/*
 * Collects an accident location report: it shows GPS or network coordinates and a geocoded
 * address, takes a phone number and a plate number, posts them to a remote servlet, and on a reply
 * opens Report_Step2Activity with the returned values. Location fixes arrive through the
 * LocationListener methods once the location request started in onResume is granted. They are
 * stored as strings in fields that the map button, the send checks, the upload thread and the file
 * writes all read. Four permission requests are started with codes 0 to 3, and
 * onRequestPermissionsResult routes each code back to its request object. After each upload
 * attempt the form values are written as JSON to the case file on external storage, and when the
 * server replied the proceeding file is marked as reported.
 */
package com.cytarel.Report_Step;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.util.ArraySet;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cytarel.BasicSetting.Basic_InfoQueryActivity;
import com.cytarel.BasicSetting.Car_InfoQueryActivity;
import com.cytarel.common.BaseDetailActivity;
import com.cytarel.location.WhereAmIActivity;
import com.cytarel.main.R;
import com.cytarel.utils.AppFileStore;
import com.cytarel.utils.PhoneUtil;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import app.permission.FeaturePermissionRequest;
import app.permission.UIComponentPermissionRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;
import cz.msebera.android.httpclient.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LocationListener itself, so the activity is the object registered with, and removed
 * from, the LocationManager.
 */
public class Report_Step1Activity extends BaseDetailActivity implements LocationListener {
    private static final String TAG = Report_Step1Activity.class.getName();
    private SharedPreferences preferences;
    /**
     * Read from shared preferences in onCreate and empty when nothing is saved. defaultId names
     * the basic-info file read by loadSavedPhoneNumber, and defaultCar prefills the plate fields.
     */
    String defaultId = "";
    String defaultCar = "";
    private Context context;
    private LocationManager locationManager;
    /**
     * Coordinates as text. They stay empty until the first fix or a place passed in the launch
     * extras, and the map button and the send checks treat the initial empty values as no location
     * yet.
     */
    private String latitude = "", longitude = "";
    /**
     * address starts null and is set from each fix's geocoded text or from MOD_ADDR. isWorkDate
     * keeps "N" unless the server reply sets IsWorkDate.
     */
    private String address, isWorkDate = "N";
    private String geocodedAddress = "";
    /**
     * Filled from the server reply by restoreFromJson on the upload thread. isCustomer staying
     * null is how that thread later tells that no usable reply arrived.
     */
    private String isCustomer, caseSn, reportTime;
    /**
     * Taken from the phone field when sending, or from the line number when auto-fill succeeds.
     */
    private String phoneNumber;

    /**
     * Each request is started with its own code: location 0, phone number 1, storage 2, send 3.
     * onRequestPermissionsResult hands results back by that code, so a code and its field must
     * stay paired.
     */
    private UIComponentPermissionRequest locationPermissionRequest;
    private FeaturePermissionRequest phoneNumberPermissionRequest;
    private FeaturePermissionRequest storagePermissionRequest;
    private FeaturePermissionRequest sendReportPermissionRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rep_step1);
        // Only builds the location request. It is started in onResume, which runs after onCreate,
        // so locationManager below is already set when the grant callback registers for updates.
        requestLocationPermission();

        setTitle("定位通報");

        preferences = getPreferences(Context.MODE_PRIVATE);
        // This assignment replaces the activity-private preferences fetched on the line above, so
        // both defaults come from the named file.
        preferences = getSharedPreferences("cathayins_b2c_Preference", Context.MODE_PRIVATE);
        defaultId = preferences.getString("defaultID", "");
        defaultCar = preferences.getString("defaultCar", "");

        // Sends one analytics event each time the screen is created.
        trackEvent("汽機車事故小幫手", "事故小幫手_定位通報_檢視頁面", "AccidentAsst_LocateNotify_View");

        Button choose_LocationBt = (Button) findViewById(R.id.choose_Locate);
        choose_LocationBt.setOnClickListener(locateSettingsListener);

        Button gotoMapBt = (Button) findViewById(R.id.gotoMap);
        gotoMapBt.setOnClickListener(gotoMapListener);

        Button sendBt = (Button) findViewById(R.id.ready_to_send);
        sendBt.setOnClickListener(sendReportListener);

        Button autoFillBt = (Button) findViewById(R.id.AutoFillphoneNum);
        autoFillBt.setOnClickListener(autoFillPhoneListener);

        ImageView phoneNumQueryBt = (ImageView) findViewById(R.id.arrow_ID);
        phoneNumQueryBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("SHOW_FLAG", "report_step1");
                // The phone number picked on the basic-info screen comes back through
                // onActivityResult.
                startActivityForResult(new Intent(context, Basic_InfoQueryActivity.class).putExtra("PARAMS", bundle), 85);
            }
        });

        ImageView carNumQueryBt = (ImageView) findViewById(R.id.arrow_ID2);
        carNumQueryBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("SHOW_FLAG", "report_step1");
                startActivityForResult(new Intent(context, Car_InfoQueryActivity.class).putExtra("PARAMS", bundle), 86);

            }

        });

        // Starts the storage request (code 2) at once. When it is granted the phone field is
        // filled from the saved basic-info file; when it is denied or cancelled the activity
        // finishes.
        loadSavedPhoneNumber();


        if (!defaultCar.equals("")) {
            // The plate is split on "-". For example, "ABC-1234" fills "ABC" and "1234", a value
            // with no dash leaves both fields empty, and any third part is ignored.
            String[] plateParts = defaultCar.split("-");
            if (plateParts.length >= 2) {
                EditText carTablet1EditText = (EditText) findViewById(R.id.CarTablet1);
                EditText carTablet2EditText = (EditText) findViewById(R.id.CarTablet2);
                carTablet1EditText.setText(plateParts[0]);
                carTablet2EditText.setText(plateParts[1]);
            }
        }
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Both alternatives require GPS to be off, so the dialog appears exactly when GPS is
        // disabled. For example, GPS off with network on shows it, while GPS on shows nothing
        // whatever the network state.
        if ((!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                ||
                (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                ) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            String message = "建議您開啟GPS定位服務，前往設定頁面開啟GPS定位嗎？";

            builder.setTitle("手機定位設定")
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            startActivity(new Intent(
                                    android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    Toast.makeText(Report_Step1Activity.this, "您沒有開啟定位服務，定位可能會不精準!!", Toast.LENGTH_SHORT).show();
                                }
                            }).show();
        }
        // The go-back handler opens Act_helperFourActivity and finishes, the same as
        // onBackPressed.
        setButtonAction(getString(R.string.go_back), new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setClass(Report_Step1Activity.this, Act_helperFourActivity.class);
                startActivity(intent);
                finish();
            }
        });
        setSecondButtonHidden(true);
        // Click handlers use context only after onCreate has returned, so setting it last is
        // enough.
        context = this;
    }

	//當GPS定位資訊發生改變時    	
    @Override
    public void onLocationChanged(Location location) {    	 
        // Runs on every fix from either provider, since both are registered with zero minimum time
        // and distance. The latest fix wins and overwrites the coordinates, the shown address and
        // address.
        TextView locationView = (TextView) findViewById(R.id.GPS_location);  
        locationView.setText(String.valueOf(location.getLatitude())
                + " , " + String.valueOf(location.getLongitude()));


        latitude = String.valueOf(location.getLatitude());
        longitude = String.valueOf(location.getLongitude());

        // 將座標轉換成地址
        if (location != null) {
            try {
                Geocoder geocoder = new Geocoder(this, Locale.TRADITIONAL_CHINESE); // 設定地區
                Double lng = location.getLongitude();
                Double lat = location.getLatitude();
                // At most one result is asked for. An empty or null list makes get(0) throw, which
                // is caught below, so geocodedAddress keeps its last value, empty at first.
                List<Address> listAddress = geocoder.getFromLocation(lat, lng, 1); // 只取一個地址

                Address tempAddress = listAddress.get(0);
                String subAddress = tempAddress.getAddressLine(0);   // 第一行地址
                geocodedAddress = subAddress;

            } catch (Exception e) {  // 當有例外時顯示例外訊息
                e.printStackTrace();
            }
        } // end if

        // Shown and stored even when geocoding failed, so a failed lookup leaves the previous
        // fix's address beside the new coordinates.
        TextView addressView = (TextView) findViewById(R.id.CHT_Addr);
        addressView.setText(geocodedAddress.toString());

        address = geocodedAddress.toString();

    }

    @Override
    public void onProviderDisabled(String provider) {

    } 

    @Override
    public void onProviderEnabled(String provider) {

    } 
	/*當GPS是否可用狀態發生改變時(型態1,在最長設備暫時無法使用時, 型態2,在設備服務可用時
     *  型態0,在提供者超出服務範圍時) */

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Only the two unavailable states produce a toast. AVAILABLE and any other status return
        // before reaching it.
        String statusString;
        switch(status){

            case LocationProvider.OUT_OF_SERVICE:
                statusString = "沒有服務";    		
                break;    	

            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                statusString = "TEMPORARILY_UNAVAILABLE";
                break;

            case LocationProvider.AVAILABLE:
                return;

            default:
                return;
        }
        Toast.makeText(this,statusString,Toast.LENGTH_SHORT).show();  
    } 


    /**
     * Opens the system location settings. An exception from startActivity, such as no activity
     * handling the action, is printed and ignored.
     */
    private View.OnClickListener locateSettingsListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {   				        
            try {
                Intent gpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(gpsIntent);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Asks for phone-state permission and, once it is granted, fills the phone field from the
     * device line number.
     */
    private View.OnClickListener autoFillPhoneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            fetchPhoneNumber();
        }
    };

    private View.OnClickListener gotoMapListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            trackEvent("汽機車事故小幫手", "事故小幫手_定位通報_自選位置", "AccidentAsst_LocateNotify_Relocate");
            // Compares against the initial empty values. After a fix or a passed-in place, the
            // coordinates go to WhereAmIActivity as myLat and myLon and this activity finishes;
            // otherwise a toast asks the user to wait.
            if (latitude != "" && longitude != "") {
                Bundle bundle = new Bundle();

                bundle.putString("myLat", latitude);
                bundle.putString("myLon", longitude);

                Intent intent = new Intent();
                intent.putExtras(bundle);

                intent.setClass(Report_Step1Activity.this, WhereAmIActivity.class);
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(Report_Step1Activity.this, "手機目前網路連線緩慢\n自動擷取位置中..請稍等..", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * carNumber and progressDialog belong to this listener and are shared with the worker thread
     * it starts.
     */
    private View.OnClickListener sendReportListener = new View.OnClickListener() {
        private String carNumber;
        private ProgressDialog progressDialog;

        @Override
        public void onClick(View v) {
            // Both storage permissions are asked for because the upload thread writes the case and
            // proceeding files on external storage.
            final ArrayList<String> requestPermissions = new ArrayList<>();
            requestPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            requestPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // A new request object is made on every click and kept in the field so that code 3
            // results reach it.
            sendReportPermissionRequest = new FeaturePermissionRequest(Report_Step1Activity.this, false,
                    new FeaturePermissionRequest.FeatureCallback() {

                        @Override
                        public void onResult(FeaturePermissionRequest request, int requestCode, ArrayList<String> grantedPermissions, ArrayList<String> rationalePermissions) {
                            ArraySet<String> required = new ArraySet<>(requestPermissions);
                            ArraySet<String> actual = new ArraySet<>(grantedPermissions);
                            // The set comparison ignores order. If any permission is missing from
                            // the granted list, the send stops with a toast.
                            if (required.equals(actual)) {
                                try {
                                    trackEvent("汽機車事故小幫手", "事故小幫手_定位通報_確認送出", "AccidentAsst_LocateNotify_Send");
                                    EditText phoneNum = (EditText) findViewById(R.id.Edit_phoneNum);

                                    phoneNumber = phoneNum.getText().toString();

                                    EditText carTablet1EditText = (EditText) findViewById(R.id.CarTablet1);
                                    EditText carTablet2EditText = (EditText) findViewById(R.id.CarTablet2);
                                    // For example, "abc" and "1234" give "ABC-1234". With both
                                    // fields empty the result is "-", and "AB" with an empty
                                    // second part gives "AB-", length 3, which counts as no plate.
                                    carNumber = carTablet1EditText.getText().toString().toUpperCase() + "-";
                                    carNumber += carTablet2EditText.getText().toString().toUpperCase();
                                    // The groups are checked in this order and only the first
                                    // failing group is reported. Within this first group up to
                                    // three toasts can show at once, one per missing item, and the
                                    // location toast depends only on latitude being shorter than
                                    // two characters.
                                    if (phoneNumber.trim().length() == 0
                                            || longitude == ""
                                            || latitude == ""
                                            || carNumber.length() < 4) {
                                        if (phoneNumber.trim().length() == 0) {
                                            Toast toast = Toast.makeText(Report_Step1Activity.this, "您手機號碼未輸入!!", Toast.LENGTH_SHORT);
                                            toast.show();
                                        }

                                        if (carNumber.length() < 4) {
                                            Toast toast = Toast.makeText(Report_Step1Activity.this, "您車牌號碼未輸入!!", Toast.LENGTH_SHORT);
                                            toast.show();
                                        }
                                        if (latitude.length() < 2) {
                                            Toast toast = Toast.makeText(Report_Step1Activity.this, "定位資訊尚未擷取完成,請稍候!!", Toast.LENGTH_SHORT);
                                            toast.show();
                                        }
                                    } else if (!phoneNumber.matches("[0-9]{" + phoneNumber.length() + "}")) {
                                        // Reached when the phone text is not all digits. The
                                        // pattern is built as [0-9]{n} with n the text's own
                                        // length, so "0912345678" passes against [0-9]{10}, while
                                        // "0912-345678" or a leading space fails.
                                        Toast toast = Toast.makeText(Report_Step1Activity.this, "電話號碼請輸入數字!", Toast.LENGTH_SHORT);
                                        toast.show();
                                    } else if (!carTablet1EditText.getText().toString().toUpperCase().matches("[a-zA-Z_0-9]{" + carTablet1EditText.getText().toString().length() + "}") ||
                                            !carTablet2EditText.getText().toString().toUpperCase().matches("[a-zA-Z_0-9]{" + carTablet2EditText.getText().toString().length() + "}")) {
                                        // Reached when either plate part has a character other
                                        // than a letter, digit or underscore, checked over its
                                        // whole length. So "AB_1" passes and "AB 1" does not.
                                        Toast toast = Toast.makeText(Report_Step1Activity.this, "車牌只能輸入數字與英文!", Toast.LENGTH_SHORT);
                                        toast.show();
                                    } else if (!PhoneUtil.isNetworkAvailable(Report_Step1Activity.this)) {
                                        // Reached only after all input checks pass, so without a
                                        // network nothing is sent or saved.
                                        Toast toast = Toast.makeText(Report_Step1Activity.this, "目前無網路連線，無法送出通報資料", Toast.LENGTH_SHORT);
                                        toast.show();
                                    } else {
                                        // Shown before the thread starts. The thread dismisses it
                                        // in its finally block once the upload and file writes are
                                        // done.
                                        progressDialog = ProgressDialog.show(Report_Step1Activity.this, "上傳資料中", "請等待", true);
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // Posts five form fields encoded as BIG5. address
                                                    // can still be null here if no fix and no passed-in
                                                    // place ever set it.
                                                    HttpPost httpPost = new HttpPost
                                                            ("https://w3.insurer.example/INSAAWeb/servlet/HttpDispatcher/AAM0_0100/checkCarNo");

                                                    //創建一個HttpEntity，用來存儲發送的參數
                                                    final List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
                                                    parameters.add(new BasicNameValuePair("longitude", longitude));
                                                    parameters.add(new BasicNameValuePair("latitude", latitude));
                                                    parameters.add(new BasicNameValuePair("mobileNumber", phoneNumber));
                                                    parameters.add(new BasicNameValuePair("carNumber", carNumber));
                                                    parameters.add(new BasicNameValuePair("address", address));


                                                    //創建一個entity對象
                                                    cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity entity = new cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity(parameters,
                                                            "BIG5");

                                                    //將沒有編碼的參數編碼後放入request

                                                    httpPost.setEntity(entity);
                                                    HttpResponse httpResponse = new DefaultHttpClient().execute(httpPost);
                                                    // Only a 200 answer is parsed. A JSONException from
                                                    // restoreFromJson lands in the catch below, which
                                                    // reports the failure and leaves isCustomer null.
                                                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                                                        String response = EntityUtils.toString(
                                                                        httpResponse.getEntity()
                                                        );
                                                        Log.v("Robin", "產險回傳值：" + response);
                                                        restoreFromJson(response);
                                                    } else {
                                                        // The finally block below runs after this branch as
                                                        // well, saving the form.
                                                        reportFailed("目前伺服器有問題 ，連線狀態非200：" + httpResponse.getStatusLine().getStatusCode());
                                                        // isCustomer is still null on this branch, so the
                                                        // finally block saves the form but does not open the
                                                        // next step.
                                                        Intent intentPopView = new Intent();
                                                        intentPopView.setClass(Report_Step1Activity.this, Act_helperFourActivity.class);
                                                        startActivity(intentPopView);
                                                        finish();
                                                    }
                                                } catch (Exception e) {
                                                    // Covers network errors and a reply that is not a
                                                    // JSON object. After the finally block the activity
                                                    // stays open, because isCustomer is null.
                                                    e.printStackTrace();
                                                    reportFailed("目前伺服器有問題 ，無法送出通報資料");
                                                } finally {

                                                    // Only these three exception types are caught here.
                                                    // After any of them the dialog is still dismissed
                                                    // below.
                                                    try {

                                                        String appFolder = "cathayins_b2c";
                                                        String caseFileName;


                                                        Map<String, Object> caseInfo;

                                                        caseInfo = AppFileStore.loadOrCreateProceeding();

                                                        caseFileName = caseInfo.get("FILE").toString();

                                                        // The case record gets the current form values, and
                                                        // MEMO and REPORT are dropped from it, whether or
                                                        // not the server answered.
                                                        caseInfo.put("ADDR", address);
                                                        caseInfo.put("LATITUDE", latitude);
                                                        caseInfo.put("LONGITUDE", longitude);
                                                        caseInfo.put("PHONE_NUM", phoneNumber);
                                                        caseInfo.put("LICENSE_PLATE", carNumber);
                                                        caseInfo.remove("MEMO");
                                                        caseInfo.remove("REPORT");

                                                        // The case file sits in a folder of its own name
                                                        // under appFolder. For example, FILE "abc" gives
                                                        // <external storage>/<appFolder>/abc/abc.
                                                        File file = new File(Environment.getExternalStorageDirectory() + "/" + appFolder + "/" + caseFileName, caseFileName);

                                                        AppFileStore.writeJsonFile(
                                                                caseInfo,
                                                                file
                                                        );
                                                        // The proceeding file gets the same ADDR, the
                                                        // geocoded address or the place picked on the map;
                                                        // REPORT is done only when the server answered.
                                                        if (isCustomer != null)
                                                            markReportDone();


                                                    } catch (NumberFormatException e) {
                                                        e.printStackTrace();
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    } catch (FileNotFoundException e) {
                                                        e.printStackTrace();
                                                    }
                                                    progressDialog.dismiss();
                                                    // Without a reply there is no result to show.
                                                    if (isCustomer == null)
                                                        return;
                                                    Bundle bundle = new Bundle();

                                                    Intent intent = new Intent();

                                                    // WORK_TIME falls back to the initial "N".
                                                    bundle.putString("IS_CUSTOMER", isCustomer);
                                                    bundle.putString("CASE_SN", caseSn);
                                                    bundle.putString("REPORT_TIME", reportTime);
                                                    bundle.putString("WORK_TIME", isWorkDate);

                                                    intent.putExtras(bundle);

                                                    intent.setClass(Report_Step1Activity.this, Report_Step2Activity.class);
                                                    // Step 2 receives the reply values, and this
                                                    // activity finishes so it is not left behind the
                                                    // next screen.
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            }
                                        }.start();

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else {
                                Toast.makeText(Report_Step1Activity.this, "因您拒絕授予必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onRationaleNeeded(FeaturePermissionRequest request, int requestCode, String[] rationaleRequired) {
                        }

                        @Override
                        public void onCanceled(FeaturePermissionRequest request, int requestCode) {
                            // A cancel gets the same toast as a denial, and the activity stays
                            // open.
                            Log.w(TAG, "Get External Storage Directory Request feature permissions request is canceled by user!");
                            Toast.makeText(Report_Step1Activity.this, "因您拒絕授予必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
                        }
                    });

            // Permissions are added after the callback is set, then the request starts with code
            // 3, whose result onRequestPermissionsResult routes back here.
            for(String requestPermission : requestPermissions) {
                sendReportPermissionRequest.addPermission(requestPermission);
            }

            sendReportPermissionRequest.startRequest(3);
        }
    };

    /**
     * Says on the main thread, from the send thread, that the report was not sent.
     */
    private void reportFailed(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Report_Step1Activity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The reply must be a JSON object, or JSONException reaches the caller. Keys are read in
     * order, and the first missing one stops the rest. For example, a missing REPORT_TIME leaves
     * reportTime and isWorkDate at their earlier values, so isWorkDate stays "N".
     */
    private void restoreFromJson(String response) throws JSONException {
        JSONObject reply = new JSONObject(response);

        try {
            isCustomer = reply.getString("IS_CUSTOMER");
            caseSn = reply.getString("CASE_SN");
            reportTime = reply.getString("REPORT_TIME");
            isWorkDate = reply.getString("IsWorkDate");

        } catch (Exception e) {
            Log.v("appError", "json拆解錯誤");
        }
    }

    /**
     * Reloads the proceeding map rather than reusing the case map, sets REPORT to done and ADDR,
     * and writes it to the file named proceeding under the app folder. It runs only after a reply
     * has set isCustomer.
     */
    private void markReportDone() throws FileNotFoundException, JSONException {
        // mark on the proceeding
        Map<String, Object> proceedingMap = AppFileStore.loadOrCreateProceeding();

        proceedingMap.put("REPORT", "done");
        proceedingMap.put("ADDR", address);

        // write back
        AppFileStore.writeJsonFile(
                proceedingMap,
                new File(
                        Environment.getExternalStorageDirectory() + "/cathayins_b2c",
                        "proceeding"
                )
        );
    }


    @Override
    public void onBackPressed() {
        // Back opens Act_helperFourActivity and finishes this screen, like the go-back button.
        Intent intent = new Intent();

        intent.setClass(Report_Step1Activity.this, Act_helperFourActivity.class);
        startActivity(intent);
        finish();

    }

    @Override
    protected void onResume() {
        // Extras mean a caller passed NOW_LAT and NOW_LON as Doubles and MOD_ADDR. These replace
        // the coordinates and address, and no location request is started, so no later fix
        // overwrites the chosen place.
        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();

            Double nowLat = (Double) bundle.get("NOW_LAT");
            Double nowLon = (Double) bundle.get("NOW_LON");
            String modifiedAddress = bundle.get("MOD_ADDR").toString();

            latitude = String.valueOf(nowLat);
            longitude = String.valueOf(nowLon);

            TextView locationView = (TextView) findViewById(R.id.GPS_location);
            locationView.setText(latitude + " , " + longitude);


            TextView addressView = (TextView) findViewById(R.id.CHT_Addr);

            addressView.setText(modifiedAddress);

            address = modifiedAddress;

        } else {
            // Without extras the location request restarts on every resume, because onPause
            // removed the updates.
            locationPermissionRequest.startRequest(0);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Pairs with the registration made in the location grant callback. Stopping here ends
        // fixes while the screen is not in front.
        if(locationManager!=null)
            locationManager.removeUpdates(this); //關閉定位資訊

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        FeaturePermissionRequest request;
        // Codes match the startRequest calls. Code 0 uses the handleResult form without a request
        // code, and unknown codes are ignored.
        switch (requestCode) {
            case 0:
                locationPermissionRequest.handleResult(permissions, grantResults);
                return;
            case 1:
                request = phoneNumberPermissionRequest;
                break;
            case 2:
                request = storagePermissionRequest;
                break;
            case 3:
                request = sendReportPermissionRequest;
                break;
            default:
                return;
        }
        // Each of codes 1 to 3 arrives only after its startRequest, and each request field is
        // created before that call, so request is set here.
        request.handleResult(requestCode, permissions, grantResults);
    }

    public void trackEvent(String category, String action, String label) {
        // Builds an event with no value. If no tracker is available, nothing is sent.
        Tracker tracker = EasyTracker.getInstance(this);
        if (tracker != null) {
            tracker.send(
                    MapBuilder.createEvent(category, action, label, null)
                            .build()
            );
        }
    }

    @Override
    public String getScreenName() {
        // Returns null, so no screen name is supplied.
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Branches on the result code. A query screen fills the phone field by returning result
        // code 85 and the plate fields by returning 86, and any other code leaves the form
        // unchanged.
        switch (resultCode) {
            case 85: {
                Bundle extra = intent.getExtras();
                String cusPhone = extra.getString("CusPhone");

                EditText phoneNum = (EditText) findViewById(R.id.Edit_phoneNum);
                phoneNum.setText(cusPhone);
                break;
            }
            case 86: {
                Bundle extra = intent.getExtras();
                EditText carTablet1EditText = (EditText) findViewById(R.id.CarTablet1);
                EditText carTablet2EditText = (EditText) findViewById(R.id.CarTablet2);

                carTablet1EditText.setText(extra.getString("CarTablet1"));
                carTablet2EditText.setText(extra.getString("CarTablet2"));
                break;
            }
        }
    }

    private void requestLocationPermission() {
        // Both fine and coarse location must be granted. The request is built here but started in
        // onResume with code 0.
        final ArrayList<String> requestPermissions = new ArrayList<>();
        requestPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        requestPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);

        UIComponentPermissionRequest.UIComponentCallback permissionCallback = new UIComponentPermissionRequest.UIComponentCallback() {
            @Override
            public void onResult(UIComponentPermissionRequest request, ArrayList<String> grantedPermissions, ArrayList<String> rationalePermissions) {
                ArraySet<String> required = new ArraySet<>(requestPermissions);
                ArraySet<String> actual = new ArraySet<>(grantedPermissions);
                // On a full grant, updates come from both the network and GPS providers into
                // onLocationChanged. Anything less closes the activity.
                if (required.equals(actual)) {
                    if (locationManager != null){
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, Report_Step1Activity.this);
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, Report_Step1Activity.this);
                    }
                } else {
                    // Anything less than both location permissions closes the screen.
                    finishWithPermissionDenied();
                }
            }

            @Override
            public void onRationaleNeeded(UIComponentPermissionRequest request, String[] rationaleRequired) {
            }

            @Override
            public void onCanceled(UIComponentPermissionRequest request) {
                finishWithPermissionDenied();
            }
        };

        locationPermissionRequest = new UIComponentPermissionRequest(this,false, permissionCallback);
        for(String requestPermission : requestPermissions) {
            locationPermissionRequest.addPermission(requestPermission);
        }
    }
    /**
     * Used for both denial and cancel of the location request. The activity closes in either case.
     */
    private void finishWithPermissionDenied() {
        Toast.makeText(Report_Step1Activity.this, "因您拒絕授予本功能必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
        finish();
    }

    private void fetchPhoneNumber() {
        // Built once on the first auto-fill click and reused for later clicks.
        if (phoneNumberPermissionRequest == null) {
            final ArrayList<String> requestPermissions = new ArrayList<>();
            requestPermissions.add(Manifest.permission.READ_PHONE_STATE);

            phoneNumberPermissionRequest = new FeaturePermissionRequest(this, false,
                    new FeaturePermissionRequest.FeatureCallback() {

                        @Override
                        public void onResult(FeaturePermissionRequest request, int requestCode, ArrayList<String> grantedPermissions, ArrayList<String> rationalePermissions) {

                            ArraySet<String> required = new ArraySet<>(requestPermissions);
                            ArraySet<String> actual = new ArraySet<>(grantedPermissions);
                            if (required.equals(actual)) {
                                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                EditText phoneNum = (EditText) findViewById(R.id.Edit_phoneNum);
                                try {
                                    // A null line number throws NullPointerException at toString
                                    // and lands in the first catch. An empty or blank number shows
                                    // a toast asking for manual entry and leaves the field as it
                                    // is.
                                    if (telephonyManager.getLine1Number().toString().trim().length() != 0) {
                                        Toast.makeText(Report_Step1Activity.this, "號碼是:" + telephonyManager.getLine1Number().toString(), Toast.LENGTH_SHORT).show();
                                        phoneNum.setText(telephonyManager.getLine1Number().toString());
                                        phoneNumber = telephonyManager.getLine1Number().toString();
                                    } else {
                                        Toast.makeText(Report_Step1Activity.this, "系統無法取您的電話號碼，\n請自行輸入!!", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (NullPointerException e) {
                                    Toast.makeText(Report_Step1Activity.this, "系統無法自動取得您的電話號碼\n請自行手動輸入!!", Toast.LENGTH_SHORT).show();
                                    // Only the stored value is cleared. The phone field keeps
                                    // whatever text it had.
                                    phoneNumber = "";
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Toast.makeText(Report_Step1Activity.this, "因您拒絕授予必需取得之權限，故無法取您的電話號碼，\n請自行輸入!!", Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onRationaleNeeded(FeaturePermissionRequest request, int requestCode, String[] rationaleRequired) {

                        }

                        @Override
                        public void onCanceled(FeaturePermissionRequest request, int requestCode) {
                            Log.w(TAG, "Get Line1 Number Request feature permissions request is canceled by user!");
                            Toast.makeText(Report_Step1Activity.this, "因您拒絕授予必需取得之權限，故無法取您的電話號碼，\n請自行輸入!!", Toast.LENGTH_LONG).show();
                        }
                    });

            for(String requestPermission : requestPermissions) {
                phoneNumberPermissionRequest.addPermission(requestPermission);
            }

            phoneNumberPermissionRequest.setDelegate(locationPermissionRequest);
        }

        // Started with code 1 on each click, including repeat clicks after a denial.
        phoneNumberPermissionRequest.startRequest(1);
    }

    private void loadSavedPhoneNumber() {
        // Built once. onCreate is its only caller, so it starts a single time per activity
        // instance.
        if (storagePermissionRequest == null) {
            final ArrayList<String> requestPermissions = new ArrayList<>();
            requestPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            requestPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            storagePermissionRequest = new FeaturePermissionRequest(this, false,
                    new FeaturePermissionRequest.FeatureCallback() {

                        @Override
                        public void onResult(FeaturePermissionRequest request, int requestCode, ArrayList<String> grantedPermissions, ArrayList<String> rationalePermissions) {

                            ArraySet<String> required = new ArraySet<>(requestPermissions);
                            ArraySet<String> actual = new ArraySet<>(grantedPermissions);
                            if (required.equals(actual)) {
                                Map<String, Object> basicInfo;

                                // The app folders are created before anything is read, so later
                                // writes by the upload thread have a place to go.
                                AppFileStore.createAppDirectories();
                                /* export data from JSON */
                                if (!defaultId.equals("")) {

                                    // The basic-info file sits under the system_basic path string
                                    // and is named by defaultId. A missing file leaves basicInfo
                                    // null, and the phone field stays empty.
                                    File file = new File(Environment.getExternalStorageDirectory() + getString(R.string.system_basic),defaultId);
                                    try {
                                        basicInfo = AppFileStore.readJsonFile(file);
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                        basicInfo = null;
                                    }
                                    if(basicInfo!=null)
                                    {
                                        // Expects a CusPhone entry in the saved basic-info record
                                        // and copies its text into the phone field.
                                        String cusPhone = basicInfo.get("CusPhone").toString();
                                        EditText phoneNum = (EditText) findViewById(R.id.Edit_phoneNum);

                                        phoneNum.setText(cusPhone);
                                    }
                                }


                            } else {
                                Toast.makeText(Report_Step1Activity.this, "因您拒絕授予必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
                                // Storage is required for this screen, so a partial grant closes
                                // the activity as well as showing the toast.
                                finish();
                            }
                        }

                        @Override
                        public void onRationaleNeeded(FeaturePermissionRequest request, int requestCode, String[] rationaleRequired) {

                        }

                        @Override
                        public void onCanceled(FeaturePermissionRequest request, int requestCode) {
                            Log.w(TAG, "Get External Storage Directory Request feature permissions request is canceled by user!");
                            Toast.makeText(Report_Step1Activity.this, "因您拒絕授予必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
                            // Cancelling is handled like denial here: the same toast is shown and
                            // the activity finishes.
                            finish();
                        }
                    });

            for(String requestPermission : requestPermissions) {
                storagePermissionRequest.addPermission(requestPermission);
            }

        }

        // Code 2 results are routed back to this request by onRequestPermissionsResult.
        storagePermissionRequest.startRequest(2);
    }
}
