/*
 * Shows one web page in a WebView with two title-bar buttons: one leaves for the FunctionList
 * screen, and the other reloads the page through JavaScript. onCreate sets the layout and the
 * buttons. findViews must run before setupWebView, because setupWebView reads the webView field
 * that findViews fills. A progress dialog opens while the page loads. The WebViewClient dismisses
 * it when a page finishes, and onDestroy dismisses it again.
 */
package com.cytarel.SafeGuide.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cytarel.common.BaseDetailActivity;
import com.cytarel.common.activity.FunctionList;
import com.cytarel.main.R;

public class SafeGuideActivity extends BaseDetailActivity implements View.OnClickListener {

	private Context context;

	private WebView webView;
	
	private ProgressDialog loadingDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		// 設定 titlebar

		
		setContentView(R.layout.web_context_layout);
		setButtonAction(getString(R.string.webview_back_home),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
		
		setSecondButtonAction(getString(R.string.webview_refresh),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The reload runs as a JavaScript call inside the page, so it depends on
						// setJavaScriptEnabled(true) in setupWebView.
						webView.loadUrl("javascript:window.location.reload(true)");
					}
				});
		
		
		findViews();
		setupWebView();
	
	}

	private void setupWebView() {
		WebSettings webSettings = webView.getSettings();
		
		// Caching is off, so every load and reload fetches the page from the network.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setSupportZoom(true);         // 支援縮放
		webSettings.setBuiltInZoomControls(true); // 顯示放大縮小按鈕
		webSettings.setJavaScriptEnabled(true);   // 支援 JavaScript 語法
		webSettings.setLoadWithOverviewMode(true);// 以概觀方式縮放
		webSettings.setUseWideViewPort(true);     // 以寬螢幕方式載入頁面
		
		
		loadingDialog = ProgressDialog.show(this, "請稍後", "開啟網頁中,請稍後!!!");
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				loadingDialog.dismiss();
			}
		});

		webView.loadUrl("http://classroom.insurer.example/classroom_mobile.asp"); 
	}
	
	@Override
	public void onClick(View v) {
		
	}
	
	@Override
	public void onBackPressed() {
		// Back does not pop the task stack; it opens FunctionList and finishes this activity.
		Intent intent = new Intent(this, FunctionList.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		loadingDialog.dismiss();
		super.onDestroy();
	}

	@Override
	public String getScreenName() {
		return null;
	}
	
	private void findViews(){
		
		webView = (WebView)findViewById(R.id.web_content);
	
	}
}
