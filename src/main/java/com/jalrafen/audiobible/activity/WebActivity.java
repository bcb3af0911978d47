package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.util.AnalyticsTracker;

/**
 * Displays a web page or HTML content in an in-app web view. If the URL contains "fswt=external", it is opened in
 * the system browser instead.
 */
public class WebActivity extends HtmlViewerActivity {
    /**
     * Read from the intent only in the URL branch; HTML content leaves it false.
     */
    public boolean restorePurchasesOnClose = false; // May be set by the caller
    public String customScheme = null; // May be set by the caller

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        final String url = intent.getStringExtra("url");
        final String html = intent.getStringExtra("html");
        final String basePath = intent.getStringExtra("html_base_path");

        customScheme = intent.getStringExtra("CUSTOM_SCHEME");

        if (url != null) {
            // If the URL requests an external browser, launch it and finish this activity immediately.
            if (url.toLowerCase().contains("fswt=external")) {
                final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
                finish();
                return;
            }

            // Optionally hide the navigation bar
            if (intent.getBooleanExtra("hideNavBar", false)) {
                if (binding != null) {
                    binding.navBar.setVisibility(View.GONE);
                }
            }

            restorePurchasesOnClose = intent.getBooleanExtra("RESTORE_PURCHASES_ON_CLOSE", false);

            if (binding != null) {
                binding.webView.loadUrl(url);
                // Logged only when the page is actually loaded into the view.
                AnalyticsTracker.getInstance().logEvent(0L, "internal web browser", "browse", url);
            }

            setTitle(intent.getStringExtra("title"));
        } else if (html != null) {
            if (binding != null) {
                // basePath lets relative links and resources in the HTML resolve; the content is
                // read as UTF-8.
                binding.webView.loadDataWithBaseURL(basePath, html, "text/html", "UTF-8", null);
            }
            setTitle(intent.getStringExtra("title"));
        }
    }

    @Override
    public final void onDestroy() {
        if (restorePurchasesOnClose) {
            // Runs before super.onDestroy() while the activity is still intact.
            BillingManager.getInstance().restorePurchases(false);
        }

        super.onDestroy();
    }

    /**
     * Returns whether the URL starts with the custom scheme passed by the caller.
     */
    @Override
    public final boolean isCustomSchemeUrl(String url) {
        // Without a scheme from the caller, no URL is treated as custom.
        if (customScheme == null) {
            return false;
        }

        // Plain prefix match, so the scheme string should include any separator it needs.
        return url.startsWith(customScheme);
    }

    /**
     * Returns a custom scheme URL to the caller as the activity result.
     */
    @Override
    public final boolean handleCustomSchemeUrl(String url) {
        if (isCustomSchemeUrl(url)) {
            // Returns the full URL to the caller under the "url" extra with RESULT_OK. Returning
            // true marks the URL as handled here.
            setResult(RESULT_OK, new Intent().putExtra("url", url));
            return true;
        }

        return false;
    }
}
