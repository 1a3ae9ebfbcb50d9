/*
 * Lets the user share the app: a button opens a dialog offering Facebook, LINE or copying a
 * download link. For Facebook or LINE the code first checks that the target app is installed, then
 * sends it a plain-text ACTION_SEND. Copying places the link text on the clipboard. A started
 * share or copy closes the dialog, while a missing app only shows a toast and leaves the dialog
 * open.
 */
package com.cytarel.BasicSetting;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.cytarel.common.BaseDetailActivity;
import com.cytarel.main.R;

import java.util.ArrayList;
import java.util.List;

//分享行車御守

public class ShareApp_Activity extends BaseDetailActivity implements View.OnClickListener {
	private Button shareButton;
	@SuppressWarnings("unused")
	private Context context;

	private Dialog shareDialog;
	private Button cancelButton;
	private ImageView facebookButton;
	private ImageView lineButton;
	private ImageView copyButton;

	@SuppressLint("NewApi")
	private void copyToClipboard(final String text) {
        // Before API 11 only the older text clipboard exists; from API 11 on, the text is wrapped
        // in a ClipData with a fixed label.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
            final android.text.ClipboardManager clipboard =
                    (android.text.ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        }else{
            final android.content.ClipboardManager clipboard =
                    (android.content.ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
            final android.content.ClipData clip = android.content.ClipData.newPlainText("text label", text);
            clipboard.setPrimaryClip(clip);
        }
	}

	//繪製分享行車御守頁面

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.share_app_layout);
		setTitle("分享行車御守");
		bindViews();
		setUpToolbar();
	}

	private void bindViews() {
		shareButton = (Button)findViewById(R.id.button_share);
		shareButton.setOnClickListener(this);
		// The dialog is built once here and reused; its four controls share this activity as their
		// click listener, so onClick tells them apart by identity.
		shareDialog = new Dialog(this,R.style.actiondialog);
		shareDialog.setContentView(R.layout.share_option_layout);
		cancelButton = (Button)shareDialog.findViewById(R.id.button_cancel);
		facebookButton = (ImageView)shareDialog.findViewById(R.id.imageview_fb);
		lineButton = (ImageView)shareDialog.findViewById(R.id.imageview_line);
		copyButton = (ImageView)shareDialog.findViewById(R.id.imageview_copy);

		cancelButton.setOnClickListener(this);
		facebookButton.setOnClickListener(this);
		lineButton.setOnClickListener(this);
		copyButton.setOnClickListener(this);
	}

	/**
	 * Gathers the package names of all installed packages and checks for an exact match; a null
	 * package list gives false.
	 */
	private boolean isAppInstalled(String packageName) {

		final PackageManager pm = getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		List<String> packageNames = new ArrayList<String>();
		if(packages != null) {
			for(int i=0; i<packages.size(); i++){
				packageNames.add(packages.get(i).packageName);
			}
		}
		return packageNames.contains(packageName);
	}

	private void setUpToolbar() {
		setButtonAction(getString(R.string.go_back),new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		setSecondButtonHidden(true);
	}

	@Override
	public String getScreenName() {
		return null;
	}

	@Override
	public void onBackPressed() {
		Intent mIntent = new Intent();
			mIntent.setClass(this,BasicSettingActivity.class);
			startActivity(mIntent);
			this.finish();         
	}

	@Override
	public void onClick(View v) {
		
		// Views are compared by reference against the fields set in bindViews.
		if(v == shareButton) {
			shareDialog.show();
		}else {
			if(v == cancelButton) {
				shareDialog.dismiss();
			}else {
				Intent intent;
				if(v == facebookButton) {
					// A missing app returns early, which skips the dismiss at the end.
					if(!this.isAppInstalled("com.facebook.katana")) {
						Toast.makeText(this, "您尚未安裝Facebook App,無法分享!!", Toast.LENGTH_LONG).show();
						return;
					}else {
						intent = new Intent();
						intent.setType("text/plain");
						intent.setAction(Intent.ACTION_SEND);
						intent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.share_app_fb));
						intent.setPackage("com.facebook.katana");
						startActivity(intent);
					}
				}else if(v == lineButton) {
					if(!this.isAppInstalled("jp.naver.line.android")) {
						Toast.makeText(this, "您尚未安裝Line App,無法分享!!", Toast.LENGTH_LONG).show();
						return;
					}else {
						intent = new Intent(Intent.ACTION_SEND);
						// LINE is targeted by an explicit component, its chat picker activity,
						// while Facebook is targeted only by package.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.setClassName("jp.naver.line.android", "jp.naver.line.android.activity.selectchat.SelectChatActivity");
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT,  this.getString(R.string.share_app_line));
						startActivity(intent);
					}	
				}else if(v == copyButton) {
					copyToClipboard(this.getString(R.string.share_app_link));
					Toast.makeText(this, "已複製下載連結到剪貼簿!!", Toast.LENGTH_LONG).show();
				}else {
					// Any other view returns without closing the dialog.
					return;
				}
			
				// Reached only after a share was started or the link was copied.
				shareDialog.dismiss();
			}
		}
	}

}
