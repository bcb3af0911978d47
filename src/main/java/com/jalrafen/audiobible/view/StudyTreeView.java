/*
 * Shows study-note HTML for a Bible position in a StyleableWebView, under a title bar with back,
 * forward and close buttons and a splitter. showPosition builds the page from the given HTML and
 * the user's own note for the position, appends it as a history entry and loads it. Back and
 * forward move historyIndex and reload, saving each entry's scroll offset and restoring it when
 * the page finishes. Links tapped in the page are offered to the StudyTreeViewClient; if it
 * declines, they become a new entry holding the note from the Library or a purchase prompt. The
 * client also receives title taps, close and full-screen custom views.
 */
package com.jalrafen.audiobible.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrafen.audiobible.activity.PurchaseActivity;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtension;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtensionManager;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.data.usercontent.UserNote;
import com.jalrafen.audiobible.databinding.StudyTreeBinding;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.StudyNoteUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.dortefen.lcmbible.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.ViewLongClickListener;

public class StudyTreeView extends FrameLayout implements View.OnClickListener {
    /**
     * Used as the default style attribute and as each history entry's starting scroll offset.
     */
    public static final int DEFAULT_VALUE = 0;

    /**
     * Callbacks with empty defaults. onLinkClicked returning true means the client handled the
     * link and the view loads nothing.
     */
    public static abstract class StudyTreeViewClient {
        public boolean onLinkClicked(String link) {
            return false;
        }

        public void onClose() {}

        public void onCustomViewHidden() { }

        public void onCustomViewShown(View view) { }
    }

    public class StudyTreeViewWebViewClient extends StyleableWebView.StyleableWebViewClient {
        @Override
        public final void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Only runs for a valid entry. runScript acts only after the page has reported that
            // its JavaScript is loaded, while the scroll restore below does not depend on that.
            if (historyIndex >= 0 && historyIndex < history.size()) {
                if (darkMode) {
                    darkMode = true;
                    webView.runScript("forceDarkMode()");
                } else {
                    darkMode = false;
                    webView.runScript("forceLightMode()");
                }
                HistoryEntry currentEntry = history.get(historyIndex);
                // Returns to the offset saved when this entry was last left, or 0 for a new entry.
                webView.scrollTo(0, currentEntry.scrollY);
            }
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();

            // Purchase links open PurchaseActivity instead of loading anything.
            if (url.startsWith("inappbuystudy:")) {
                Intent intent = new Intent(StudyTreeView.this.getContext(), PurchaseActivity.class);
                StudyTreeView.this.getContext().startActivity(intent);
                return true;
            }

            if (url.startsWith("file:///android_asset/")) { // fix up local relative links
                // Bundled-asset links are rewritten against htmlPath by FileUtils.resolvePath, so
                // relative links resolve under htmlPath rather than the assets.
                url = "file://" + FileUtils.resolvePath(htmlPath, url.replace("file:///android_asset/", ""));
            }

            // The client sees the rewritten URL and gets the first chance to handle it.
            if (client != null && client.onLinkClicked(url)) {
                return true;
            }

