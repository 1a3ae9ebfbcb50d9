/*
 * Base for tab-content pages: it removes the window title before the subclass's setContentView
 * runs and asks each page for a screen name.
 */
package com.cytarel.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * Base of the pages shown as tab contents (RoadSideTabActivity); they have no title bar of their
 * own, the tab host's title bar stays above them.
 */
public abstract class PageStyleActivity extends Activity {

	/**
	 * Simple class name of the concrete subclass, not of this base class, so it works as a
	 * per-page log tag.
	 */
	protected final String TAG = this.getClass().getSimpleName();

	public abstract String getScreenName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before the subclass calls setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
}
