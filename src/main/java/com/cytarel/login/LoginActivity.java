/*
 * Runs member sign-in, either silently with a token kept in shared preferences or through an
 * account and password form. When a token is stored, onCreate hides the form and calls
 * loginWithToken; otherwise onClick validates the form and login posts a request to the member
 * login URL, using the same JSON shape as the token path. Both paths pass an accepted reply to
 * handleLoginResult, which saves the returned token, registers the member for push messages, opens
 * the screen chosen by the intent's "type" extra and finishes. A READ_PHONE_STATE request is built
 * in onCreate and started on every resume, and refusing it closes the activity.
 */
package com.cytarel.login;

import app.permission.UIComponentPermissionRequest;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.cytarel.PolicyQuery.PolicyQueryOneActivity;
import com.cytarel.common.BaseDetailActivity;
import com.cytarel.common.activity.FunctionList;
import com.cytarel.compensation.CompensationOneActivity;
import com.cytarel.compensation.apply.CompensationApplyConfirm;
import com.cytarel.gcmMessage.MessageMainPage;
import com.cytarel.main.R;
import com.cytarel.utils.InputValidator;
import com.cytarel.utils.ServiceUrls;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.renrelin.gcmmodule.gson.model.ReturnCodeResponse;
import tw.renrelin.gcmmodule.gcm.GcmTool;
import tw.renrelin.gcmmodule.gcm.ResultCode;
import tw.renrelin.gcmmodule.gcm.ResultListener;

public class LoginActivity extends BaseDetailActivity implements View.OnClickListener {

    /**
     * Holds the dialog that showProgress opens when the login button is pressed; dismissProgress
     * closes it after failed validation and in the request's success, failure and parse-error
     * paths.
     */
    private ProgressDialog progressDialog;
    /**
     * Set to this activity in onCreate; the dialogs, GcmTool calls and the push-token thread all
     * use it, so it must be assigned before any request is sent.
     */
    private Context context;
    /**
     * Read from the intent extra "type", defaulting to 0; setListeners uses it to decide whether
     * the policy notice shows, and handleLoginResult uses it to pick the screen opened after
     * login.
     */
    private int pageType;

    /* View elements */
    private LinearLayout rootView;
    private EditText accountInput;
    private EditText passwordInput;
    private Button loginButton;
    private Button registerButton;
    private TextView registerText;
    private TextView forgetPasswordText;
    private TextView policyNoticeText;

    /**
     * 會員自動登入 提出TOken請求
     */
    protected LoginValidateDialog loadingDialog = null;

    /**
     * 存Token
     */
    private SharedPreferences preferences;

    /**
     * 向使用者取得權限，用於偵測電話狀態
     */
    private UIComponentPermissionRequest permissionHelper;

