/*
 * Fragment-capable counterpart of the detail base. onCreate always requests the custom title bar,
 * inflates the detail layout and binds two action buttons and a title view, which the helpers then
 * label, wire or hide. A static Bundle lets screens hand data to each other through
 * setSharedBundle and getSharedBundle.
 */
package com.cytarel.common;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.cytarel.main.R;

public abstract class BaseFragmentActivity extends FragmentActivity {

	protected String className = this.getClass().getName();
	
	private Window window;
	
	protected Button actionButton1;
	protected Button actionButton2;
	protected TextView titleView;
	
	/**
	 * Static, so one bundle is shared by every instance of every subclass and outlives the screen
	 * that set it. It is null until first set.
	 */
	private static Bundle shareBundle;
	
	private void bindButton(Button button, CharSequence text, OnClickListener onClickListener) {
		button.setText(text);
		button.setOnClickListener(onClickListener);
	}
	
	public void setSharedBundle(Bundle bundle) {
		shareBundle = bundle;
	}
	
	public void setButtonBackground(Button button, int icon) {
		button.setBackgroundResource(icon);
	}
	
	public void setButtonAction(CharSequence text, OnClickListener onClickListener) {
		bindButton(actionButton1, text, onClickListener);
	}
	
	public void setSecondButtonAction(CharSequence text, OnClickListener onClickListener) {
		bindButton(actionButton2, text, onClickListener);
	}
	
	@Override
	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}
	
	/**
	 * INVISIBLE keeps the button's space in the title bar, unlike GONE.
	 */
	public void hideSecondButton() {
		actionButton2.setVisibility(View.INVISIBLE);
	}
	
	public Bundle getSharedBundle() {
		return shareBundle;
	}
	
	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The feature must be requested before setContentView, and setFeatureInt works only after
		// it, or the custom title is not applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.detail_layout);
				
		window = getWindow();
		window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);		
		
		actionButton1 = (Button) findViewById(R.id.actionBtn_01);
		actionButton2 = (Button) findViewById(R.id.actionBtn_02);
		titleView = (TextView) findViewById(R.id.titleTV);
		
	}
	
}
