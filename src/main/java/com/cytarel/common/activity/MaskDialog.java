package com.cytarel.common.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cytarel.main.R;

/**
*
* 檔名：MaskDialog.java
* 描述：MaskDialog
*         mask dialog for tips, to describe function
*/
@SuppressLint("Instantiatable")
public class MaskDialog {

	private Dialog dialog;
	/**
	 * 
	 * 建構子
	 */
	public MaskDialog(Activity activity) {
		// Fills the window with mask_view. Tapping btnknow dismisses the dialog.
		dialog =  new Dialog(activity, R.style.mask_view);
		LinearLayout maskView = (LinearLayout) LayoutInflater.from(activity)
				.inflate(R.layout.mask_view, null);
		ImageView btnknow = (ImageView) maskView.findViewById(R.id.btnknow);
		
		// The button slides from +50 px to -150 px on the x axis over one second, looping until
		// the dialog is dismissed.
		Animation animation = new TranslateAnimation(50.0f, -150.0f, 0.0f, 0.0f);
		animation.setDuration(1000);
		animation.setRepeatCount(Animation.INFINITE);
		btnknow.setAnimation(animation);
		animation.startNow();
		
		btnknow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MaskDialog.this.dismiss();
			}
		});

		dialog.setContentView(maskView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		// The options panel drawable is made fully transparent.
		dialog.setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
		
	}
	
	/**
	 * show the mask dailog void
	 */
	public void show(){
		dialog.show();
	}
	
	/**
	 * dimiss void
	 */
	public void dismiss(){
		dialog.dismiss();
	}
}