    /**
     * Prepares TLS before a request on older devices. The TLSv1.2 SSLContext lookup only checks
     * that the algorithm exists and discards the result, and ProviderInstaller.installIfNeeded
     * asks Google Play services to install or update the security provider. Both checked failures
     * are printed and swallowed, so the caller goes on to send the request.
     */
    public static void installProvider(Context context) {
        try {
            SSLContext.getInstance("TLSv1.2");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        try {
            ProviderInstaller.installIfNeeded(context.getApplicationContext());
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an account and password login. The body is {SERVICE_ID, SERVICE_KEY, DATA: [member]},
     * where member carries the ID, the password, an empty token and the LOGIN_FROM tag;
     * loginWithToken sends the same shape with only the token filled. The handler below closes the
     * progress dialog that onClick opened, then branches on the return codes.
     */
    private void login(String idCard, String password) {
        try {
            // Only devices below Lollipop (API 21) get the provider update first; newer devices go
            // straight to the request.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                installProvider(context);
            }

            com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
            // HTTP Basic credentials go on every request from this client, in addition to the
            // service ID and key carried in the body.
            client.setBasicAuth("<API_USER>", "<API_PASSWORD>");

            JSONObject member = new JSONObject();

            member.put("MEMBER_ID", idCard);
            member.put("MEMBER_PWD", password);
            member.put("MEMBER_TOKEN", "");
            member.put("LOGIN_FROM", "MMCAPP");

            JSONArray data = new JSONArray();
            data.put(member);

            JSONObject body = new JSONObject();
            // The service ID and key come from string resources, so both login paths send
            // identical values.
            body.put("SERVICE_ID", LoginActivity.this.getString(R.string.login_service_id));
            body.put("SERVICE_KEY", LoginActivity.this.getString(R.string.login_service_key));
            body.put("DATA", data);

            // The JSON is encoded as UTF-8 bytes, so non-ASCII characters in the password keep
            // their encoding; the same content type is also passed to post.
            cz.msebera.android.httpclient.entity.ByteArrayEntity requestEntity = new cz.msebera.android.httpclient.entity.ByteArrayEntity(body.toString().getBytes("UTF-8"));
            requestEntity.setContentType(new cz.msebera.android.httpclient.message.BasicHeader("Content-Type", "application/json"));

            // The post is asynchronous: login returns at once, and every UI change happens in the
            // handler callbacks.
            client.post(this.getApplicationContext(), ServiceUrls.getMemberLoginUrl(), requestEntity,
                    "application/json", new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                      byte[] responseBody) {
                            Log.d(className, String.valueOf(statusCode));
                            try {
                                // The whole body is parsed as one JSON object; a body that is not
                                // JSON throws and ends in the catch below with no message shown.
                                final JSONObject resultObj = new JSONObject(new String(responseBody));
                                String returnCode = resultObj.optString("RETURN_CODE").trim();

                                // Closed before any branch below opens a dialog or an activity. A
                                // body that fails to parse closes it in the catch below.
                                dismissProgress();
                                // There are two levels of codes. The top-level RETURN_CODE must be
                                // "0000" before the first DATA entry's RETURN_CODE is read, and
                                // any other top-level code gives only the failure toast. An empty
                                // DATA array makes memberData null, and the resulting exception
                                // lands in the catch.
                                if (returnCode.equals("0000")) {
                                    JSONArray dataArr = resultObj.getJSONArray("DATA");
                                    JSONObject memberData = dataArr.optJSONObject(0);
                                    // Unlike the top-level code, the member code is compared
                                    // without trimming, so a value with surrounding spaces falls
                                    // through to the final else.
                                    String memberReturnCode = memberData.optString("RETURN_CODE");
                                    // Codes "0100" and "9110" complete the login at once, with
                                    // isCallToken true so the push token is registered.
                                    if (memberReturnCode.equals("0100") || memberReturnCode.equals("9110")) {
                                        handleLoginResult(resultObj, true);
                                    } else if (memberReturnCode.equals("0200")) {
                                        //尚未開通網路投保身分，依法無法提供Bob服務
                                        showAlertDialog("貼心提醒", "親愛的會員您好，您尚未開通網路投保身份，依法無法提供您網路保險服務（含保單查詢），請前往範例產險bobe網站 > 會員專區 > 開通網路投保服務。");
                                    } else if (memberReturnCode.equals("0300")) {
                                        //尚未開通網路投保身分，依法無法提供Bob服務
                                        showAlertDialog("貼心提醒", "親愛的會員您好，您尚未開通網路投保身份，依法無法提供您網路保險服務（含保單查詢），請前往範例產險bobe網站 > 會員專區 > 開通網路投保服務。");
                                    } else if (memberReturnCode.equals("9100")) {
                                        // Code "9100" only shows a toast; the form keeps its
                                        // input, so the user can correct the password and try
                                        // again.
                                        showToast("會員密碼錯誤,請輸入正確密碼");
                                    } else if (memberReturnCode.equals("9120")) {
                                        // Code "9120" shows a dialog that cannot be cancelled.
                                        // Only the negative button completes the login; the
                                        // positive button opens the password page in a browser and
                                        // leaves this activity on the form, with no token saved.
                                        new AlertDialog.Builder(context).setTitle("貼心提醒").setMessage("您的會員密碼已逾6個月未變更，建議您立即變更密碼，以提高會員帳號安全").setCancelable(false).setPositiveButton("立即變更", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Uri uri = Uri.parse(ServiceUrls.getPasswordPageUrl());
                                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
                                                startActivity(intent);
                                            }
                                        }).setNegativeButton("下次變更", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                handleLoginResult(resultObj, true);
                                                dialog.dismiss();
                                            }
                                        }).show();
                                    } else if (memberReturnCode.equals("9900")) {
                                        // Code "9900" offers the registration page in a browser;
                                        // neither button logs the user in.
                                        new AlertDialog.Builder(context).setTitle("貼心提醒").setMessage("目前您尚未成為網路投保會員,是否前往註冊?").setCancelable(false).setPositiveButton("註冊", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Uri uri = Uri.parse(ServiceUrls.getMemberRegisterUrl());
                                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
                                                startActivity(intent);
                                            }
                                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                                    } else {
                                        // Any other member code lands here. The message is read
                                        // from the top-level returnMessage key, so when that key
                                        // is absent the toast shows an empty string.
                                        showToast("驗證失敗:" + resultObj.optString("returnMessage") + ",請洽範例客服中心!! ");
                                    }

                                } else {
                                    showToast("Login FAILED with incorrect return code!");
                                }
                            } catch (Exception e) {
                                // Also reached when DATA is missing or memberData is null; the
                                // dialog closes and the user sees no message.
                                e.printStackTrace();
                                dismissProgress();
                            }
                        }

