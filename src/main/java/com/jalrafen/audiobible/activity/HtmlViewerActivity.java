package com.jalrafen.audiobible.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;

import com.jalrafen.audiobible.databinding.ActivityWebPopupBinding;

import org.dortefen.lcmbible.R;

/**
 * Shows web content in a web view. Subclasses load the page and may take over URLs of their own
 * scheme (isCustomSchemeUrl / handleCustomSchemeUrl); the web view goes back before the screen
 * closes, and FSWebChromeClient shows embedded video full screen.
 */
public class HtmlViewerActivity extends BaseActivity
{
    public ActivityWebPopupBinding binding;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_html_viewer);
        binding = ActivityWebPopupBinding.bind(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0));
        setHomeUpEnabled(true);

        binding.webView.getSettings().setJavaScriptEnabled(true);
        binding.webView.getSettings().setDomStorageEnabled(true);
        binding.webView.setWebChromeClient(new FSWebChromeClient(this));
        binding.webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request)
            {
                final String url = request.getUrl().toString();
                if (isCustomSchemeUrl(url))
                {
                    if (handleCustomSchemeUrl(url))
                    {
                        finish();
                    }
                    return true;
                }
                return false;
            }
        });

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true)
        {
            @Override
            public void handleOnBackPressed()
            {
                if (binding.webView.canGoBack())
                {
                    binding.webView.goBack();
                }
                else
                {
                    finish();
                }
            }
        });
    }

    @Override
    public void onDestroy()
    {
        if (binding != null)
        {
            binding.webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Whether the URL belongs to the caller rather than to the web view. None does here.
     */
    public boolean isCustomSchemeUrl(final String url)
    {
        return false;
    }

    /**
     * Handles a custom scheme URL; true when handled, which closes the screen.
     */
    public boolean handleCustomSchemeUrl(final String url)
    {
        return false;
    }
}
