/*
 * Shows the message centre list with a public/personal radio switch, and loads messages through
 * MessageManager once the phone-state permission is granted. onCreate binds the views and checks
 * the public radio, which through the listener sets the adapter to public and attaches it. It then
 * starts the permission request; the granted path shows a progress dialog and calls loadMessages,
 * and onResult fills the adapter or shows the empty view. Choosing the personal tab with a stored
 * login token posts that token to the member login service, and only a valid, unexpired result
 * switches the adapter to personal messages. Any other outcome opens LoginActivity and finishes
 * this screen.
 */
package com.cytarel.gcmMessage;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.ArraySet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.cytarel.common.BaseDetailActivity;
import com.cytarel.login.LoginActivity;
import com.cytarel.main.R;
import com.cytarel.utils.ServiceUrls;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import app.permission.FeaturePermissionRequest;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.renrelin.gcmmodule.gson.model.MessageInfo;
import tw.renrelin.gcmmodule.gson.model.MessageListResponse;
import tw.renrelin.gcmmodule.gcm.ResultCode;
import tw.renrelin.gcmmodule.msg.MessageListCallback;
import tw.renrelin.gcmmodule.msg.MessageManager;

public class MessageMainPage extends BaseDetailActivity implements MessageListCallback {

    private static final String TAG = MessageMainPage.class.getName();

    private TextView emptyView;
    private ListView listView;
    private RadioGroup radioGroup;
    private RadioButton publicRadio;
    private RadioButton personalRadio;
    private Context context;
    private MessageAdapter adapter;
    private ProgressDialog progressDialog;
    private SharedPreferences preferences;

    private FeaturePermissionRequest permissionRequest;

    @Override
    public String getScreenName() {
        return null;
    }


