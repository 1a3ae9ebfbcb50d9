/*
 * Tap-anywhere screen on the safety path. A click on the root layout opens FunctionList and
 * finishes this screen. Back asks whether to leave the app and ends the process on confirm.
 */
package com.cytarel.common.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;

import com.cytarel.main.R;

public class HomeSafeTwoActivity extends Activity {
	private Context context;
	LinearLayout mainLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.homesafetwo);
		
		context = HomeSafeTwoActivity.this;
		
		
		// The listener sits on the layout with id linearLayout0, so taps reach it only where no
		// child view consumes them.
		mainLayout = (LinearLayout)findViewById(R.id.linearLayout0);
		mainLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent();
				intent.setClass(HomeSafeTwoActivity.this, FunctionList.class);
				HomeSafeTwoActivity.this.startActivity(intent);
				HomeSafeTwoActivity.this.finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		
		new AlertDialog.Builder(context)						
			.setTitle("離開 範例保險 APP")
			.setPositiveButton("確定", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					
					// Confirm runs the normal back handling, which finishes this screen, and then
					// ends the process with System.exit. Cancel only closes the dialog.
					HomeSafeTwoActivity.super.onBackPressed();
					System.exit(0);
				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					
				}
			})
			.show();
	}
}
