/*
 * Gives screens a shared custom title bar. onCreate requests the custom-title feature before any
 * layout exists. The subclass's setContentView call then installs window_title and looks up the
 * bar's two buttons, the title text and the unread hint into fields. The setters for the title,
 * buttons, hint and home-page mode act on those fields, so they work only after that call.
 * initTitleBar should run after the buttons are given listeners, because it hides any button still
 * without one.
 */
package com.cytarel.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.cytarel.main.R;

/**
 * FragmentActivity base with its own title bar (window_title): the title, a left button, a right
 * button with the unread-message hint, and a home-page mode without the left button.
 */
public abstract class BaseActivity extends FragmentActivity {

	/**
	 * Left button of the bar; it stays null until setContentView has run, like the other view
	 * fields.
	 */
	protected Button actionButton1;
	protected Button actionButton2;
	protected TextView titleView;
	private View messageHint;

	/**
	 * Analytics name of the screen; null unless a subclass gives one.
	 */
	public String getAnalyticsName() {
		return null;
	}

	/**
	 * Shared by both button setters: sets the label and the click action in one step.
	 */
	private void bindButton(Button button, CharSequence text, OnClickListener onClickListener) {
		button.setText(text);
		button.setOnClickListener(onClickListener);
	}

	// The left button
	public void setTitleBarButton(String text, OnClickListener onClickListener) {
		bindButton(actionButton1, text, onClickListener);
	}

	// An empty label makes the right button the message icon.
	public void setRightButton(String text, OnClickListener onClickListener) {
		bindButton(actionButton2, text, onClickListener);
		// Only an empty label swaps the background; a non-empty label leaves the current
		// background as it is.
		if (text.length() == 0) {
			actionButton2.setBackgroundResource(R.drawable.notification_read);
		}
	}

	// View.VISIBLE shows the unread hint on the right button, View.INVISIBLE hides it.
	public void setMessageHintVisibility(int visibility) {
		messageHint.setVisibility(visibility);
	}

	// The home page has no left (back) button.
	public void setHomePage(boolean homePage) {
		// INVISIBLE rather than GONE, so the left slot keeps its space and the title does not
		// shift.
		actionButton1.setVisibility((homePage) ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Hides the title bar buttons that were given no action.
	 */
	public void initTitleBar() {
		// hasOnClickListeners is true only after setTitleBarButton or setRightButton has bound a
		// listener. Call this after those setters: binding a listener later does not make a hidden
		// button visible again.
		if (!actionButton1.hasOnClickListeners()) {
			actionButton1.setVisibility(View.INVISIBLE);
		}
		if (!actionButton2.hasOnClickListeners()) {
			actionButton2.setVisibility(View.INVISIBLE);
		}
	}

	public void gotoActivity(Class<? extends Activity> cls) {
		startActivity(new Intent(this, cls));
	}

	@Override
	public void setTitle(CharSequence title) {
		// Writes into the custom bar's TextView instead of the window's own title, so it needs
		// setContentView to have run first.
		titleView.setText(title);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before the subclass calls setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	}

	/**
	 * The title layout is installed with the content, so the title bar is there once the subclass
	 * has set its layout.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// The title layout is set after the content, and the lookups below follow it because its
		// views cannot be found before this call.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);

		actionButton1 = (Button) findViewById(R.id.actionBtn_01);
		actionButton2 = (Button) findViewById(R.id.actionBtn_02);
		titleView = (TextView) findViewById(R.id.titleTV);
		messageHint = findViewById(R.id.messageHint);
	}
}
