/*
 * Shows the web page of one news item in a WebView, picking the item from the list `AppService`
 * returns by the "index" intent extra, with a toolbar for back, forward, share and view. The
 * progress bar's visibility doubles as the loading flag. `showLoading` runs before every load or
 * history move, and the `WebViewClient`'s `onPageFinished` hides the bar and refreshes the arrow
 * buttons. The scroll callback reads that flag, so the toolbar and action bar stay shown while a
 * page loads or while the user scrolls up, and both hide on a downward scroll. `onCreate` must
 * find the progress bar and web view before `loadNews` runs, because `showLoading` touches the
 * progress bar.
 */
package com.zalbezo.free;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import java.util.HashMap;
import java.util.List;

public class NewsActivity extends AppCompatActivity {
    private static final String TAG = "NewsActivity";

    /**
     * The custom view reports scroll offsets through `mScrollListener`, which is registered in
     * `onCreate`.
     */
    private CustomWebView webView = null;
    private Toolbar toolbar = null;
    private ImageButton leftButton = null;
    private ImageButton rightButton = null;
    private ImageButton shareButton = null;
    private ImageButton viewButton = null;
    private ProgressBar mProgressbar = null;

    /**
     * Each item is a string map, and this screen reads only its "url" key.
     */
    private List<HashMap<String, String>> news = null;
    /**
     * Filled in `onCreate` from the theme's `actionBarSize`, and stays 0 when the theme does not
     * resolve that attribute.
     */
    private int actionBarHeight;
    /**
     * Position in `news`, taken from the intent extra and reset to 0 by `loadNews` when it is out
     * of range.
     */
    private int index = 0;
    private Callback mWebViewCallback = new Callback();