    /**
     * Probes for TLS 1.2, then asks Google Play services' ProviderInstaller to install or update
     * the security provider. Each failure is only printed, so the method always returns normally
     * and the caller's request goes ahead with whatever provider is present.
     */
    public static void initSecurityProvider(Context context) {
        try {
            // The returned context is discarded. The call only checks that TLSv1.2 exists, and its
            // exception does not stop the provider install below.
            SSLContext.getInstance("TLSv1.2");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();

        }
        try {
            ProviderInstaller.installIfNeeded(context.getApplicationContext());
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    private void checkLoginToken(String loginToken) {
        try {
            // Only devices older than Lollipop run the provider install before the request.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                initSecurityProvider(context);
            }
            com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
            client.setBasicAuth("YOUR_AUTH_USER", "YOUR_AUTH_PASSWORD");
            // The body has the form {SERVICE_ID, SERVICE_KEY, DATA:[{MEMBER_ID:"", MEMBER_PWD:"",
            // MEMBER_TOKEN, LOGIN_FROM}]}. Login is by token, with the id and password sent empty.
            JSONObject jsonData = new JSONObject();
            jsonData.put("MEMBER_ID", "");
            jsonData.put("MEMBER_PWD", "");
            jsonData.put("MEMBER_TOKEN", loginToken);
            jsonData.put("LOGIN_FROM", "MMCAPP");
            JSONArray jsonDataArray = new JSONArray();
            jsonDataArray.put(jsonData);
            JSONObject loginRequest = new JSONObject();
            loginRequest.put("SERVICE_ID", getString(R.string.login_service_id));
            loginRequest.put("SERVICE_KEY", getString(R.string.login_service_key));
            loginRequest.put("DATA", jsonDataArray);
            // The body is encoded explicitly as UTF-8 and sent with an application/json content
            // type.
            cz.msebera.android.httpclient.entity.ByteArrayEntity requestBody = new cz.msebera.android.httpclient.entity.ByteArrayEntity(loginRequest.toString().getBytes("UTF-8"));
            requestBody.setContentType(new cz.msebera.android.httpclient.message.BasicHeader("Content-Type", "application/json"));

            client.post(getApplicationContext(), ServiceUrls.getMemberLoginUrl(), requestBody, "application/json", new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(int statusCode, Header[] httpHeaders, byte[] responseBody) {
                    try {
                        String result = new String(responseBody);

                        JSONObject jsonObject = new JSONObject(result);
                        // Two checks must both pass. The outer RETURN_CODE must be "0000", and the
                        // first DATA record must have RETURN_CODE "0000" and IS_TOKEN_EXPIRED
                        // exactly "N". For example, outer "0000", inner "0000" and expired "Y"
                        // clears the token and goes to login.
                        if (jsonObject.optString("RETURN_CODE").trim().equals("0000")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("DATA");
                            // An empty DATA array makes optJSONObject return null, and a missing
                            // DATA makes getJSONArray throw. Both end in the catch below, which
                            // goes to login without clearing the token.
                            JSONObject memberData = jsonArray.optJSONObject(0);
                            String isExpired = memberData.optString("IS_TOKEN_EXPIRED");
                            String rtnCode = memberData.optString("RETURN_CODE");

                            if (rtnCode.equals("0000") && isExpired.equals("N")) {
                                // If the personal radio was not already checked, as on the
                                // after-login path from onCreate, this runs the listener's
                                // personal case, which calls checkLoginToken once more. When the
                                // radio is already checked, no listener call happens.
                                personalRadio.setChecked(true);
                                // setShowPublic comes before refreshMessageList, so the reattached
                                // adapter already serves the personal list and the click handler
                                // captures showPublic as false.
                                adapter.setShowPublic(false);
                                Animation fadeInAnim = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
                                fadeInAnim.setDuration(500);
                                listView.startAnimation(fadeInAnim);
                                refreshMessageList(adapter.isShowPublic());
                            } else {
                                // commit writes the removal before gotoLogin finishes the
                                // activity. With the token gone, the next tap on the personal tab
                                // goes straight to login without a request.
                                preferences.edit().remove(getString(R.string.login_SP_login_token_name)).commit();
                                gotoLogin();
                            }
                        } else {
                            preferences.edit().remove(getString(R.string.login_SP_login_token_name)).commit();
                            gotoLogin();
                        }
                    } catch (Exception e) {
                        gotoLogin();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] httpHeaders, byte[] responseBody, Throwable throwable) {
                    // Any HTTP failure sends the user to login but leaves the stored token in
                    // place.
                    gotoLogin();
                }

                @Override
                public void onRetry(int retryNo) {
                    // Each retry detaches the adapter, so the list stays empty until a success
                    // path calls refreshMessageList.
                    if (listView != null)
                        listView.setAdapter(null);
                }
            });
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * The public case switches the adapter at once. The personal case never switches it here: it
     * leaves that to a successful checkLoginToken, or, when no token is stored, rechecks public
     * and hands off to LoginActivity with type 5.
     */
    private RadioGroup.OnCheckedChangeListener checkedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.mscb_public:
                    adapter.setShowPublic(true);

                    Animation fadeInAnim = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
                    fadeInAnim.setDuration(500);
                    listView.startAnimation(fadeInAnim);
                    refreshMessageList(adapter.isShowPublic());
                    break;

                case R.id.mscb_personal:
                    if (!preferences.getString(getString(R.string.login_SP_login_token_name), "").equals("")) {
                        checkLoginToken(preferences.getString(getString(R.string.login_SP_login_token_name), ""));
                    } else {
                        // Rechecking public runs this listener's public case before the activity
                        // finishes.
                        publicRadio.setChecked(true);
                        Intent intent = new Intent(MessageMainPage.this, LoginActivity.class);
                        intent.putExtra("type", 5);
                        startActivity(intent);
                        finish();
                    }
                    break;
            }
        }
    };


    /**
     * Must run before initViews, because checking publicRadio there relies on this listener
     * already being attached.
     */
    private void bindViews() {
        radioGroup = (RadioGroup) findViewById(R.id.rg_mscb_group);
        radioGroup.setOnCheckedChangeListener(checkedListener);
        publicRadio = (RadioButton) findViewById(R.id.mscb_public);
        personalRadio = (RadioButton) findViewById(R.id.mscb_personal);
    }

    private void refreshMessageList(final boolean showPublic) {
        // Does nothing until initViews has created both. Setting null and then the adapter again
        // makes the list rebind from the adapter's current contents.
        if (adapter != null && listView != null) {
            listView.setAdapter(null);
            listView.setAdapter(adapter);
            // The listener captures showPublic at refresh time, and that value decides which title
            // and content extras are sent. Each tab switch calls this method again and replaces
            // the listener.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Setting readDateTime to "0" hides the row's unread icon once
                    // notifyDataSetChanged rebinds it. The message is changed in place, so the
                    // mark lasts until setMessages rebuilds the lists.
                    adapter.getMessage(position).readDateTime = "0";
                    adapter.notifyDataSetChanged();

                    Intent intent = new Intent();
                    Bundle extras = new Bundle();
                    MessageInfo message = adapter.getMessage(position);
                    // Public messages send the title and content keys, and personal ones send
                    // personal_title and personal_content. isPersonal tells which pair is present.
                    extras.putString("id", message.messageId);
                    if (showPublic) {
                        extras.putString("title", message.pushTitle);
                        extras.putString("content", message.pushContent);
                        extras.putBoolean("isPersonal", false);
                    } else {
                        extras.putString("personal_title", message.personalTitle);
                        extras.putString("personal_content", message.personalContent);
                        extras.putBoolean("isPersonal", true);
                    }

                    extras.putString("sendDateTime", message.sendDateTime);
                    extras.putString("targetUrl", message.targetUrl);
                    extras.putBoolean("not_read", message.readDateTime == null || message.readDateTime == "0");

                    intent.putExtras(extras);

                    intent.setClass(context, MessageDetail.class);
                    startActivity(intent);
                }
            });
        }
    }

    private void initViews() {
        emptyView = (TextView) findViewById(R.id.tv_msg_empty);
        // The adapter must exist before publicRadio is checked below, because that check runs the
        // listener, which calls adapter.setShowPublic.
        this.adapter = new MessageAdapter(this);
        listView = (ListView) findViewById(R.id.lv_msg_content);

        listView.setFastScrollEnabled(true);

        // When this changes the checked state, it sets the adapter to public and attaches it
        // through refreshMessageList before any messages are loaded.
        publicRadio.setChecked(true);
    }

    /**
     * Called on every failed token check. Resetting the radio to public runs the listener's public
     * case while the activity is finishing.
     */
    private void gotoLogin() {
        Intent intent = new Intent(MessageMainPage.this, LoginActivity.class);
        intent.putExtra("type", 5);
        startActivity(intent);
        publicRadio.setChecked(true);
        finish();
    }

    @Override
    public void onResult(ResultCode resultCode, MessageListResponse response) {
        // Only a non-empty result list replaces the adapter's messages. On a null or empty
        // response the adapter keeps its old lists and the empty view replaces the list.
        if (response != null && response.results != null && response.results.size() > 0) {

            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            this.adapter.setMessages(response.results);

        } else {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        // A null dialog throws NullPointerException here, which the catch also absorbs. finally
        // always clears the field, so the permission callback's null check lets a later load show
        // a new dialog.
        try {
            progressDialog.dismiss();
        } catch (Exception err) {
            // the dialog may already be gone
        } finally {
            progressDialog = null;
        }
    }

    /**
     * Builds the request once and reuses it. Every call restarts it with request code 0, which
     * onRequestPermissionsResult routes back to handleResult.
     */
    private void requestPhonePermission() {
        if (permissionRequest == null) {
            final ArrayList<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.READ_PHONE_STATE);

            permissionRequest = new FeaturePermissionRequest(this, false, new FeaturePermissionRequest.FeatureCallback() {

                @Override
                public void onRationaleNeeded(FeaturePermissionRequest request, int requestCode, String[] denied) {
                }

                @Override
                public void onCanceled(FeaturePermissionRequest request, int requestCode) {
                    Log.w(TAG, "Get Msg List Request feature permissions request is canceled by user!");
                    Toast.makeText(MessageMainPage.this, "因您拒絕授予本功能必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
                    finish();
                }

                @Override
                public void onResult(FeaturePermissionRequest request, int requestCode, ArrayList<String> granted, ArrayList<String> denied) {
                    // Comparing as sets ignores order, so loading starts only when the granted set
                    // equals the requested set.
                    ArraySet<String> requested = new ArraySet<String>(permissions);
                    ArraySet<String> approved = new ArraySet<String>(granted);

                    if (requested.equals(approved)) {
                        if (context != null) {
                            // A dialog that is already showing means a load is in progress, so no
                            // second loadMessages call is made. MessageManager reports back
                            // through this activity's onResult, which dismisses and clears the
                            // dialog.
                            if (progressDialog == null || !progressDialog.isShowing()) {
                                progressDialog = new ProgressDialog(context);
                                progressDialog.setMessage(context.getString(R.string.util_connecting));
                                progressDialog.setCancelable(false);
                                progressDialog.show();
                                MessageManager.getInstance().loadMessages(context, MessageMainPage.this);
                            }
                        }
                    } else {
                        Toast.makeText(MessageMainPage.this, "因您拒絕授予本功能必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
            });

            for (String p : permissions) {
                permissionRequest.addPermission(p);
            }
        }

        permissionRequest.startRequest(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context must be set before initViews, because checking the public radio there runs the
        // listener, which loads an animation with context.
        context = this;
        setContentView(R.layout.gcm_message_main);

        setTitle("訊息中心");
        setButtonAction("返回", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        setSecondButtonHidden(true);


        bindViews();
        initViews();
        // Messages load only from the permission callback, so if permission is refused nothing is
        // fetched and the screen finishes instead.
        requestPhonePermission();


        preferences = this.getPreferences(MODE_PRIVATE);
        preferences = context.getSharedPreferences("cathayins_b2c_Preference", Context.MODE_PRIVATE);


        Bundle extra = this.getIntent().getExtras();
        if (extra != null) {
            // After a login, a non-empty stored token is checked at once; on success the screen
            // switches to the personal tab.
            boolean isAfterLogin = extra.getBoolean("isAfterLogin", false);
            if (!preferences.getString(getString(R.string.login_SP_login_token_name), "").equals("") & isAfterLogin) {
                checkLoginToken(preferences.getString(getString(R.string.login_SP_login_token_name), ""));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 0, the code startRequest uses, is passed to the permission helper.
        switch (requestCode) {
            case 0:
                permissionRequest.handleResult(requestCode, permissions, grantResults);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
