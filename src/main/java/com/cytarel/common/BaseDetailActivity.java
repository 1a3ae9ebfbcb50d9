/*
 * Base screen for detail activities. onCreate inflates the shared detail layout with a custom
 * title bar and looks up two action buttons and a title view. Subclasses then label, wire, hide or
 * retitle those views through the helper methods. Those fields are null until onCreate has run, so
 * the button and title helpers must be called from the subclass's super.onCreate onward.
 * Subclasses override loadContent to build their page, and openActivity and openActivityWithExtras
 * start another screen from this one.
 */
package com.cytarel.common;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.cytarel.main.R;

public abstract class BaseDetailActivity extends Activity {

	protected final String className = this.getClass().getName();
	
	protected Button actionButton1;
	protected Button actionButton2;
	protected TextView titleView;
	
	private Boolean useCustomTitle = true;
	private Handler handler;
	
	private Window window;
	
	/**
	 * Content hook: the base builds nothing and returns null, and subclasses override it with
	 * their own page setup.
	 */
	public String loadContent() {
		return null;
	}
	
	/**
	 * Screen name hook; null unless a subclass gives one.
	 */
	public String getScreenName() {
		return null;
	}

	/**
	 * Sets the label and the click listener together. The button must already have been found by
	 * onCreate, or this throws NullPointerException.
	 */
	private void bindButton(Button button, CharSequence text, OnClickListener onClickListener) {
		button.setText(text);
		button.setOnClickListener(onClickListener);
	}
	
	/**
	 * Only an unread count of exactly zero shows the read drawable. Any other value, including a
	 * negative one, selects the unread drawable.
	 */
	public void setNotificationIcon(int unread) {
		if (unread == 0) {
			actionButton1.setBackgroundResource(R.drawable.notification_read);
		}else {
			actionButton1.setBackgroundResource(R.drawable.notification_unread);
		}

	}
	
	
	public void setButtonAction(CharSequence text, OnClickListener onClickListener) {
		bindButton(actionButton1, text, onClickListener);
	}
	
	public void openActivity(Class<? extends Activity> cls) {
		openActivityWithExtras(cls, null);
	}
	
	/**
	 * A null bundle starts the target with no extras, which is how openActivity reuses this
	 * method.
	 */
	public void openActivityWithExtras(Class<? extends Activity> cls, Bundle bundle) {
		Intent intent = new Intent(this, cls);
		
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		
		this.startActivity(intent);
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		
	}
	
	// true hides the button
	public void setActionButton1Hidden(boolean hidden) {
		// INVISIBLE rather than GONE keeps the button's space, so the title bar does not shift
		// when it is hidden.
		actionButton1.setVisibility((hidden) ? View.INVISIBLE : View.VISIBLE);
	}
	
	public void setSecondButtonAction(CharSequence text, OnClickListener onClickListener) {
		bindButton(actionButton2, text, onClickListener);
	}
	
	// true hides the button
	public void setSecondButtonHidden(boolean hidden) {
		actionButton2.setVisibility((hidden) ? View.INVISIBLE : View.VISIBLE);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		String orientation;
		int keyboardStatus = -1;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			orientation = "ORIENTATION_LANDSCAPE";
		}else {
			orientation = "ORIENTATION_PORTRAIT";
		}
		
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			keyboardStatus = Configuration.HARDKEYBOARDHIDDEN_NO;
		} else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
			keyboardStatus = Configuration.HARDKEYBOARDHIDDEN_YES;
		}
		
	}
	
	/**
	 * Writes into the custom title view instead of the window title, so calling setTitle before
	 * onCreate has found titleView throws NullPointerException.
	 */
	@Override
	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		int windowScreen = (useCustomTitle) ? Window.FEATURE_CUSTOM_TITLE : Window.FEATURE_NO_TITLE;
				
		// Only a top-level activity sets up the custom title bar. Inside a parent such as an
		// activity group, only the content view is set. requestWindowFeature must come before
		// setContentView, and setFeatureInt only after it.
		if (getParent() == null) {
			requestWindowFeature(windowScreen);
			setContentView(R.layout.detail_layout);
			window = getWindow();
			window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
		} else {
			setContentView(R.layout.detail_layout);
		}
		
		// These lookups run after the layouts are set. An id missing from the current layout
		// yields null here.
		actionButton1 = (Button) findViewById(R.id.actionBtn_01);
		actionButton2 = (Button) findViewById(R.id.actionBtn_02);
		titleView = (TextView) findViewById(R.id.titleTV);
		
		// Message code 2 runs loadContent on the thread that created the handler, and any
		// exception is printed instead of escaping the message loop.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 2) {
					try {
						loadContent();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
		};
	}
}
