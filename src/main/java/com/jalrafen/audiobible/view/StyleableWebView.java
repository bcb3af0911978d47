/*
 * Wraps given HTML in the bundled page template and styles it through JavaScript functions defined
 * by that page. Each style setter stores its value for the next template fill and also calls
 * runScript. runScript acts only after the page has reported, through the "app" interface, that
 * its scripts are loaded, and every loadHtml clears that flag. Scroll hooks inherited from
 * FixedWebView drive scrollSettled and a single OnScrollListener. setWebViewClient accepts only
 * StyleableWebViewClient instances, whose onRenderProcessGone logs the loss and reports it
 * handled.
 */
package com.jalrafen.audiobible.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalrafen.audiobible.util.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.AppLogger;
import unnamed.FragmentRunnable;

/**
 * Simple wrapper around WebView that loads a local html file (page_android.html) that has javascript utils
 * for updating fonts and colors.
 */
public class StyleableWebView extends FixedWebView {

    public final Logger logger = LoggerFactory.getLogger(StyleableWebView.class);

    public String font;
    public int fontSize;
    public boolean multicolumn;
    public boolean showLinkUnderlines;
    public int textColor;
    /**
     * False from each loadHtml until the loaded page calls onJavascriptLoaded.
     */
    public boolean javaScriptLoaded;
    public StyleableWebViewClient webViewClient;

    public StyleableWebView(Context context) {
        this(context, null);
    }

    public StyleableWebView(Context context, AttributeSet attrs) {
        // Passes defStyle 0 to FixedWebView's three-argument constructor, the one that sets up
        // fling detection.
        super(context, attrs, 0);

        if (!isInEditMode()) {
            getSettings().setJavaScriptEnabled(true);
            getSettings().setDomStorageEnabled(true);
            getSettings().setAllowFileAccess(true);
            getSettings().setAllowContentAccess(true);

            // No page has loaded yet, so the scripts these setters send are skipped; only
            // textColor, font and fontSize are kept for the template.
            setBackgroundColor(Color.WHITE);
            setTextColor(Color.BLACK);
            setFontFamilyAndSize(16, "sans-serif");
            setWebChromeClient(new WebChromeClient());
            setWebViewClient(new StyleableWebViewClient());

            OnJavascriptLoadedListener listener = new OnJavascriptLoadedListener(this);
            // The page's scripts reach the listener as the JavaScript object named app.
            addJavascriptInterface(listener, "app");
        }
    }

    /**
     * Lets code outside the class set the private loaded flag.
     */
    public static void markJavaScriptLoaded(StyleableWebView view) {
        view.setJavaScriptLoaded(true);
    }

    public static class OnJavascriptLoadedListener {

        public final StyleableWebView webView;

        public OnJavascriptLoadedListener(StyleableWebView webView) {
            this.webView = webView;
        }

        @JavascriptInterface
        public void onJavascriptLoaded() {
            // JavaScript interface methods are called off the main thread, so the work is posted
            // to the main looper.
            new Handler(Looper.getMainLooper()).post(new FragmentRunnable(this, (byte) 7));
        }

    }

    public static class StyleableWebViewClient extends WebViewClient {

        public final Logger logger = LoggerFactory.getLogger(StyleableWebViewClient.class);

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            Boolean didCrash = detail.didCrash();
            Integer rendererPriority = detail.rendererPriorityAtExit();

            logger.error("WebView render process gone (didCrash={}, rendererPriorityAtExit={})", didCrash, rendererPriority);

