/*
 * Displays a sorted list of the Bible extensions passed in the launching Intent under
 * "bibleExtensions". Each row shows an image, a title, a description and the Bible locations the
 * extension links to. onCreate sorts the received array by BibleExtension's natural ordering and
 * installs BibleExtensionAdapter, or finishes at once when the extra is missing. The adapter
 * builds a row's binding once, checks that every required child view exists, stores the binding in
 * the view's tag for recycled rows, and then fills the fields and attaches a click listener for
 * that row's extension.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.IntentCompat;
import androidx.viewbinding.ViewBindings;

import com.jalrafen.audiobible.data.bibleextensions.BibleExtension;
import com.jalrafen.audiobible.databinding.ActivityBibleExtensionListBinding;
import com.jalrafen.audiobible.databinding.BibleExtensionListItemBinding;
import com.jalrafen.audiobible.widget.FSImageView;

import java.util.Arrays;
import java.util.List;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

public class BibleExtensionsListActivity extends BaseActivity
{
    public ActivityBibleExtensionListBinding binding;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (isFinishing())
        {
            return;
        }

        binding = ActivityBibleExtensionListBinding.inflate(getLayoutInflater());
        setContentView(binding.rootLayout);
        setHomeUpEnabled(true);

        Intent intent = getIntent();
        setTitle(intent.getStringExtra("title"));
        List<BibleExtension> extensions = IntentCompat.getParcelableArrayListExtra(intent, "bibleExtensions", BibleExtension.class);

        BibleExtension[] bibleExtensions;

        // With no extra there is nothing to show, so the screen closes instead of showing an empty
        // list.
        if (extensions != null)
        {
            bibleExtensions = extensions.toArray(new BibleExtension[0]);
            // Sorts with BibleExtension's own compareTo, and the adapter shows the array in
            // exactly this order.
            Arrays.sort(bibleExtensions);
            binding.extensionListView.setAdapter(new BibleExtensionAdapter(this, bibleExtensions));
        }
        else
        {
            finish();
        }
    }

    /**
     * Fixed-size adapter over the given array. Each array index also serves as the row's item id.
     */
    public static class BibleExtensionAdapter extends BaseAdapter
    {
        public final BibleExtension[] extensions;
        public final BibleExtensionsListActivity activity;
        public final LayoutInflater inflater;

        public BibleExtensionAdapter(BibleExtensionsListActivity activity, BibleExtension[] extensions)
        {
            this.activity = activity;
            this.extensions = extensions;
            this.inflater = LayoutInflater.from(activity);
        }

        @Override
        public final int getCount()
        {
            return extensions.length;
        }

        @Override
        public final Object getItem(int i)
        {
            return extensions[i];
        }

        @Override
        public final long getItemId(int i)
        {
            return i;
        }

        @Override
        public final View getView(int i, View view, ViewGroup viewGroup)
        {
            BibleExtensionListItemBinding binding = null;
            // A null convertView means a new row, so the child views are looked up and the binding
            // is built here. A recycled row reuses the binding saved in its tag.
            if (view == null)
            {
                view = inflater.inflate(R.layout.bible_extension_list_item, viewGroup, false);

                // Look up the required child views
                LinearLayout details = ViewBindings.findChildViewById(view, R.id.bible_extension_details);
                // For each required child, a missing view passes that ID's resource name to
                // ViewBindingErrors.missingView, and the method then returns null for this row.
                if (details == null)
                {
                    ViewBindingErrors.missingView("Missing required view with ID: ".concat(view.getResources().getResourceName(R.id.bible_extension_details)));
                    return null;
                }
                FSImageView imageView = ViewBindings.findChildViewById(view, R.id.bible_extension_image_view);
                if (imageView == null)
                {
                    ViewBindingErrors.missingView("Missing required view with ID: ".concat(view.getResources().getResourceName(R.id.bible_extension_image_view)));
                    return null;
                }
                TextView bibleLinksText = ViewBindings.findChildViewById(view, R.id.bible_extensions_bible_links);
                if (bibleLinksText == null)
                {
                    ViewBindingErrors.missingView("Missing required view with ID: ".concat(view.getResources().getResourceName(R.id.bible_extensions_bible_links)));
                    return null;
                }
                TextView descriptionText = ViewBindings.findChildViewById(view, R.id.bible_extensions_description);
                if (descriptionText == null)
                {
                    ViewBindingErrors.missingView("Missing required view with ID: ".concat(view.getResources().getResourceName(R.id.bible_extensions_description)));
                    return null;
                }
                TextView titleText = ViewBindings.findChildViewById(view, R.id.bible_extensions_title);
                if (titleText == null)
                {
                    ViewBindingErrors.missingView("Missing required view with ID: ".concat(view.getResources().getResourceName(R.id.bible_extensions_title)));
                    return null;
                }

                binding = new BibleExtensionListItemBinding((RelativeLayout) view, imageView, bibleLinksText, descriptionText, titleText);
                // Storing the binding in the tag is what lets the else branch skip these lookups
                // for recycled rows.
                view.setTag(binding);
            }
            else
            {
                binding = (BibleExtensionListItemBinding) view.getTag();
            }

            BibleExtension extension = extensions[i];

            RelativeLayout rootLayout = binding.rootLayout;
            // A new listener is attached on every bind, so a recycled row always acts on the
            // extension it currently shows.
            rootLayout.setOnClickListener(new ExtensionClickListener(this, extension, (byte) 0));

            binding.imageView.setImageURL(extension.imageUrl);
            binding.titleText.setText(extension.title);
            binding.descriptionText.setText(extension.description);

            if (extension.bibleLocations != null)
            {
                // Turns semicolons into comma separators, then folds the ":," left by a trailing
                // colon. For example, "Gen 1;Ps 23:;John 3" becomes "Gen 1, Ps 23:, John 3" and
                // then "Gen 1, Ps 23, John 3".
                String locationStr = extension.bibleLocations.replace(";", ", ").replace(":,", ",");
                binding.bibleLinksText.setText(locationStr);
            }
            else
            {
                // Clears the text explicitly so a recycled row doesn't keep the previous
                // extension's locations.
                binding.bibleLinksText.setText(null);
            }

            return rootLayout;
        }
    }
}