    private CustomWebView.OnScrollChangedCallback mScrollListener = new CustomWebView.OnScrollChangedCallback() {
        @Override
        public void onScroll(int l, int t, int oldl, int oldt) {
            ActionBar ab = NewsActivity.this.getSupportActionBar();
            // While loading, bars are forced visible whatever the scroll direction, because
            // `isLoading` is checked alongside `t < oldt`.
            if (t < oldt || NewsActivity.this.isLoading()) { // scrolling back towards the top, or loading
                if (NewsActivity.this.toolbar.getVisibility() != View.VISIBLE)
                    NewsActivity.this.toolbar.setVisibility(View.VISIBLE);
                if (ab != null)
                    ab.show();
            } else {
                // `INVISIBLE` rather than `GONE`, so the toolbar keeps its layout space and the
                // page does not shift when it hides.
                if (NewsActivity.this.toolbar.getVisibility() != View.INVISIBLE)
                    NewsActivity.this.toolbar.setVisibility(View.INVISIBLE);
                if (ab != null)
                    ab.hide();
            }
        }
    };

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == NewsActivity.this.leftButton) {
                // Back and forward act only when the WebView history allows. `showLoading` comes
                // first so the loading flag holds until `onPageFinished` clears it.
                if (NewsActivity.this.webView.canGoBack()) {
                    showLoading();
                    NewsActivity.this.webView.goBack();
                }
            } else if (v == NewsActivity.this.rightButton) {
                if (NewsActivity.this.webView.canGoForward()) {
                    showLoading();
                    NewsActivity.this.webView.goForward();
                }
            } else if (v == NewsActivity.this.shareButton) {
                shareURL();
            } else if (v == NewsActivity.this.viewButton) {
                viewURL();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.news = AppService.getInstance().getNews();
        // Defaults to 0 when the launching intent carries no "index" extra.
        index = getIntent().getIntExtra("index", 0);

        // Set the action bar's back button.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.news_activity_title);
        }

        // Get the height of the default action bar.
        TypedValue tv = new TypedValue();
        // Returns false when the theme lacks the attribute, and then no height is computed.
        if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
                this.getResources().getDisplayMetrics());
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        mProgressbar = (ProgressBar)findViewById(R.id.progressbar);
        webView = (CustomWebView)findViewById(R.id.webview);
        // Passing false clears the WebView's in-memory cache but not its files on disk.
        webView.clearCache(false);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Overview mode together with a wide viewport makes pages open zoomed out to fit the
        // screen width.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        // Pinch zoom stays available through the built-in controls, but their on-screen buttons
        // are hidden.
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setDefaultTextEncodingName("utf-8");

        // Allow mixed content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.d(TAG, "allow mixed content");
            // Compatibility mode lets a secure page load some insecure subresources. The API level
            // check is needed because the setting exists only from Lollipop.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Set web view listeners.
        webView.setOnScrollChangedCallback(mScrollListener);
        // `Callback` ends the loading state and refreshes the arrows each time a page finishes.
        webView.setWebViewClient(mWebViewCallback);

        // Set the toolbar buttons.
        toolbar = (Toolbar)findViewById(R.id.news_bar);
        leftButton = (ImageButton)findViewById(R.id.leftButton);
        leftButton.setOnClickListener(mClickListener);
        rightButton = (ImageButton)findViewById(R.id.rightButton);
        rightButton.setOnClickListener(mClickListener);
        shareButton = (ImageButton)findViewById(R.id.shareButton);
        shareButton.setOnClickListener(mClickListener);
        viewButton = (ImageButton)findViewById(R.id.viewButton);
        viewButton.setOnClickListener(mClickListener);

        // The arrows are first set from the fresh, empty history, then updated again on each
        // `onPageFinished`.
        loadNews();
        updateButtons();
    }

    private void loadNews() {
        // With a null or empty list nothing loads and the progress bar is left as the layout
        // declares it.
        if (news != null && news.size() > 0) {
            // For example, index 5 with 3 items falls back to item 0.
            if (index < 0 || index >= news.size())
                index = 0;
            HashMap<String, String> map = news.get(index);
            String url = map.get("url");
            showLoading();
            this.webView.loadUrl(url);
        }
    }

    private void updateButtons() {
        boolean canGoBack = webView.canGoBack();
        Utils.setImageButtonEnabled(getApplicationContext(), canGoBack,
            leftButton, R.drawable.left_arrow);
        boolean canGoForward = webView.canGoForward();
        Utils.setImageButtonEnabled(getApplicationContext(), canGoForward,
            rightButton, R.drawable.right_arrow);
    }

    private class Callback extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(
            WebView view, String url) {
            // Returning false keeps link navigation inside this WebView, so back and forward
            // history builds up here.
            return false;
        }

        @Override
        public void onPageFinished(WebView webView, String webViewUrl) {
            hideLoading();
            updateButtons();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finish the activity if the back button on the action bar
        // was clicked.
        finish();
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_share:
            shareURL();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Uses the URL currently shown, which may differ from the item's "url" after the user follows
     * links.
     */
    private void shareURL() {
        hideKeyboard();
        Utils.openShareURL(this, webView.getUrl());
    }

    private void viewURL() {
        hideKeyboard();
        Utils.openViewURL(this, webView.getUrl());
    }

    // Hides the keyboard.
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view == null)
            return;

        ((InputMethodManager)getSystemService(
            Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
            view.getWindowToken(), 0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // AppConfig.report_hide_keyboard_on_outside_touch controls whether
        // the keyboard is hidden when touching outside the focused field.

        if (AppConfig.report_hide_keyboard_on_outside_touch) {
            // Only a touch-down is checked. The focused field's global visible rect and the raw
            // event point are both in screen coordinates, so they compare directly.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                final View view = this.getCurrentFocus();
                if (view instanceof EditText) {
                    Rect outRect = new Rect();
                    view.getGlobalVisibleRect(outRect);
                    if (!outRect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
                        view.clearFocus();
                        hideKeyboard();
                    }
                }
            }
        }
        // The touch is always passed on, even after the keyboard is hidden.
        return super.dispatchTouchEvent(ev);
    }

    private void showLoading() {
        mProgressbar.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        mProgressbar.setVisibility(View.GONE);
    }

    private boolean isLoading() {
        return (mProgressbar.getVisibility() == View.VISIBLE);
    }

    @Override
    // Implement this method to handle hardware key-down events.
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first walks WebView history. With no history left it falls through to the
        // default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                showLoading();
                webView.goBack();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }
}
