/*
 * Splash for the safety path. It draws three equal rows, with the app title in the top row and the
 * version in the bottom-right corner. The title stays hidden at first and fades in after one
 * second. After two seconds the screen opens HomeSafeTwoActivity and finishes. HomeActivity and
 * BeforeHomeActivity send the user here when the stored choice is Y.
 */
package com.cytarel.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.cytarel.main.R;

public class HomeSafeOneActivity extends Activity {

	private Context context;
	private LinearLayout mainLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.homesafeone);
		
		context = HomeSafeOneActivity.this;
		
		mainLayout = (LinearLayout)this.findViewById(R.id.main_layout);
		// The three rows stack top to bottom.
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		
		
		LinearLayout layout1 = new LinearLayout(this);
		LinearLayout layout2 = new LinearLayout(this);
		LinearLayout layout3 = new LinearLayout(this);
		
		final TextView appVersion = new TextView(this);
		
		try {
			PackageInfo packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

			// Here the version name is parsed as a float before display, so 1.2 shows as 1.2 and 2
			// shows as 2.0. A name that is not a plain number, such as 1.2.3, throws
			// NumberFormatException, which is printed and leaves the version text empty.
			appVersion.setText(String.valueOf(Float.parseFloat(packInfo.versionName)));

		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		
		appVersion.setTextColor(R.color.black);

		
		// With weight 1 on each row inside the vertical parent, the height is split into thirds.
		layout1.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f));
		layout2.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f));
		layout3.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f));

		// The title sits at the bottom centre of the top row and the version at the bottom-right
		// of the bottom row, and the middle row stays empty.
		layout1.setGravity(Gravity.CENTER | Gravity.BOTTOM);
		layout2.setGravity(Gravity.CENTER | Gravity.TOP);
		layout3.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
		
		
		mainLayout.addView(layout1);
		mainLayout.addView(layout2);
		mainLayout.addView(layout3);
		
		final TextView appTitle = new TextView(this);

			appTitle.setText("行車御守");
			appTitle.setTextSize(30);
			appTitle.setTextColor(R.color.black);
			
			appTitle.setPadding(0, 0, 0, 20);
			// Invisible rather than gone, so the title keeps its space and appears without
			// shifting the layout.
			appTitle.setVisibility(View.INVISIBLE);
		
		layout3.addView(appVersion);
		layout1.addView(appTitle);
		
		// The first timer fires one second after onCreate, and its one-second fade ends at two
		// seconds.
		new Handler().postDelayed(new Runnable() {

				
				@Override
				public void run() {
						appTitle.startAnimation(createFadeAnimation(0, 1, 1000));
						appTitle.setVisibility(View.VISIBLE);
				}
			}, 1000);
		
		
		// Counted from onCreate as well, so the next screen opens two seconds after this one
		// starts, just as the fade completes.
		new Handler().postDelayed(new Runnable() {

				
				@Override
				public void run() {
					HomeSafeOneActivity.this.startActivity(new Intent(HomeSafeOneActivity.this, HomeSafeTwoActivity.class));
					HomeSafeOneActivity.this.finish();
				}
			}, 2000);
		
	}
	
	// Always fades from 0 to 1; min and max are not used
	public AlphaAnimation createFadeAnimation(float min, float max, long duration) {
		final AlphaAnimation alpha = new AlphaAnimation(0, 1);
		// The duration is in milliseconds, so the 1000 passed in gives one second.
		alpha.setDuration(duration);
		return alpha;
	}

}
