/*
 * Shows the tag subscription screen. After the phone-state permission is granted, it creates a
 * TagAdapter, attaches it to the list and asks TagManager for the tags. TagManager answers through
 * onResult, which orders the tags as each root followed by its own sub-tags and appends them to
 * the adapter, whose toggles then handle subscribing. If the permission is refused or the request
 * is cancelled, a toast is shown and the screen finishes without loading anything.
 */
package com.cytarel.gcmMessage;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.util.ArraySet;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import app.permission.FeaturePermissionRequest;

import com.cytarel.common.BaseDetailActivity;
import com.cytarel.main.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.renrelin.gcmmodule.gson.model.TagInfo;
import tw.renrelin.gcmmodule.gson.model.TagListResponse;
import tw.renrelin.gcmmodule.gcm.ResultCode;
import tw.renrelin.gcmmodule.tag.TagListCallback;
import tw.renrelin.gcmmodule.tag.TagManager;

public class MessageSettings extends BaseDetailActivity implements TagListCallback {
    private final static String TAG = MessageSettings.class.getName();

    private ListView listView;
    private TagAdapter adapter;
    private Context context;

    private FeaturePermissionRequest permissionRequest;

    @Override
    public String getScreenName() {
        return null;
    }

    /**
     * Runs only from the granted permission callback. The adapter created here is the one onResult
     * fills with tags.
     */
    private void bindListView() {
        TagManager tagManager = TagManager.getInstance();
        tagManager.loadTags(context, this);
        adapter = new TagAdapter(this);

        listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(adapter);
    }

    private void setupToolbar() {
        setButtonAction(getString(R.string.go_back), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        setSecondButtonHidden(true);
    }

    /**
     * The request object is built once and reused. startRequest uses code 0, which
     * onRequestPermissionsResult forwards to handleResult.
     */
    private void requestPermissions() {
        if (permissionRequest == null) {
            final ArrayList<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.READ_PHONE_STATE);

            permissionRequest = new FeaturePermissionRequest(this, false, new FeaturePermissionRequest.FeatureCallback() {

                @Override
                public void onRationaleNeeded(FeaturePermissionRequest request, int requestCode, String[] denied) {
                }

                @Override
                public void onCanceled(FeaturePermissionRequest request, int requestCode) {
                    Log.w(TAG, "Get tag list Request feature permissions request is canceled by user!");
                    Toast.makeText(MessageSettings.this, "因您拒絕授予本功能必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
                    finish();
                }

                @Override
                public void onResult(FeaturePermissionRequest request, int requestCode, ArrayList<String> granted, ArrayList<String> denied) {
                    // Set equality ignores order, so the tag list loads only when the granted
                    // permissions equal the requested ones.
                    ArraySet<String> requested = new ArraySet<String>(permissions);
                    ArraySet<String> approved = new ArraySet<String>(granted);

                    if (requested.equals(approved)) {
                        bindListView();
                    } else {
                        Toast.makeText(MessageSettings.this, "因您拒絕授予本功能必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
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
        context = this;

        setContentView(R.layout.listview);
        setTitle("訊息分類訂閱");
        setupToolbar();
        requestPermissions();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onResult(ResultCode resultCode, TagListResponse response) {
        // Tags are grouped in one pass. A parentId of -1 marks a root, any parentId of 0 or more
        // files the tag under that parent's id, and a parentId below -1 drops the tag. parentId
        // and tagId must parse as integers, or parseInt throws NumberFormatException.
        Map<Integer, List<TagInfo>> subTagMap = new HashMap<Integer, List<TagInfo>>();
        List<TagInfo> rootTags = new ArrayList<TagInfo>();
        // A null response adds nothing and leaves the list empty.
        if (response != null) {
            for (TagInfo tagInfo : response.results) {
                if (Integer.parseInt(tagInfo.parentId) == -1) {
                    rootTags.add(tagInfo);
                } else if (Integer.parseInt(tagInfo.parentId) > -1) {

                    List<TagInfo> subTagInfos = subTagMap.get(Integer.parseInt(tagInfo.parentId));
                    if (subTagInfos == null) {
                        subTagInfos = new ArrayList<TagInfo>();
                    }
                    subTagInfos.add(tagInfo);
                    // put stores the same list again; it matters only when the list was just
                    // created.
                    subTagMap.put(Integer.parseInt(tagInfo.parentId), subTagInfos);
                }
            }

            // Roots keep their server order, and each root is followed by its own sub-tags in
            // their server order. For example, roots A (id 1) and B (id 2) with sub-tags x (parent
            // 2) and y (parent 1) give A, y, B, x. A sub-tag whose parent is not a root never
            // reaches the adapter.
            for (TagInfo rootTag : rootTags) {
                adapter.addTag(rootTag);
                List<TagInfo> tagInfos = subTagMap.get(Integer.parseInt(rootTag.tagId));
                // a root tag may have no sub tags
                if (tagInfos == null) {
                    continue;
                }
                for (TagInfo tagInfo : tagInfos) {
                    adapter.addTag(tagInfo);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 0 is routed to the permission helper.
        switch (requestCode) {
            case 0:
                permissionRequest.handleResult(requestCode, permissions, grantResults);
                break;

            default:
                break;
        }
    }

}
