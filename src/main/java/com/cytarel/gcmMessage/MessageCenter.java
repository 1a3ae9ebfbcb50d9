/*
 * Shows the push-message list. On create it binds a ListView to a MessageAdapter, then asks for
 * the phone-state permission. Only once that is granted does it ask MessageManager for the list,
 * which comes back through onResult and is appended to the adapter. Tapping a row updates it
 * locally and opens MessageDetail with the message fields as extras. The permission request is
 * kept in a field so onRequestPermissionsResult can route the system's answer for request code 0x0
 * back to it; refusing shows a toast and closes the screen.
 */
package com.cytarel.gcmMessage;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cytarel.common.BaseDetailActivity;
import com.cytarel.main.R;

import java.util.ArrayList;

import app.permission.FeaturePermissionRequest;
import tw.renrelin.gcmmodule.gson.model.MessageInfo;
import tw.renrelin.gcmmodule.gson.model.MessageListResponse;
import tw.renrelin.gcmmodule.msg.MessageListCallback;
import tw.renrelin.gcmmodule.msg.MessageManager;
import tw.renrelin.gcmmodule.gcm.ResultCode;

public class MessageCenter extends BaseDetailActivity implements MessageListCallback {
    private static final String TAG = MessageCenter.class.getName();
    private Context context;
    private ListView listView;
    private MessageAdapter adapter;
    private TextView emptyView;
    private FeaturePermissionRequest permissionRequest;

    @Override
    public String getScreenName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.listview);

        setTitle("訊息中心");

        initListView();

        initActions();
    }

    /**
     * Requires setContentView to have run, since both views come from the inflated listview
     * layout. loadMessages is started last so the adapter is already attached when results arrive.
     */
    private void initListView() {
        emptyView = (TextView) findViewById(R.id.tv_no_data);
        adapter = new MessageAdapter(this);
        listView = (ListView) findViewById(R.id.list_view);
        listView.setFastScrollEnabled(true);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's read value is changed in the adapter and the list redrawn before the
                // detail screen opens, so the list shows the change on return.
                adapter.getMessage(position).readDateTime = "0";
                adapter.notifyDataSetChanged();
                Intent intent = new Intent();
                Bundle bundle = new Bundle();

                // Fetched again after the change above, so the bundle sees the updated
                // readDateTime.
                MessageInfo info = adapter.getMessage(position);

                bundle.putString("id", info.messageId);
                bundle.putString("title", info.pushTitle);
                bundle.putString("content", info.pushContent);
                bundle.putString("sendDateTime", info.sendDateTime);
                bundle.putString("targetUrl", info.targetUrl);

                // MessageDetail reads not_read to decide whether to call the mark-as-read API for
                // this message id.
                bundle.putBoolean("not_read", info.readDateTime == null || info.readDateTime == "0");

                intent.putExtras(bundle);
                intent.setClass(context, MessageDetail.class);
                startActivity(intent);
            }
        });

        loadMessages();
    }

    @Override
    public void onResult(ResultCode resultCode, MessageListResponse response) {
        // A null response, a null list or an empty list all show the empty-view text and leave the
        // adapter unchanged.
        if (response == null || response.results == null || response.results.size() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        // Hidden again on any non-empty result.
        emptyView.setVisibility(View.GONE);
        // Messages are appended rather than replacing rows; loadMessages runs only from onCreate
        // here.
        for (MessageInfo message : response.results) {
            adapter.addMessage(message);
        }
    }

    private void initActions() {
        setButtonAction(getString(R.string.go_back), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The second button carries no text; its look comes from the settings icon set below, and
        // it opens MessageSettings.
        setSecondButtonAction("", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(context, MessageSettings.class);
                startActivity(intent);
            }
        });

        actionButton2.setBackgroundResource(R.drawable.ic_msg_settings);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    // load messages
    private void loadMessages() {
        // The request object is built once and reused, so a later call only restarts the request.
        if (permissionRequest == null) {
            final ArrayList<String> permissions = new ArrayList<String>();
            permissions.add(Manifest.permission.READ_PHONE_STATE);

            permissionRequest = new FeaturePermissionRequest(this, false, new FeaturePermissionRequest.FeatureCallback() {
                @Override
                public void onCanceled(FeaturePermissionRequest request, int requestCode) {
                    Log.w(TAG, "Get Msg List Request feature permissions request is canceled by user!");
                    Toast.makeText(context, "因您拒絕授予本功能必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
                    finish();
                }

                @Override
                public void onResult(FeaturePermissionRequest request, int requestCode, ArrayList<String> permissionGranted, ArrayList<String> permissionDenied) {
                    // Handle result
                    android.support.v4.util.ArraySet<String> requested = new android.support.v4.util.ArraySet<String>(permissions);
                    android.support.v4.util.ArraySet<String> approved = new android.support.v4.util.ArraySet<String>(permissionGranted);
                    // Comparing as sets means the list API is called only when every requested
                    // permission, here just READ_PHONE_STATE, is in the granted list; any denial
                    // takes the else branch.
                    if (requested.equals(approved)) {
                        // call get message list api
                        MessageManager.getInstance().loadMessages(context, MessageCenter.this);
                    } else {
                        Toast.makeText(context, "因您拒絕授予本功能必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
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
        // Code 0x0 matches the one passed to startRequest in loadMessages; other codes are ignored
        // here.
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
