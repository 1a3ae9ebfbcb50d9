/*
 * Tab host screen with the same custom title bar as the detail bases. onCreate requests the title
 * feature, inflates the tab layout, binds the two title buttons and the title view, and hooks tab
 * changes so that the selected tab's label is highlighted. The protected tabSpec and intent fields
 * are left for subclasses, and tabHost is set by onCreate.
 */
package com.cytarel.common;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;
import android.widget.TextView;

import com.cytarel.main.R;

public class CTabActivity extends TabActivity {

	private final String className = this.getClass().getName();
	
	private Window window;
	/**
	 * Null until onCreate calls getTabHost.
	 */
	public TabHost tabHost;
	protected TabHost.TabSpec tabSpec;
	protected Intent intent;
	
	protected Button actionButton1;
	protected Button actionButton2;
	protected TextView titleView;
	
	private void bindButton(Button button, CharSequence text, OnClickListener onClickListener) {
		button.setText(text);
		button.setOnClickListener(onClickListener);
	}
	
	public void hideSecondButton() {
		actionButton2.setVisibility(View.INVISIBLE);
	}
	
	public void setPrimaryAction(CharSequence text, OnClickListener onClickListener) {
		bindButton(actionButton1, text, onClickListener);
	}
	
	public void setTitleText(String title) {
		titleView.setText(title);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.tab_activity_layout);

		window = getWindow();
		window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
		
		actionButton1 = (Button) findViewById(R.id.actionBtn_01);
		actionButton2 = (Button) findViewById(R.id.actionBtn_02);
		titleView = (TextView) findViewById(R.id.titleTV);
		
		// getTabHost needs the tab layout to hold a TabHost with the platform id
		// android.R.id.tabhost.
		tabHost = getTabHost();
		// Highlight the title of the selected tab, show the others in white
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				// Each tab indicator is searched for the platform title TextView. Only the tab at
				// the current index gets the orange RGB 240,105,0, and every other tab is set back
				// to white, so one pass also clears the previous highlight.
				final TabWidget tabWidget = tabHost.getTabWidget();
				
				for (int i = 0; i < tabWidget.getChildCount(); i++) {
					View view = tabWidget.getChildAt(i);
					TextView tv = (TextView)view.findViewById(android.R.id.title);
					
					if (i == tabHost.getCurrentTab()) {
						tv.setTextColor(Color.rgb(240, 105, 0));
					} else {
						tv.setTextColor(Color.WHITE);
					}
				}
			}
		});
	}
	
}