            String html = "";
            // Without related material for the link, a purchase prompt naming the current Bible's
            // identifier is shown in its place.
            if (Library.getInstance().hasRelatedMaterial(url)) {
                html = StudyNoteUtils.loadNote(url);
            } else {
                html = "<br><xref_item><center>** <a href='inappbuystudy://" + Library.getInstance().currentBible.getIdentifier() + "'>" + getContext().getString(R.string.purchase_required_to_view_study_notes_string) + "</a> **</center></xref_item>";
            }
            // Keeps the current position, title and passage and passes clearHistory false. The
            // result becomes a new entry after the current one, and the user's note for that
            // position is appended to it as well.
            showPosition(position, html, titleView.getText().toString(), passageId, false);
            // Returning true stops the WebView from navigating to the URL itself.
            return true;
        }
    }

    public class StudyTreeViewWebChromeClient extends WebChromeClient {
        @Override
        public final void onShowCustomView(View view, CustomViewCallback callback) {
            // Without a client, the custom view request is ignored and the callback is not kept.
            if (client != null) {
                customViewCallback = callback;
                client.onCustomViewShown(view);
            }
        }

        @Override
        public final void onHideCustomView() {
            if (client != null) {
                client.onCustomViewHidden();
                customViewCallback = null;
            }
        }
    }

    /**
     * One page in the back/forward history: its final HTML and the offset saved when the page was
     * last left.
     */
    public static class HistoryEntry {
        public final String html;
        public int scrollY;
        public HistoryEntry(String html) {
            this.html = html;
            this.scrollY = DEFAULT_VALUE;
        }
    }

    public final Logger logger = LoggerFactory.getLogger(StudyTreeView.class);

    public StudyTreeBinding binding;
    public StyleableWebView webView;
    public RelativeLayout splitterLayout;
    public RelativeLayout controlsLayout;
    public TextView titleView;
    public ImageButton backButton;
    public ImageButton forwardButton;
    public StudyTreeViewClient client;
    /**
     * Directory used as the base URL for loaded pages and for resolving asset links.
     */
    public String htmlPath;
    public boolean darkMode;
    public String passageId;
    public BiblePosition position;
    public ArrayList<String> styleSheets;
    /**
     * Ordered pages. historyIndex is -1 while the list is empty and otherwise points at the shown
     * page.
     */
    public ArrayList<HistoryEntry> history;
    public int historyIndex;

    /**
     * Held while a custom view is shown and cleared when it is hidden.
     */
    public WebChromeClient.CustomViewCallback customViewCallback;


    /**
     * In the layout editor nothing is inflated, and every view field stays null.
     */
    public StudyTreeView(Context context) {
        super(context, null, DEFAULT_VALUE);
        if (!isInEditMode()) {
            try {
                binding = StudyTreeBinding.inflate(LayoutInflater.from(getContext()), this);
            } catch (Exception e) {
                logger.error("Failed to inflate study tree with host theme, retrying with AppTheme.Base", e);
                // Retries the same layout under the app's base theme when the host context's theme
                // cannot inflate it.
                LayoutInflater inflater = LayoutInflater.from(getContext()).cloneInContext(new ContextThemeWrapper(getContext(), R.style.AppTheme_Base));
                binding = StudyTreeBinding.inflate(inflater, this);
            }

            webView = binding.webView;
            // Transparent, so the panel's own background shows behind the page.
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setWebViewClient(new StudyTreeViewWebViewClient());
            webView.setWebChromeClient(new StudyTreeViewWebChromeClient());

            splitterLayout = binding.splitter;
            splitterLayout.setContentDescription(getContext().getString(R.string.tree_splitter_drag_content_description));

            controlsLayout = binding.navBar;
            View titleLayout = binding.navTitleLayout;
            titleLayout.setOnClickListener(this);
            titleLayout.setOnLongClickListener(new ViewLongClickListener(this, (byte) 1));
            titleView = binding.navTitleTextView;

            backButton = binding.backButton;
            // Both buttons stay disabled until the history has an entry on that side;
            // updateNavButtons sets them after every load.
            backButton.setEnabled(false);
            backButton.setContentDescription(getContext().getString(R.string.tree_back_button_content_description));
            backButton.setOnClickListener(this);
            forwardButton = binding.forwardButton;
            forwardButton.setEnabled(false);
            forwardButton.setContentDescription(getContext().getString(R.string.tree_forward_button_content_description));
            forwardButton.setOnClickListener(this);

            View closeButton = binding.closeButton;
            closeButton.setOnClickListener(this);
            closeButton.setContentDescription(getContext().getString(R.string.close));

            styleSheets = new ArrayList<>();
            history = new ArrayList<>();
            historyIndex = -1;
        }
    }

    public void setControlsHidden(boolean hidden) {
        controlsLayout.setVisibility(hidden ? View.GONE : View.VISIBLE);
        splitterLayout.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    public void setHTMLPath(String path) {
        htmlPath = path;
    }

    public void setStudyTreeClient(StudyTreeViewClient client) {
        this.client = client;
    }

    public void setStyleSheets(List<String> stylesheets) {
        // Copies the list, so later changes by the caller do not affect loads; null becomes an
        // empty list.
        styleSheets = stylesheets != null ? new ArrayList<>(stylesheets) : new ArrayList<>();
    }

    public void setTextColor(int color) {
        webView.setTextColor(color);
    }

    /**
     * Builds a page and pushes it as a new history entry after the current one. With clearHistory
     * true the history starts fresh, so back is disabled on the new page.
     */
    public final void showPosition(BiblePosition position, String html, String title, String passageId, boolean clearHistory) {
        if (clearHistory) {
            history = new ArrayList<>();
            historyIndex = -1;
        }
        titleView.setText(title);
        this.passageId = passageId;
        this.position = position;
        if (html == null) {
            html = "";
        }

        BibleExtensionManager bibleExtensionManager = Managers.get(BibleExtensionManager.class);
        BibleExtension[] extensions;
        TreeMap<String, List<BibleExtension>> sourceMap = null;
        // Extensions are looked up only when the manager is enabled and a position is given.
        // Grouping them in a TreeMap orders the groups by source name.
        if (bibleExtensionManager.enabled && position != null
                && (extensions = bibleExtensionManager.getExtensions(position)).length > 0) {
            // group the extensions by their source
            sourceMap = new TreeMap<>();
            for (BibleExtension extension : extensions) {
                if (!sourceMap.containsKey(extension.source)) {
                    sourceMap.put(extension.source, new ArrayList<>());
                }
                sourceMap.get(extension.source).add(extension);
            }
        }

        if (sourceMap != null && sourceMap.size() > 0) {
            // A spacer is added only between existing content and what follows, and not after a
            // closed xref_block.
            if (!html.isEmpty() && !html.endsWith("</xref_block>")) {
                html += "<br><br>";
            }

            StringBuilder htmlBuilder = new StringBuilder(html);
            for (List<BibleExtension> sourceExtensions : sourceMap.values()) {
                String source = sourceExtensions.get(0).source;
                // nothing is appended for the grouped extensions
                for (BibleExtension extension : sourceExtensions) {
                }
            }
            html = htmlBuilder.toString();
        }

        if (position != null) {
            UserContentManager userContentManager = Managers.get(UserContentManager.class);
            UserNote note = userContentManager.getNote(position);
            // Without a saved note, the page keeps only the given HTML and any spacer.
            if (note != null) {
                if (html.length() > 0 && !html.endsWith("</xref_block>")) {
                    html += "<br><br>";
                }
                // The note text is HTML-escaped and its newlines become <br>. For example,
                // "a<b\nc" becomes "a&lt;b<br>c".
                html += "<xref_section>" +
                        "<xref_section_header>" +
                        "<xref_section_title>" + getContext().getString(R.string.my_notes_tree_title) +
                            "</xref_section_title>" +
                        "</xref_section_header>" +
                        "<xref_item>" + TextUtils.htmlEncode(note.text).replace("\n", "<br>") +
                            "</xref_item>" +
                        "</xref_section>" +
                        "</xref_block>";
            }
        }

        HistoryEntry entry = new HistoryEntry(html);
        // If the user had gone back, entries after the current one are discarded first. Example:
        // with 4 entries at index 1, entries 0 and 1 are kept and the new page becomes entry 2.
        if (historyIndex != history.size() - 1) {
            history = new ArrayList<>(history.subList(0, historyIndex + 1));
        }
        history.add(entry);
        // loadCurrentEntry advances historyIndex by one, onto the entry just added.
        loadCurrentEntry();
    }

    /**
     * Moves forward one entry: saves the current entry's scroll offset, increments historyIndex
     * and loads that entry. It expects an entry past historyIndex, which exists right after
     * showPosition appends one and whenever the forward button is enabled.
     */
    public final void loadCurrentEntry() {
        if (historyIndex < history.size()) {
            if (historyIndex != -1) {
                history.get(historyIndex).scrollY = webView.getScrollY();
            }
            String html = history.get(++historyIndex).html;
            webView.loadHtml(html, htmlPath, styleSheets, false);
            updateNavButtons();
            updateNavButtons();
        }
    }

    public final void updateNavButtons() {
        // Back needs an earlier entry and forward a later one; with a single entry at index 0,
        // both are disabled.
        backButton.setEnabled(historyIndex > 0);
        forwardButton.setEnabled(historyIndex < history.size() - 1);
    }

    @Override
    public final void onClick(View v) {
        int id = v.getId();

        // A title tap is passed to the client as a link to the shown passage id.
        if (id == R.id.tree_nav_title) {
            if (client != null) {
                client.onLinkClicked(passageId);
            }
        } else if (id == R.id.tree_nav_back_button) {
            // Mirrors loadCurrentEntry in reverse: saves the offset, steps back one entry and
            // reloads.
            if (historyIndex > 0) {
                if (historyIndex != -1) {
                    history.get(historyIndex).scrollY = webView.getScrollY();
                }
                String html = history.get(--historyIndex).html;
                webView.loadHtml(html, htmlPath, styleSheets, false);
                updateNavButtons();
                updateNavButtons();
            }
        } else if (id == R.id.tree_nav_forward_button) {
            loadCurrentEntry();
        } else if (id == R.id.tree_nav_close_button) {
            if (client != null) {
                client.onClose();
            }
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The web view is taken out of the layout before destroy releases it.
        removeView(webView);
        webView.destroy();
    }
}
