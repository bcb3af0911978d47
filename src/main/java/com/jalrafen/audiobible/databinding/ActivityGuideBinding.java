/*
 * Inflates the guide layout and collects its seven required children into typed fields. inflate
 * inflates activity_guide without a parent and passes the result to bind, which looks the children
 * up by id in a fixed order, casts each and hands them with the root to the constructor. Because
 * bind can return null, inflate itself can return null and its callers must check for it.
 */
package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

/**
 * Views of activity_guide.xml, as its callers use them; getRoot returns the root LinearLayout.
 */
public final class ActivityGuideBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final Button guideActionButton;

    @NonNull
    public final ImageButton guideBackImageButton;

    @NonNull
    public final LinearLayout guideNavImageButtons;

    @NonNull
    public final LinearLayout guideNavTextButtons;

    @NonNull
    public final ImageButton guideNextImageButton;

    @NonNull
    public final Button guideSkipButton;

    @NonNull
    public final ViewPager2 guideViewPager;

    public ActivityGuideBinding(
            @NonNull LinearLayout rootLayout,
            @NonNull Button guideActionButton,
            @NonNull ImageButton guideBackImageButton,
            @NonNull LinearLayout guideNavImageButtons,
            @NonNull LinearLayout guideNavTextButtons,
            @NonNull ImageButton guideNextImageButton,
            @NonNull Button guideSkipButton,
            @NonNull ViewPager2 guideViewPager
    ) {
        this.rootLayout = rootLayout;
        this.guideActionButton = guideActionButton;
        this.guideBackImageButton = guideBackImageButton;
        this.guideNavImageButtons = guideNavImageButtons;
        this.guideNavTextButtons = guideNavTextButtons;
        this.guideNextImageButton = guideNextImageButton;
        this.guideSkipButton = guideSkipButton;
        this.guideViewPager = guideViewPager;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }

    public static ActivityGuideBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent with attachToRoot false returns the inflated root unattached, and any
        // layout parameters the root declares are not applied.
        return bind(inflater.inflate(R.layout.activity_guide, null, false));
    }

    /**
     * Looks up each required child in turn; the first absent one is reported by its resource
     * name and null is returned.
     */
    private static ActivityGuideBinding bind(@NonNull View root) {
        // Updated before each lookup, so after a break it still holds the id that was absent.
        int id;
        // break missingId skips the return and lands on the error path below; only a run in which
        // every lookup succeeds reaches the constructor.
        missingId: {
            id = R.id.guide_action_button;
            // The cast throws ClassCastException if the view under this id is of another class; an
            // absent view gives null instead.
            Button guideActionButton = (Button) ViewBindings.findChildViewById(root, id);
            if (guideActionButton == null) {
                break missingId;
            }

            id = R.id.guide_back_image_button;
            ImageButton guideBackImageButton = (ImageButton) ViewBindings.findChildViewById(root, id);
            if (guideBackImageButton == null) {
                break missingId;
            }

            id = R.id.guide_nav_image_buttons;
            LinearLayout guideNavImageButtons = (LinearLayout) ViewBindings.findChildViewById(root, id);
            if (guideNavImageButtons == null) {
                break missingId;
            }

            id = R.id.guide_nav_text_buttons;
            LinearLayout guideNavTextButtons = (LinearLayout) ViewBindings.findChildViewById(root, id);
            if (guideNavTextButtons == null) {
                break missingId;
            }

            id = R.id.guide_next_image_button;
            ImageButton guideNextImageButton = (ImageButton) ViewBindings.findChildViewById(root, id);
            if (guideNextImageButton == null) {
                break missingId;
            }

            id = R.id.guide_skip_button;
            Button guideSkipButton = (Button) ViewBindings.findChildViewById(root, id);
            if (guideSkipButton == null) {
                break missingId;
            }

            id = R.id.guide_view_pager;
            ViewPager2 guideViewPager = (ViewPager2) ViewBindings.findChildViewById(root, id);
            if (guideViewPager == null) {
                break missingId;
            }

            // The root is cast to LinearLayout, so the layout must have one as its root. Example:
            // with guide_next_image_button absent, the first four lookups succeed, the fifth
            // breaks, and this line is never reached.
            return new ActivityGuideBinding((LinearLayout) root, guideActionButton, guideBackImageButton, guideNavImageButtons, guideNavTextButtons, guideNextImageButton, guideSkipButton, guideViewPager);
        }
        // Gives the full package:type/entry name of the absent id for the message.
        String missingId = root.getResources().getResourceName(id);
        ViewBindingErrors.reportMissingView("Missing required view with ID: ".concat(missingId));
        return null;
    }
}
