/*
 * onCreate builds the page in order: it sets the layout, which lets the base class adopt the
 * toolbar, then wires the WebView's clients and the progress bar, sets the title and loads the
 * URL. Subclasses change link handling by overriding getWebViewClient, and reach the view through
 * webView or getWebView.
 */
package com.jalrono.lib.components.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.jalrono.lib.components.R;

/**
 * A page in a WebView under a progress bar. The extra KEY_TITLE sets the action bar title and
 * KEY_URL the page to load; a subclass that loads its own page passes no KEY_URL.
 */
public class GenericWebViewActivity extends BaseAppCompatActivity {

    public static final String KEY_TITLE = "KEY_TITLE";
    public static final String KEY_URL = "KEY_URL";

    protected WebView webView;
    protected ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cmp_activity_generic_web_view);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        webView = (WebView) findViewById(R.id.web_view);
        // JavaScript is on for every page this screen shows, including a subclass's own.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(getWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // INVISIBLE at 100 hides the bar but keeps its space in the layout.
                progressBar.setVisibility(newProgress == 100 ? View.INVISIBLE : View.VISIBLE);
            }
        });

        ActionBar actionBar = getSupportActionBar();
        // Null when the layout has no toolbar and the theme gives no action bar; the title extra
        // is then ignored.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (getIntent().hasExtra(KEY_TITLE)) {
                actionBar.setTitle(getIntent().getStringExtra(KEY_TITLE));
            }
        }
        String url = getIntent().getStringExtra(KEY_URL);
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Called once in onCreate, after the view is found; the client an override returns handles
     * every link the page opens.
     */
    protected WebViewClient getWebViewClient() {
        return new ExternalLinkWebViewClient();
    }

    /**
     * Web links open in the WebView; any other scheme (tel:, mailto:, market:, intent:) goes to the
     * app that handles it, and is dropped when none does.
     */
    protected static class ExternalLinkWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("http:") || url.startsWith("https:")) {
                // false lets the WebView load the link itself.
                return false;
            }
            try {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            // true is returned whether or not an app took the link, so the WebView never tries a
            // non-web scheme itself.
            return true;
        }
    }
}