            // Return true so that the app does not crash.
            return true;
        }

    }

    /**
     * False from the moment a touch scroll starts until it comes to rest; onScrolled is forwarded
     * only in that window.
     */
    public boolean scrollSettled = true;

    private void setJavaScriptLoaded(boolean value) {
        javaScriptLoaded = value;
    }

    public interface OnScrollListener {
        void onScrolled(int l, int t, int oldL, int oldT);
        void onSwipeUp();
        void onSwipeDown();
        void onScrollIdle();
    }

    public OnScrollListener scrollListener;

    @Override
    public final void onSwipeUp() {
        if (scrollListener != null) {
            scrollListener.onSwipeUp();
        }
    }

    @Override
    public final void onSwipeDown() {
        if (scrollListener != null) {
            scrollListener.onSwipeDown();
        }
    }

    @Override
    public final void onScrollIdle() {
        scrollSettled = true;
        if (scrollListener != null) {
            scrollListener.onScrollIdle();
        }
    }

    @Override
    public final void onScrollStarted() {
        scrollSettled = false;
    }

    public final void applyBackgroundColor(int color, String element) {

        // The element name is placed inside double quotes as given. The color argument is a quoted
        // rgba string or null.
        String script = "setElementBackgroundColor(\"" + element + "\"," + colorToCss(color) + ")";
        runScript(script);
    }

    /**
     * Produces a quoted JavaScript string literal, or the bare literal null for zero alpha. For
     * example, 0xFF336699 gives "rgba(51,102,153,1.000)" with the alpha scaled to 0..1.
     */
    public static String colorToCss(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        int alpha = Color.alpha(color);

        // Example: 0x80FF0000 has alpha 128, giving "rgba(255,0,0,0.502)".
        if (alpha != Color.TRANSPARENT) {
            return String.format(Locale.US, "\"rgba(%d,%d,%d,%.3f)\"", red, green, blue, alpha / 255f);
        }

        return "null";
    }

    public String getFont() {
        return font;
    }

    public int getFontSize() {
        return fontSize;
    }

    public boolean getMulticolumn() {
        return multicolumn;
    }

    public boolean getShowLinkUnderlines() {
        return showLinkUnderlines;
    }

    public int getTextColor() {
        return textColor;
    }

    /**
     * Reads the template on each call, fills its placeholders and loads the result with htmlPath
     * as the base URL. A null html only logs, and any exception while reading or loading is logged
     * instead of thrown.
     */
    public final void loadHtml(String html, String htmlPath, ArrayList<String> styleSheets, boolean rightToLeft) {
        if (html != null) {
            try {
                String page = "/android_asset/html/page_android.html";
                String page_contents = FileUtils.readText(FileUtils.openInput(page));

                String fontsPath = "file:///android_res/font";
                String assetPath = "/android_asset/";
                String bundlePath = "file://" + assetPath + "html";
                StringBuilder customCSSHtml = new StringBuilder();

                if (styleSheets != null) {
                    for (String css: styleSheets) {
                        String path = css.replace(assetPath, "file://" + assetPath);
                        customCSSHtml.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + path + "\" />\n");
                    }
                }

                // If the HTML has a body element, only the text inside the first one is kept,
                // newlines included; otherwise the whole string is used.
                Matcher matcher = Pattern.compile("<body>(.*?)</body>", Pattern.DOTALL | Pattern.MULTILINE).matcher(html);
                String content = html;
                if (matcher.find()) {
                    content = matcher.group(1);
                }
                if(content == null) content = "";
                // Content is substituted last, so placeholder-like text inside it is left alone.
                // The background placeholder gets the literal null, and the text color loses its
                // quotes; for example, black becomes rgba(0,0,0,1.000).
                String newHtml = page_contents
                        .replace("$BUNDLE_PATH$", bundlePath)
                        .replace("$FONTS_PATH$", fontsPath)
                        .replace("$CUSTOM_CSS$", customCSSHtml)
                        .replace("$BODY_CLASS$", multicolumn ? "columns" : "'")
                        .replace("$BACKGROUND_COLOR$", colorToCss(Color.TRANSPARENT)) // transparent
                        .replace("$FONT_FAMILY$", font)
                        .replace("$FONT_SIZE$", Integer.toString(fontSize))
                        .replace("$FONT$", font)
                        .replace("$TEXT_COLOR$", colorToCss(textColor).replace("\"", ""))
                        .replace("$TEXT_DIRECTION$", rightToLeft ? "rtl" : "ltr")
                        .replace("$TEXT_ALIGN$", rightToLeft ? "right" : "left")
                        .replace("$CONTENT$", content);

                // Clearing the flag first makes style scripts wait for the new page, and
                // about:blank replaces the old page right away.
                setJavaScriptLoaded(false);
                loadUrl("about:blank");
                loadDataWithBaseURL("file://" + htmlPath + "/", newHtml, "text/html", "UTF-8", null);
            } catch (Exception e) {
                logger.error("Failed to load wrapper 'page.html'", e);
            }

        } else {
            logger.error("html source is null");
        }
    }

    public final void runScript(String script) {
        // Scripts sent before the page reports ready are dropped, not queued.
        if (javaScriptLoaded) {
            loadUrl("javascript:" + script);
        }
    }

    public final void setFontFamilyAndSize(int fontSize, String fontFamily) {
        this.font = fontFamily;
        this.fontSize = fontSize;

        // The first argument is the fixed "roboto"; only the second carries the chosen family.
        String script = "setFontAndFamily(\"roboto\", \"" + font + "\", " + fontSize + ")";
        runScript(script);
    }

    @Override
    public final void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Ignores offset changes outside a touch-started scroll.
        if (!scrollSettled && scrollListener != null) {
            scrollListener.onScrolled(l, t, oldl, oldt);
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        // Also paints the page body through script once JavaScript is loaded.
        applyBackgroundColor(color, "body");
    }

    public void setMulticolumn(boolean multicolumn) {
        this.multicolumn = multicolumn;
        String script = "enableColumns(" + this.multicolumn + ")";
        runScript(script);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    public void setShowLinkUnderlines(boolean showLinkUnderlines) {
        this.showLinkUnderlines = showLinkUnderlines;
        String script = "toggleLinkUnderline(" + this.showLinkUnderlines + ")";
        runScript(script);
    }

    public void setTextColor(int color) {
        textColor = color;
        applyTextColor(color, "body");
    }

    public final void applyTextColor(int color, String element) {

        String script = "setElementTextColor(\"" + element + "\"," + colorToCss(color) + ")";
        runScript(script);
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        // Other client types are refused and logged, and the previously set client stays in place.
        if (client instanceof StyleableWebViewClient) {
            super.setWebViewClient(client);
            webViewClient = (StyleableWebViewClient) client;
        } else {
            AppLogger.log("client must extend StyleableWebViewClient");
        }
    }

}
