/*
 * Shows one push message passed in through Intent extras: title, content, send time formatted from
 * milliseconds, and a button that opens the message's link when it has one. When the caller flags
 * the message as unread, it asks for the phone-state permission and, once granted, calls
 * MessageManager to mark it read. The outcome of that call is only logged in onResult. The
 * permission request lives in a field so onRequestPermissionsResult can hand the system's answer
 * for code 0x0 back to it, and a denial shows a toast and closes the screen.
 */
package com.cytarel.gcmMessage;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cytarel.common.BaseDetailActivity;
import com.cytarel.main.R;

import java.util.ArrayList;
import java.util.Calendar;

import app.permission.FeaturePermissionRequest;
import tw.renrelin.gcmmodule.gson.model.ReturnCodeResponse;
import tw.renrelin.gcmmodule.msg.MessageManager;
import tw.renrelin.gcmmodule.msg.MessageReadCallback;
import tw.renrelin.gcmmodule.gcm.ResultCode;

public class MessageDetail extends BaseDetailActivity implements View.OnClickListener, MessageReadCallback {
    private static final String TAG = MessageDetail.class.getName();
    private TextView titleView;                 //Message Title
    private TextView contentView;               //Message Content
    private TextView dateView;                  //Message Date
    private Button   moreButton;                //Open Link Button
    /**
     * Replaced by the targetUrl extra in loadExtras; onClick parses whatever value it holds.
     */
    private String   targetUrl = "";            //Target URL
    private FeaturePermissionRequest permissionRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_detail_layout);

	    setTitle("詳細資料");
        // Views must be bound first, because loadExtras writes straight into them.
        bindViews();
        loadExtras();
    }

    // UI object binding.
    private void bindViews() {
        titleView = (TextView) findViewById(R.id.textview_title);
        contentView = (TextView) findViewById(R.id.textview_content);
        dateView = (TextView) findViewById(R.id.textview_date);
        moreButton = (Button) findViewById(R.id.btn_more);
    }

    // load extra info into views.
    private void loadExtras() {
        this.setButtonAction(this.getString(R.string.go_back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageDetail.this.onBackPressed();
            }
        });
	    this.setSecondButtonHidden(true);
        // With no extras, nothing is filled in and no read call is made.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String id = bundle.getString("id");

            String subject = "";
            String content = "";

            // for personal message, show personal title and content.
            if (bundle.getBoolean("isPersonal", false)) {
                subject = bundle.getString("personal_title");
                content = bundle.getString("personal_content");
            } else {
                subject = bundle.getString("title");
                content = bundle.getString("content");
            }

            // sendDateTime must be a decimal count of milliseconds; a missing or non-numeric value
            // makes Long.parseLong throw NumberFormatException.
            String date = formatDate(Long.parseLong(bundle.getString("sendDateTime")));
            targetUrl = bundle.getString("targetUrl");

            //Load Data
            titleView.setText(subject);
            contentView.setText(content);
            dateView.setText(date);
            // A null or empty URL hides the button and attaches no click listener to it.
            if ((targetUrl != null) && (!targetUrl.equals(""))) {
                moreButton.setVisibility(View.VISIBLE);
                moreButton.setOnClickListener(this);
            }else {
                moreButton.setVisibility(View.GONE);
            }

            //Set Read Tag
            if (bundle.getBoolean("not_read", false)) {
                markAsRead(id);
            }
        }
    }

    //Change Date Format
    private String formatDate(long timeStamp) {
        // Calendar.getInstance uses the device's default time zone, so the same timestamp prints
        // differently across zones; for example 86400000 gives "1970-01-02 00:00:00" on a device
        // set to UTC.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeStamp);
        return DateFormat.format("yyyy-MM-dd HH:mm:ss", calendar).toString();
    }

	@Override
	public String getScreenName() {
		return null;
	}

    //mark as read result callback
    @Override
    public void onResult(ResultCode resultCode, String messageId, ReturnCodeResponse response) {
        // async method, ignore result.
        Log.d(className, "onMarkMsgAsRead:" + messageId);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {
        // The activity is registered only on moreButton, and this check keeps any other view from
        // opening the link.
        if (v == moreButton) {
            Uri uri = Uri.parse(targetUrl);
            // ACTION_VIEW lets the system pick an app that handles the URI, typically a browser
            // for a web link.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    // mark message as read.
    private void markAsRead(final String messageId) {
        // Built once; a second call only restarts the request with the same permission list and
        // message id.
        if (permissionRequest == null) {
            final ArrayList<String> permissions = new ArrayList<String>();
            permissions.add(Manifest.permission.READ_PHONE_STATE);

            permissionRequest = new FeaturePermissionRequest(this, false, new FeaturePermissionRequest.FeatureCallback() {
                @Override
                public void onCanceled(FeaturePermissionRequest request, int requestCode) {
                    Log.w(TAG, "Mark msg as read Request feature permissions request is canceled by user!");
                    Toast.makeText(MessageDetail.this, "因您拒絕授予本功能必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
                    finish();
                }

                @Override
                public void onResult(FeaturePermissionRequest request, int requestCode, ArrayList<String> permissionGranted, ArrayList<String> permissionDenied) {
                    // Handle result
                    android.support.v4.util.ArraySet<String> requested = new android.support.v4.util.ArraySet<String>(permissions);
                    android.support.v4.util.ArraySet<String> approved = new android.support.v4.util.ArraySet<String>(permissionGranted);
                    // Set equality means readMessage is called only when READ_PHONE_STATE is in
                    // the granted list; otherwise the screen closes.
                    if (requested.equals(approved)) {
                        // call mark msg as read api
                        MessageManager.getInstance().readMessage(MessageDetail.this, messageId, MessageDetail.this);
                    } else {
                        Toast.makeText(MessageDetail.this, "因您拒絕授予本功能必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
                        finish();
                    }
                }

                @Override
                public void onRationaleNeeded(FeaturePermissionRequest request, int requestCode, String permission[]) {

                }
            });

            // Add permissions for request
            for(String p : permissions) {
                permissionRequest.addPermission(p);
            }
        }

        // Start to request, wait for result call back.
        permissionRequest.startRequest(0x0);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 0x0 matches the one markAsRead passes to startRequest; other codes fall through.
        switch(requestCode) {
            case 0x0: {
                permissionRequest.handleResult(requestCode, permissions, grantResults);
                break;
            }
            default: {
                break;
            }
        }
    }

}
