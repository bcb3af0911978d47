package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.viewbinding.ViewBindings;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.bible.AboutItem;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.AppThemeManager;
import com.jalrafen.audiobible.databinding.ActivityAboutBinding;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.widget.SectionedListAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.dortefen.lcmbible.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.ViewBindingErrors;

public class AboutActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
    public static class AboutItemInfo extends SectionedListAdapter.ItemInfo
    {
        public final String path;
        public final boolean related;

        public AboutItemInfo(final String title, final String path, final boolean related)
        {
            super(title, 0, 0L);
            this.path = path;
            this.related = related;
        }
    }

    public final Logger logger = LoggerFactory.getLogger(AboutActivity.class);

    /**
     * Set only after both required views are found; if onCreate returns early it stays null.
     */
    public ActivityAboutBinding binding;

    @Override
    public final void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final LayoutInflater layoutInflater = getLayoutInflater();
        final View view = layoutInflater.inflate(R.layout.activity_about, null, false);

        // Views are bound by hand: both the list and the toolbar must exist in the inflated
        // layout, otherwise the missing view is reported and onCreate returns without any content
        // view set.
        final ListView aboutListView = (ListView) ViewBindings.findChildViewById(view, R.id.about_list_view);
        if (aboutListView == null)
        {
            ViewBindingErrors.reportMissingView("Missing required view with ID: "
                    .concat(view.getResources().getResourceName(R.id.about_list_view)));
            return;
        }

        if (ViewBindings.findChildViewById(view, R.id.toolbar) == null)
        {
            ViewBindingErrors.reportMissingView("Missing required view with ID: "
                    .concat(view.getResources().getResourceName(R.id.toolbar)));
            return;
        }

        // The layout root must be a LinearLayout for this cast; setContentView goes through
        // BaseActivity, which binds the toolbar as the action bar, so it has to run before
        // setHomeUpEnabled and setTitle.
        final LinearLayout rootView = (LinearLayout) view;
        binding = new ActivityAboutBinding(rootView, aboutListView);
        setContentView(rootView);

        setHomeUpEnabled(true);

        setTitle(R.string.about);

        // The list depends on the Library manager; without it the screen closes instead of showing
        // an empty list.
        if (Managers.get(Library.class) == null)
        {
            finish();
            return;
        }

        binding.listView.setOnItemClickListener(this);

        final ListView listView = binding.listView;
        final Bible bible = Managers.get(Library.class).currentBible;
        final SectionedListAdapter adapter = new SectionedListAdapter(this);

        final ArrayList<SectionedListAdapter.ItemInfo> elements = new ArrayList<>();
        for (final String item : AppSettings.Companion.getStringArray("aboutItems"))
        {
            AboutItemInfo itemInfo = null;
            switch (item)
            {
                case "copyrights":
                {
                    itemInfo = new AboutItemInfo(getString(R.string.about_copyrights), item, false);
                    break;
                }

                case "version":
                {
                    itemInfo = new AboutItemInfo(getString(R.string.about_version), item, false);
                    break;
                }
            }

            if (itemInfo != null)
            {
                elements.add(itemInfo);
            }
        }

        // Until a Bible is installed there is no current one: only the app section is shown.
        final List<AboutItem> aboutItems = bible != null && bible.aboutItems != null ?
                Collections.unmodifiableList(bible.aboutItems) : null;

        adapter.addSection(getString(R.string.app_name_full), elements);

        if (aboutItems != null && !aboutItems.isEmpty())
        {
            final ArrayList<SectionedListAdapter.ItemInfo> items = new ArrayList<>();
            for (final AboutItem aboutItem : aboutItems)
            {
                // An about entry is listed only if its body file exists, so a Bible whose files
                // are all missing gets no section at all rather than an empty header.
                if (FileUtils.fileExists(aboutItem.body))
                {
                    final AboutItemInfo itemInfo = new AboutItemInfo(aboutItem.title,
                            aboutItem.body, true);
                    items.add(itemInfo);
                }
            }
            if (!items.isEmpty())
            {
                adapter.addSection(bible.name, items);
            }
        }

        listView.setAdapter(adapter);

        // Set screen name so we track the screen view automatically.
        screenName = "About";
    }

    @Override
    public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long l)
    {
        // Every row the adapter holds was built as an AboutItemInfo, which is what makes this cast
        // hold.
        final AboutItemInfo aboutItem = (AboutItemInfo) parent.getItemAtPosition(position);
        final boolean related = aboutItem.related;
        final String path = aboutItem.path;
        final String title = aboutItem.title;

        if (related)
        {
            final Intent intent = new Intent(this, RelatedMaterialActivity.class);

            intent.putExtra("title", title);
            intent.putExtra("file", path);
            intent.putExtra("byPassPurchaseCheck", true);
            startActivity(intent);
        }
        else
        {
            if (path.equals("version"))
            {
                String build;
                String version;

                try
                {
                    final ComponentName componentName = new ComponentName(getApplicationContext(), this.getClass());
                    // Version and build come from the installed package info; for example
                    // versionName "2.1" and version code 57 give the app name, a newline, then
                    // "2.1 (57) ". If the lookup fails, both parts fall back to the "Unknown"
                    // strings and the dialog still opens.
                    final PackageInfo packageInfo = getPackageManager().getPackageInfo(componentName.getPackageName(), 0);
                    version = packageInfo.versionName;
                    build = packageInfo.getLongVersionCode() + "";
                }
                catch (final PackageManager.NameNotFoundException e)
                {
                    logger.error("Failed to get package info.", e);
                    build = "Unknown build";
                    version = "Unknown version";
                }

                new AlertDialog.Builder(this).setMessage(getString(R.string.app_name_full) + "\n" + version + " "
                        + "(" + build + ") ").setPositiveButton(R.string.ok, null)
                        .show();
            }
            else if (path.equals("copyrights"))
            {
                final Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("title", title);

                final StringBuilder html = new StringBuilder();

                // Page colours follow the app theme: night mode gives white text on black,
                // otherwise black on white.
                final boolean nightMode = AppThemeManager.isNightMode();
                final String backgroundColor = nightMode ? "black" : "white";
                final String fontColor = nightMode ? "white" : "black";

                try
                {
                    // Both plain-text sources have their newlines turned into <br> so their line
                    // structure survives once inserted into the HTML body.
                    final String copyrights =
                            FileUtils.readText(FileUtils.openInput("/android_asset/copyrights.txt"))
                                    .replace("\n", "<br>");
                    final String ossCopyrights =
                            FileUtils.readText(getResources().openRawResource(R.raw.oss_copyrights))
                                    .replace("\n", "<br>");

                    html.append("<body style=\"background-color:" + backgroundColor + "\">");
                    html.append("<div style=\"color:" + fontColor + ";font-size:1.5rem\">");
                    html.append("<h1 style=\"text-align:center\">");
                    html.append(BibleApplication.getAppName());
                    html.append("</h1>");

                    // One block per installed Bible, each wrapped in a div whose dir attribute
                    // follows the Bible's rightToLeft flag, headed by its name and version number,
                    // e.g. "Name (3)".
                    final List<Bible> bibles = Collections.unmodifiableList(Library.getInstance().bibles);
                    for (final Bible bible : bibles)
                    {
                        html.append("<div dir=\"" + (bible.rightToLeft ? "rtl" : "ltr") + "\">");
                        html.append("<hr>");
                        html.append(String.format(Locale.getDefault(), "%s (%d)<br>", bible.name, bible.version));
                        html.append(bible.description);
                        html.append("<br>");

                        if ((bible.versionInfo != null ?
                                Collections.unmodifiableList(bible.versionInfo) : null) != null)
                        {
                            for (final Object line : bible.versionInfo)
                            {
                                html.append(stripHtml((String) line));
                                html.append("<br>");
                            }
                            html.append("<br>");
                        }

                        if ((bible.copyright != null ?
                                Collections.unmodifiableList(bible.copyright) : null) != null)
                        {
                            for (final Object line : bible.copyright)
                            {
                                html.append(stripHtml((String) line));
                                html.append("<br>");
                            }
                            html.append("<br>");
                        }

                        html.append("<hr>");
                        html.append("</div>");
                    }

                    html.append(copyrights);
                    html.append("<br><hr><br>");
                    html.append(ossCopyrights);
                    html.append("</div></body>");
                }
                catch (final Exception e)
                {
                    logger.error("Failed to read copyrights.", e);
                }

                intent.putExtra("html", html.toString());
                intent.putExtra("hideNavBar", true);

                startActivity(intent);
            }
            else
            {
                final Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("url", "file://".concat(path));
                intent.putExtra("hideNavBar", true);

                startActivity(intent);
            }
        }
    }

    /**
     * Strips html from a string and returns plain text.
     *
     * @param str HTML string
     * @return plain text without html tags
     */
    public static String stripHtml(final String str)
    {
        // Returns null for null input. Example: "<p>One</p><li>Two</li>" becomes "One~~LF~~ • Two"
        // before parsing and "One\n • Two" after; the marker is swapped for newlines only after
        // fromHtml, so line breaks come from the marker and not from how fromHtml handles those
        // tags. Replacements are exact and case-sensitive, so forms like "<BR>" or "<br />" are
        // left to fromHtml, which also drops any other tags and decodes entities.
        String result = null;
        if (str != null)
        {
            // Paragraph ends and line breaks become a marker that is turned into a new line after
            // parsing, list items are prefixed with a bullet.
            final String unescaped = str
                    .replace("<p>", "")
                    .replace("</p>", "~~LF~~")
                    .replace("<br>", "~~LF~~")
                    .replace("<br/>", "~~LF~~")
                    .replace("<li>", " \u2022 ")
                    .replace("</li>", "").trim();
            result = Html.fromHtml(unescaped,
                    Html.FROM_HTML_MODE_COMPACT).toString().replace("~~LF~~", "\n");
        }
        return result;
    }
}
