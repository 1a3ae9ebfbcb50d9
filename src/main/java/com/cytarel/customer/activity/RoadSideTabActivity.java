/*
 * Builds the roadside-assistance screen as three tabs: service content, notes and location
 * reference. Each tab hosts its own activity through an Intent, and a back button returns to
 * FunctionList and closes this screen.
 */
package com.cytarel.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cytarel.common.CTabActivity;
import com.cytarel.common.activity.FunctionList;
import com.cytarel.main.R;

/**
 * 道路救援首頁<br>
 * 功能說明：<br>
 * 1. tab，包含服務內容、注意事項、位置參考<br>
 */
public class RoadSideTabActivity extends CTabActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitleText("道路救援");

        // The listener reuses the inherited intent field. It is retargeted to FunctionList only at
        // click time, so whatever the tab setup below left in it is overwritten then.
        this.setPrimaryAction(this.getString(R.string.go_back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent.setClass(RoadSideTabActivity.this, FunctionList.class);
                RoadSideTabActivity.this.startActivity(intent);
                RoadSideTabActivity.this.finish();
            }
        });
        // Only the primary back action is shown; the second action slot is hidden.
        this.hideSecondButton();

        // 服務內容
        intent = new Intent().setClass(this, RoadSideServiceActivity.class);
        // The tag string identifies the tab within the TabHost, while the indicator text is what
        // the user sees.
        tabSpec = tabHost.newTabSpec("RoadSideService").setIndicator("服務內容", null).setContent(intent);
        tabHost.addTab(tabSpec);

        // 注意事項
        intent = new Intent().setClass(this, RoadSideAttentionActivity.class);
        tabSpec = tabHost.newTabSpec("RoadSideAttention").setIndicator("注意事項", null).setContent(intent);
        tabHost.addTab(tabSpec);

        // 位置參考
        intent = new Intent().setClass(this, RoadSideLocationActivity.class);
        tabSpec = tabHost.newTabSpec("RoadSideLocation").setIndicator("位置參考", null).setContent(intent);
        tabHost.addTab(tabSpec);

        // Index 0 is the first tab added, the service-content tab, so the screen always opens on
        // it.
        tabHost.setCurrentTab(0);
    }
}
