/*
 * Shows the member registration web page inside this activity. onCreate sets the layout and the
 * two toolbar buttons, then calls bindWebView before setupWebView, which configures the WebView,
 * opens a progress dialog and loads the registration URL. The dialog closes when a page finishes
 * loading.
 */
package com.cytarel.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cytarel.common.BaseDetailActivity;
import com.cytarel.common.activity.FunctionList;
import com.cytarel.main.R;
import com.cytarel.utils.ServiceUrls;

public class RegisterActivity extends BaseDetailActivity implements
        View.OnClickListener {

    private Context context;


    //page elements
    private WebView webView;
    private ProgressDialog progressDialog;

    private void bindWebView() {
        webView = (WebView) this.findViewById(R.id.web_content);
    }

    private void setupWebView() {
        // Caching is off, so each load fetches the page again. JavaScript is enabled, which the
        // refresh button's javascript: URL also depends on.
        WebSettings webSettings = webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // The dialog is created only once here and onPageFinished closes it, so later reloads from
        // the refresh button run without a dialog.
        progressDialog = ProgressDialog.show(this, "請稍後", "開啟網頁中,請稍後!!!");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });

        webView.loadUrl(ServiceUrls.getMemberRegisterUrl());

    }


    @Override
    public String getScreenName() {
        return null;
    }

    /**
     * The hardware back key opens FunctionList before finishing, while the toolbar back button
     * only finishes.
     */
    @Override
    public void onBackPressed() {
        this.startActivity(new Intent(this, FunctionList.class));
        finish();
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        //set content view
        setContentView(R.layout.web_context_layout);
        setButtonAction(getString(R.string.go_back), new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setSecondButtonAction(getString(R.string.webview_refresh), new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads through the page's own JavaScript by calling reload(true) instead of
                // reloading the URL from the app.
                webView.loadUrl("javascript:window.location.reload(true)");
            }
        });
        bindWebView();
        setupWebView();
    }
}