                        // loopj calls this for transport errors and for non-2xx statuses; the
                        // dialog closes and the status code is shown in a toast.
                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                      byte[] responseBody, Throwable error) {
                            Log.d(className, String.valueOf(statusCode));
                            dismissProgress();
                            showToast("連接主機失敗:" + statusCode);
                        }

                        // No UI change happens when the request starts or when it is retried.
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onRetry(int retryNo) {

                        }

                    });
        } catch (Exception e) {
            // Errors while building or sending the request are only printed.
            e.printStackTrace();
        }

    }

    /**
     * Completes a successful login from the reply object. It reads the first DATA entry and builds
     * the extras bundle with user_id and a two-digit-padded birthday in the ROC calendar. It
     * stores a non-empty MEMBER_TOKEN for the next onCreate, gives GcmTool the member ID,
     * optionally registers the push token on a background thread, then routes by pageType and
     * finishes. isCallToken is true on the password path and false on the token path.
     */
    private void handleLoginResult(JSONObject resultObj, boolean isCallToken) {
        try {
            JSONArray dataArr = resultObj.getJSONArray("DATA");
            JSONObject memberData = dataArr.optJSONObject(0);
            // Birth year converted to the ROC calendar
            int rocBirthYear = memberData.optInt("BIRTHDAY_YY") - 1911;
            Bundle bundle = new Bundle();

            // Pass User Id & birthday
            bundle.putString("user_id", memberData.optString("MEMBER_ID"));
            // Each part is passed through padTwoDigits: year 74, month "3" and day "9" give
            // "74-03-09". A year of 100 or more, such as 2012 giving 101, stays three digits.
            bundle.putString("birthday", String.format("%s-%s-%s", padTwoDigits(String.valueOf(rocBirthYear)), padTwoDigits(memberData.optString("BIRTHDAY_MM")), padTwoDigits(memberData.optString("BIRTHDAY_DD"))));
            // End of Pass User Id & birthday

            if (!memberData.optString("MEMBER_TOKEN").equals("")) {
                this.preferences
                        .edit()
                        .putString(getString(R.string.login_SP_login_token_name),
                                memberData.optString("MEMBER_TOKEN")).commit();
            }

            // GcmTool is told the member ID only when the reply actually contains one.
            if (!memberData.optString("MEMBER_ID").equals("")) {
                GcmTool.getInstance().setUserId(context,
                        memberData.optString("MEMBER_ID"));
            }

            if (isCallToken) {
                // InstanceID.getToken blocks on network I/O, so it runs on its own thread.
                // handleLoginResult does not wait for it and may finish the activity while the
                // thread is still running; the upload result is ignored.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        /**
                         * 取得註冊Token by GCM
                         */
                        String token = null;
                        try {
                            token = InstanceID.getInstance(LoginActivity.this.context)
                                    .getToken(GcmTool.getInstance().getSenderId(LoginActivity.this.context),
                                            "GCM", null);
                            GcmTool.getInstance().uploadRegistration(
                                    LoginActivity.this.context,
                                    token,
                                    new ResultListener() {

                                        @Override
                                        public void onResult(
                                                ResultCode result,
                                                String msg,
                                                ReturnCodeResponse response) {
                                            // 登入成功 送回註冊token
                                        }
                                    });
                        } catch (IOException e) {
                            // No registration when the token cannot be obtained
                        }
                    }
                }).start();// End of 非同步取得token

            }

            showToast("會員已登入");
            // Routing examples: type 2 opens CompensationApplyConfirm with the user bundle, and
            // type 5 opens MessageMainPage with only isAfterLogin=true. Type 4 and any unlisted
            // value open nothing and simply return to the caller.
            switch (pageType) {
                case 1:
                    openActivityWithExtras(PolicyQueryOneActivity.class, bundle);
                    break;

                case 2:
                    openActivityWithExtras(CompensationApplyConfirm.class, bundle);
                    break;
                case 3:
                    openActivityWithExtras(CompensationOneActivity.class, bundle);
                    break;
                case 4:
                    finish();
                    break;
                case 5:
                    Bundle messageExtras = new Bundle();
                    messageExtras.putBoolean("isAfterLogin", true);
                    openActivityWithExtras(MessageMainPage.class, messageExtras);
                    break;
            }
            // This runs for every pageType, so the login screen never stays on the back stack
            // after a successful login.
            finish();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Upper-cases only the first character, so "a123456789" becomes "A123456789". An empty string
     * would throw, so callers must pass non-empty input, as onClick does after its checks.
     */
    private String capitalize(String input) {
        return input.substring(0, 1).toUpperCase() + input.substring(1);
    }

    /**
     * Must run before setListeners, which dereferences these fields; onCreate keeps that order.
     */
    private void bindViews() {
        accountInput = (EditText) findViewById(R.id.et_account);
        passwordInput = (EditText) findViewById(R.id.et_password);
        loginButton = (Button) findViewById(R.id.btn_login);
        registerButton = (Button) findViewById(R.id.btn_register);

        registerText = (TextView) findViewById(R.id.text_register);
        policyNoticeText = (TextView) findViewById(R.id.textview_policy_notice);
        forgetPasswordText = (TextView) findViewById(R.id.text_pw_forget);

    }

    /**
     * Shows a dialog that cannot be cancelled; its positive button opens the bobe_url resource in
     * a browser. It is used for member codes "0200" and "0300".
     */
    private void showAlertDialog(String title, String msg) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setCancelable(false).setPositiveButton("立即前往", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse(getString(R.string.bobe_url));
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    private void setListeners() {
        loginButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);

        registerText.setOnClickListener(this);
        forgetPasswordText.setOnClickListener(this);

        // Only type 1 shows the policy notice; types 2, 3 and 5 hide it, and any other value keeps
        // the layout's own visibility.
        switch (pageType) {
            case 1:
                policyNoticeText.setVisibility(View.VISIBLE);
                break;
            case 2:
            case 3:
            case 5:
                policyNoticeText.setVisibility(View.GONE);
                break;
            default:
                break;
        }

    }

    /**
     * Called from the HTTP callbacks, which loopj delivers on the thread that started the request,
     * here the main thread.
     */
    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * The dialog cannot be cancelled, so it stays until dismissProgress runs. Each call replaces
     * the stored reference with a new dialog, and any exception from show is printed and ignored.
     */
    private void showProgress() {
        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("資料驗證");
            progressDialog.setMessage("檢查資料中,請稍後!!!");
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Login with the stored member token
     *
     * @param token member token
     */

    private void loginWithToken(String token) {

        // Posts the stored token instead of an ID and password. The caller has already hidden the
        // form and shown loadingDialog. The success, failure and retry callbacks each dismiss that
        // dialog, and every rejection makes the form visible again.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                installProvider(this.context);
            }

            com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
            client.setBasicAuth("<API_USER>", "<API_PASSWORD>");

            JSONObject member = new JSONObject();

            member.put("MEMBER_ID", "");
            member.put("MEMBER_PWD", "");
            member.put("MEMBER_TOKEN", token);
            member.put("LOGIN_FROM", "MMCAPP");

            JSONArray data = new JSONArray();
            data.put(member);

            JSONObject body = new JSONObject();
            body.put("SERVICE_ID",
                    LoginActivity.this.getString(R.string.login_service_id));
            body.put("SERVICE_KEY",
                    LoginActivity.this.getString(R.string.login_service_key));
            body.put("DATA", data);

            cz.msebera.android.httpclient.entity.ByteArrayEntity requestEntity = new cz.msebera.android.httpclient.entity.ByteArrayEntity(body.toString()
                    .getBytes("UTF-8"));
            requestEntity.setContentType(new cz.msebera.android.httpclient.message.BasicHeader("Content-Type",
                    "application/json"));

            client.post(this.getApplicationContext(),
                    ServiceUrls.getMemberLoginUrl(),
                    requestEntity, "application/json",
                    new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode,
                                      Header[] headers, byte[] responseBody) {

                            try {
                                JSONObject resultObj = new JSONObject(new String(responseBody));
                                String returnCode = resultObj
                                        .optString("RETURN_CODE").trim();

                                if (returnCode
                                        .equals("0000")) {
                                    JSONArray dataArr = resultObj
                                            .getJSONArray("DATA");
                                    JSONObject memberData = dataArr.optJSONObject(0);
                                    String isExpired = memberData
                                            .optString("IS_TOKEN_EXPIRED");
                                    String msg = memberData
                                            .optString("RETURN_MESSAGE");

                                    // Success needs all three conditions: a top-level "0000", a
                                    // member RETURN_CODE of "0000" and IS_TOKEN_EXPIRED exactly
                                    // "N". An absent flag reads as "" and counts as expired, so a
                                    // reply with "0000" and flag "Y" clears the token and shows
                                    // the form.
                                    if (memberData.optString("RETURN_CODE").equals(
                                            "0000")
                                            && isExpired.equals("N")) {
                                        // Passes false, so a silent login does not register the
                                        // push token again; handleLoginResult also finishes the
                                        // activity itself.
                                        handleLoginResult(resultObj, false);
                                        if (loadingDialog != null
                                                && loadingDialog.isShowing()) {
                                            loadingDialog.dismiss();
                                        }
                                        finish();
                                    } else {
                                        // The stored token is removed, so the next onCreate skips
                                        // the silent attempt and shows the form directly.
                                        showToast("會員未登入");
                                        /*
                                         * Clear user token on
                                         * SharePreference
                                         */
                                        preferences.edit()
                                                .remove(getString(R.string.login_SP_login_token_name))
                                                .commit();

                                        // if token is expired,
                                        // show the LoginActivity
                                        LoginActivity.this.rootView.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    showToast("會員未登入");
                                    /*
                                     * Clear user token on SharePreference
                                     */
                                    preferences
                                            .edit()
                                            .remove(getString(R.string.login_SP_login_token_name))
                                            .commit();

                                    // if return code server is wrong,
                                    // show the LoginActivity
                                    LoginActivity.this.rootView.setVisibility(View.VISIBLE);
                                }

                                // Closes the dialog on the rejection paths; on success it was
                                // already closed above.
                                if (loadingDialog != null
                                        && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                // A reply that can't be read shows the form, as a failure does.
                                LoginActivity.this.rootView.setVisibility(View.VISIBLE);
                                if (loadingDialog != null
                                        && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                            }
                        }

                        @Override
                        public void onFailure(
                                int statusCode,
                                Header[] headers,
                                byte[] responseBody, Throwable error) {
                            Log.d(className,
                                    String.valueOf(statusCode));
                            // Unlike a rejection, a connection failure keeps the stored token, so
                            // the silent login is tried again the next time the activity is
                            // created.
                            showToast("連接主機失敗:" + statusCode);
                            /*
                             * if network connection is failed, show the
                             * LoginActivity
                             */
                            LoginActivity.this.rootView.setVisibility(View.VISIBLE);
                            if (loadingDialog != null
                                    && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                        }

                        @Override
                        public void onStart() {
                        }

                        // A retry reveals the form and closes the loading dialog while the request
                        // continues; a later success still goes through handleLoginResult.
                        @Override
                        public void onRetry(int retryNo) {
                            LoginActivity.this.rootView.setVisibility(View.VISIBLE);
                            if (loadingDialog != null
                                    && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public String getScreenName() {
        return null;
    }


    /**
     * The null and showing checks allow this to be called when no dialog was ever created or the
     * dialog is already closed.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * @return the input, left-padded with "0" when it has a single character
     */
    public String padTwoDigits(String in) {
        String out = in;
        // Only input of length 1 is padded: "7" becomes "07", while "" and "123" come back
        // unchanged.
        if (in.length() == 1) {
            out = "0".concat(in);
        }
        return out;
    }

    /**
     * On Lollipop and later, when this is the only activity in its task, the function list is
     * opened first so back lands there; in every case this activity then finishes.
     */
    @Override
    public void onBackPressed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && isTaskRoot()) {
            openActivity(FunctionList.class);
        }
        finish();
    }

    @Override
    public void onClick(View view) {
        String errMsg = "";
        Uri uri;
        Intent intent;

        if (view == loginButton) {
            // The progress dialog opens before validation, so any validation error must close it
            // again at the end.
            showProgress();
            String account = accountInput.getText().toString().trim();
            String password = passwordInput.getText().toString().trim();
            // The checks run in order and only the first failure is reported: empty account, then
            // empty password, then the ID format check from InputValidator. Both inputs are
            // trimmed first, so input made only of spaces counts as empty.
            if (account.isEmpty() || account.equals("")) {
                errMsg = "帳號不得為空!!";
            } else if (password.isEmpty() || password.equals("")) {
                errMsg = "密碼不得為空!!";
            } else if (!InputValidator.isNationalIdFormat(account)) {
                errMsg = "請輸入正確身分證或居留證!!!";
            } else {
                // Assume Inputs are all correct
                login(capitalize(account), password);
            }
            // errMsg is still empty only when login was called; the progress dialog then closes in
            // the request callbacks.
            if (!errMsg.equals("")) {
                showToast(errMsg);
                dismissProgress();
            }
        } else if (view == registerButton || view == registerText) {
            // The registration and password pages open in an external browser through ACTION_VIEW.
            uri = Uri.parse(ServiceUrls.getMemberRegisterUrl());
            intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } else if (view == forgetPasswordText) {
            uri = Uri.parse(ServiceUrls.getPasswordPageUrl());
            intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);

        //申請權限
        requestPermissions();

        setTitle("會員登入");

        setButtonAction("返回", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        setSecondButtonHidden(true);

        // pageType and context must be set before loginWithToken and setListeners below, because
        // both use them.
        this.pageType = getIntent().getIntExtra("type", 0);
        this.context = this;

        rootView = (LinearLayout) this.findViewById(R.id.ll_root_view);
        preferences = getPreferences(Context.MODE_PRIVATE);
        // This second assignment replaces the first, so the token is read and written through this
        // named preferences file.
        preferences = this.getSharedPreferences("cathayins_b2c_Preference",
                MODE_PRIVATE);
        // A stored non-empty token triggers the silent login. The form is made INVISIBLE, which
        // keeps its layout space, and loadingDialog covers the wait until a callback in
        // loginWithToken reveals the form or login completes.
        if (!preferences.getString(
                getString(R.string.login_SP_login_token_name), "").equals("")) {
            rootView.setVisibility(View.INVISIBLE);

            // Check user's token
            if (loadingDialog == null) {
                loadingDialog = new LoginValidateDialog(this.context);
            }
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
            loginWithToken(preferences.getString(
                    getString(R.string.login_SP_login_token_name), ""));
        }

        // Views are bound even during a silent login, so the form works if it is revealed later.
        bindViews();
        setListeners();
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 0, the code passed to startRequest in onResume, is forwarded to the
        // helper; other codes are ignored.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //noinspection SwitchStatementWithTooFewBranches
        switch (requestCode) {
            case 0:
                permissionHelper.handleResult(permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first. permissionHelper always exists by then
        // because onCreate builds it before any resume.
        permissionHelper.startRequest(0);
    }

    /**
     * Builds the helper for READ_PHONE_STATE only. The callback compares results against this same
     * captured list.
     */
    private void requestPermissions() {
        final ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.READ_PHONE_STATE);

        UIComponentPermissionRequest.UIComponentCallback callback = new UIComponentPermissionRequest.UIComponentCallback() {
            @Override
            public void onRationaleNeeded(UIComponentPermissionRequest request, String[] permissions) {

            }

            @Override
            public void onCanceled(UIComponentPermissionRequest request) {
                onPermissionDenied();
            }

            @Override
            public void onResult(UIComponentPermissionRequest request, ArrayList<String> grantedPermissions, ArrayList<String> notGrantedPermissions) {
                // Comparing as sets ignores order and duplicates, so the denied path runs unless
                // every requested permission was granted. For example, granted [] against
                // requested [READ_PHONE_STATE] calls onPermissionDenied.
                if (new HashSet<>(permissions).equals(new HashSet<>(grantedPermissions))) {
                    return;
                }
                onPermissionDenied();
            }
        };
        permissionHelper = new UIComponentPermissionRequest(this, false, callback);
        for (String permission : permissions) {
            permissionHelper.addPermission(permission);
        }
    }

    /**
     * Reached on cancellation or when any permission is not granted; a rationale request does
     * nothing. A long toast is shown and the login screen closes.
     */
    private void onPermissionDenied() {
        Toast.makeText(this, "因您拒絕授予登入必需取得之權限，故無法使用登入功能。", Toast.LENGTH_LONG).show();
        finish();
    }
}
