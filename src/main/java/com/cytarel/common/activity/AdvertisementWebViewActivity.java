/*
 * Shows a web page, whose address arrives as the advUrl intent extra, inside the detail-screen
 * frame. onCreate reads the address and sets up the title bar with a back button and the second
 * button hidden. onStart then calls loadContent, which swaps in the web layout, configures the
 * WebView and loads the address.
 */
package com.cytarel.common.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cytarel.common.BaseDetailActivity;
import com.cytarel.main.R;

import cz.msebera.android.httpclient.cookie.Cookie;

public class AdvertisementWebViewActivity extends BaseDetailActivity {
	private Context context;
	private WebView webView;
	private String advUrl;
	private final String title = "活動訊息";
	public static Cookie sharedCookie;
	private String authPath =  "/bcauth/";
	@Override
	public String loadContent() {
			// Replacing the content view discards any earlier WebView. Because this runs from
			// onStart, each return to this screen rebuilds and reloads the page.
			this.setContentView(R.layout.web_context_layout);
		
			webView = (WebView)findViewById(R.id.web_content);
			
			WebSettings webSetting = webView.getSettings();
			webSetting.setSavePassword(false);
			webSetting.setSaveFormData(false);
			webSetting.setJavaScriptEnabled(true);
			webSetting.setSupportZoom(true);

			// Setting a WebViewClient, even an empty one, keeps link navigation inside this
			// WebView instead of handing it to an outside browser.
			webView.setWebViewClient(new WebViewClient(){

			});
			// Show JavaScript alerts as native dialogs
			webView.setWebChromeClient(new WebChromeClient(){
					@Override
					public boolean onJsAlert(WebView view, String url, String message,
							JsResult result) {
						new AlertDialog.Builder(view.getContext())          
		             .setMessage(message)          
		             .setCancelable(true)                             
		             .show();                           
							// The result is confirmed at once, so the page script continues while
							// the dialog is still open. Returning true tells the WebView the alert
							// is handled.
							result.confirm();                            
							return true;                              
					}
			
			});

			webView.loadUrl(advUrl);

		return null;
	}
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		
		Bundle bundle = getIntent().getExtras();
		// getExtras returns null when the intent carries no extras, so this screen must be started
		// with a bundle holding advUrl.
		advUrl = bundle.getString("advUrl");
		
		setButtonAction(getString(R.string.back_home), new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Runs the framework back handling directly, which finishes this screen.
				AdvertisementWebViewActivity.super.onBackPressed();
			}
		});
		setSecondButtonHidden(true);
		setTitle(title);

		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		try {
			loadContent();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
