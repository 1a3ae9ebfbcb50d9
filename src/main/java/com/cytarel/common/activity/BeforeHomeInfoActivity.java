/*
 * Info screen whose text and back key both reopen BeforeHomeActivity and finish this screen, so
 * the user returns to the choice screen instead of leaving through whatever lies below in the
 * task.
 */
package com.cytarel.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.cytarel.main.R;

/**
 * Explains the two launch choices of BeforeHomeActivity; its button and back lead to that choice
 * screen again, since it was finished when this one opened.
 */
public class BeforeHomeInfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.beforehome_info);

		((TextView)findViewById(R.id.textView1)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {

		// The start comes before finish; without it, back would drop to the task's previous screen
		// instead of the choice screen.
		startActivity(new Intent(this, BeforeHomeActivity.class));
		finish();
	}
}
