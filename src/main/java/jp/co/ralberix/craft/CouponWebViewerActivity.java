/*
 * Opens one full-screen WebView on the URL from an intent extra, under an action-bar title with an
 * up arrow. Android creates the activity through the no-argument constructor, which fixes the
 * coupon title and extra key, while the package-private constructor lets a subclass pass its own.
 * Each pause and resume is reported to ApplileApplication.
 */
package jp.co.ralberix.craft;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page given in the "couponUrl" extra.
 */
public class CouponWebViewerActivity extends AppCompatActivity {

    /**
     * Both are set during construction, before onCreate reads them.
     */
    private final String title;
    private final String urlExtra;

    public CouponWebViewerActivity() {
        this("クーポン", "couponUrl");
    }

    CouponWebViewerActivity(String title, String urlExtra) {
        this.title = title;
        this.urlExtra = urlExtra;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        setContentView(webView);

        // The bar exists only under a theme that provides one, hence the null check.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Keep the page's links inside this screen
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getIntent().getStringExtra(urlExtra));
    }

    @Override
    protected void onPause() {
        // Reporting before super.onPause here and after super.onResume below keeps
        // ApplileApplication's notice inside the span in which the screen is resumed.
        ApplileApplication.activityPaused();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplileApplication.activityResumed();
    }
}
