/*
 * Inflates the large resource item layout and holds typed references to its root LinearLayout and
 * its image, price, title and type views. The static inflate looks each child up by id in a fixed
 * order and builds the binding only when all four are found; otherwise it reports the first
 * missing id.
 */
package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalrafen.audiobible.widget.FSImageView;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

public final class ResourceItemLargeLayoutBinding implements ViewBinding {
    public final FSImageView imageView;
    public final TextView priceTextView;
    public final LinearLayout rootView;
    public final TextView titleTextView;
    public final TextView typeTextView;

    public ResourceItemLargeLayoutBinding(LinearLayout rootView, FSImageView imageView, TextView priceTextView, TextView titleTextView, TextView typeTextView) {
        this.rootView = rootView;
        this.imageView = imageView;
        this.priceTextView = priceTextView;
        this.titleTextView = titleTextView;
        this.typeTextView = typeTextView;
    }

    @Override // androidx.viewbinding.ViewBinding
    public final View getRoot() {
        return this.rootView;
    }

    /**
     * Inflates without attaching to parent, so parent only supplies layout parameters and the
     * caller must add the returned root itself.
     */
    public static ResourceItemLargeLayoutBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        View rootView = inflater.inflate(R.layout.resource_item_large_layout, parent, false);
        // id always holds the id being looked up, so on a miss it names the first view not found;
        // for example, a missing title view leaves id at the title's id even though image and
        // price were found.
        int id = R.id.resource_item_image_view;
        FSImageView imageView = (FSImageView) ViewBindings.findChildViewById(rootView, R.id.resource_item_image_view);
        if (imageView != null) {
            id = R.id.resource_item_price_text_view;
            TextView priceTextView = (TextView) ViewBindings.findChildViewById(rootView, R.id.resource_item_price_text_view);
            if (priceTextView != null) {
                id = R.id.resource_item_title_text_view;
                TextView titleTextView = (TextView) ViewBindings.findChildViewById(rootView, R.id.resource_item_title_text_view);
                if (titleTextView != null) {
                    id = R.id.resource_item_type_text_view;
                    TextView typeTextView = (TextView) ViewBindings.findChildViewById(rootView, R.id.resource_item_type_text_view);
                    if (typeTextView != null) {
                        // The cast relies on the layout's top-level view being a LinearLayout.
                        return new ResourceItemLargeLayoutBinding((LinearLayout) rootView, imageView, priceTextView, titleTextView, typeTextView);
                    }
                }
            }
        }
        // Reached only when a lookup returned null; the null below is returned only if fail comes
        // back.
        ViewBindingErrors.fail("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        return null;
    }
}
