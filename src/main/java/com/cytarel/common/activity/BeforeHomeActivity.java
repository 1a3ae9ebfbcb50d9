/*
 * Choice screen shown before home. The first two options store the homesafe preference as Y or N
 * and open the matching start screen. The third option opens an info screen, and every option
 * finishes this one. HomeActivity reads the same preference on later launches to decide whether to
 * show this choice again. Back asks for confirmation before leaving the app.
 */
package com.cytarel.common.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.cytarel.main.R;

public class BeforeHomeActivity extends Activity {
	private Context context;
	private SharedPreferences preferences;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.beforehome);
		
		context = BeforeHomeActivity.this;

		//建一個SharedPreferences物件，並依參數建立檔案或打開已有的設定檔
		preferences = getPreferences(MODE_PRIVATE);
		// This file name must match the one HomeActivity reads, or the stored choice would not be
		// found there.
		preferences = getSharedPreferences("cathayins_b2c_Preference", MODE_PRIVATE);
		
		((TextView)findViewById(R.id.textView1)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				//寫入 SharedPreferences 資料
				preferences.edit().putString("homesafe", "Y").commit();
				Intent intent = new Intent();
				intent.setClass(BeforeHomeActivity.this, HomeSafeOneActivity.class);
				BeforeHomeActivity.this.startActivity(intent);
				BeforeHomeActivity.this.finish();
			}
		});
		((TextView)findViewById(R.id.textView2)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				//寫入 SharedPreferences 資料
				preferences.edit().putString("homesafe", "N").commit();
				Intent intent = new Intent();
				intent.setClass(BeforeHomeActivity.this, HomeActivity.class);
				BeforeHomeActivity.this.startActivity(intent);
				BeforeHomeActivity.this.finish();
			}
		});
		((TextView)findViewById(R.id.textView3)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent();
				intent.setClass(BeforeHomeActivity.this, BeforeHomeInfoActivity.class);
				BeforeHomeActivity.this.startActivity(intent);
				// Finishing here means back from the info screen does not return to this choice.
				BeforeHomeActivity.this.finish();
			}
		});
	}


	@Override
	public void onBackPressed() {
		
		// Cancel only dismisses the dialog. Confirm runs the normal back handling and then ends
		// the whole process with System.exit.
		new AlertDialog.Builder(context)						
			.setTitle("離開 範例保險 APP")
			.setPositiveButton("確定", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					
					BeforeHomeActivity.super.onBackPressed();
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
