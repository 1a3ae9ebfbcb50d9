/*
 * Launch router and splash screen. It reads the stored homesafe choice and goes to
 * BeforeHomeActivity when none is stored, to HomeSafeOneActivity when it is Y, and otherwise draws
 * a splash. The splash splits the screen into three equal rows, with the title in the top row and
 * the app version in the bottom-right corner. It fades the title in after one second and opens
 * FunctionList after two. Each path ends by finishing this activity, so back never returns to it.
 */
package com.cytarel.common.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

@SuppressLint("ResourceAsColor")
public class HomeActivity extends Activity {

	private Context context;
	private LinearLayout mainLayout;
	private SharedPreferences preferences;
	
	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		

				//建一個SharedPreferences物件，並依參數建立檔案或打開已有的設定檔
				preferences = getPreferences(MODE_PRIVATE);
				
				preferences = getSharedPreferences("cathayins_b2c_Preference", MODE_PRIVATE);
				
				// The empty default means the key was never written. For example, a first launch
				// reads "" and goes to the choice screen, a stored Y goes to the safety screens,
				// and any other value, such as N, falls through to the splash.
				String homesafe = preferences.getString("homesafe", "");
	         
				if("".equals(homesafe)){
					

					Intent intent = new Intent();
					intent.setClass(HomeActivity.this, BeforeHomeActivity.class);
					startActivity(intent);
					HomeActivity.this.finish();
				}else{
						if("Y".equals(homesafe)){
							
							Intent intent = new Intent();
							intent.setClass(HomeActivity.this, HomeSafeOneActivity.class);
							startActivity(intent);
							HomeActivity.this.finish();
						}else{
							
			        		// The splash layout is set only on this branch, and the two redirect
			        		// branches finish without drawing anything.
			        		setContentView(R.layout.loading_page);
			 				context = HomeActivity.this;
			 		
			 				mainLayout = (LinearLayout)this.findViewById(R.id.main_layout);
			 				// The three rows stack top to bottom.
			 				mainLayout.setOrientation(LinearLayout.VERTICAL);
			 		
			 				LinearLayout layout1 = new LinearLayout(this);
			 				LinearLayout layout2 = new LinearLayout(this);
			 				LinearLayout layout3 = new LinearLayout(this);
			 				
			 				final TextView appVersion = new TextView(this);
			 		
						try {
							// The version name is shown as given. A lookup failure is only printed
							// and leaves the version text empty.
							PackageInfo packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			 		
							appVersion.setText(String.valueOf(packInfo.versionName));
			 		
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (NameNotFoundException e) {
							e.printStackTrace();
						}
			 		
						appVersion.setTextColor(R.color.black);
						
			 				// With weight 1 on each row inside a vertical parent, the three rows
			 				// split the height into thirds.
			 				layout1.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f));
			 				layout2.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f));
			 				layout3.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f));
			 		
			 				// Gravity puts the title at the bottom centre of the top row and the
			 				// version at the bottom-right of the bottom row, which leaves the
			 				// middle row empty.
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
								// Invisible rather than gone, so the title keeps its place in the
								// row and nothing shifts when it appears.
								appTitle.setVisibility(View.INVISIBLE);
					 		
					 				layout3.addView(appVersion);
					 				
					 				layout1.addView(appTitle);
					 		
					 				// Fade the title in after one second
					 				new Handler().postDelayed(new Runnable() {
										
										@Override
										public void run() {
												// The fade runs for one second, from 1 s to 2 s
												// after onCreate, so it ends just as the second
												// timer opens FunctionList.
												appTitle.startAnimation(createFadeAnimation(0, 1, 1000));
												appTitle.setVisibility(View.VISIBLE);
										}
									}, 1000);
						
							 				// Both delays count from onCreate, not from each
							 				// other, so FunctionList opens two seconds after
							 				// launch.
							 				new Handler().postDelayed(new Runnable() {
												
												@Override
												public void run() {
													HomeActivity.this.startActivity(new Intent(HomeActivity.this, FunctionList.class));
													HomeActivity.this.finish();
												}
											}, 2000);
			
					}
			}

	}
	
	// Always fades from 0 to 1; min and max are not used
	public AlphaAnimation createFadeAnimation(float min, float max, long duration) {
		final AlphaAnimation alpha = new AlphaAnimation(0, 1);
		// The duration is in milliseconds, so the 1000 passed in gives one second.
		alpha.setDuration(duration);
		return alpha;
	}
	
}
