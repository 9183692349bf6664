/*
 * Shows a web page whose address and toolbar title arrive as string resource names in the
 * launching Intent. onCreate inflates the layout, resolves both names to strings, then loads the
 * address into a JavaScript-enabled WebView. A plain WebViewClient makes links open inside the
 * view. The title and the up button are applied in onResume, so they are set again on every
 * resume. configureParams must run before configureWebView because the address is read there.
 */
package com.gallavik.aristocrazy;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gallavik.aristocrazy.base.BaseActivity;
import com.gallavik.utils.AristoToolbar;
import com.gallavik.utils.ResourcesUtils;

public class ActivityWebView extends BaseActivity {

    public static final String URL_RESOURCE_NAME = "url_resource";
    public static final String TITLE_RESOURCE_NAME = "title_resource";

    private String url;
    private String title;
    private WebView mWebview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webpage);

        setupUi();
        configureParams();
        configureWebView();
    }

    private void setupUi() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        configureActionBar();
    }

    private void configureParams() {
        Intent intent = getIntent();
        if (intent != null) {
            // The extras hold resource names, not text; ResourcesUtils turns each name into an id
            // that getString resolves. With no Intent, url and title stay null.
            url = getString(ResourcesUtils.getStringResourceId(intent.getStringExtra(URL_RESOURCE_NAME), this));
            title = getString(ResourcesUtils.getStringResourceId(intent.getStringExtra(TITLE_RESOURCE_NAME), this));
        }
    }

    private void configureWebView() {
        mWebview = (WebView) findViewById(R.id.webView);
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.setWebViewClient(new WebViewClient());
        mWebview.loadUrl(url);
    }

    private void configureActionBar() {
        // A null title, as when there was no Intent, leaves the toolbar untouched.
        if (title != null) {
            toolbar = (AristoToolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            setActionBarTitle(title.toUpperCase(), false);

            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.show();
            }
        }
    }
}
