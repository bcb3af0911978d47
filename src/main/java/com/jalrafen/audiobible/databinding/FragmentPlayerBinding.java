/*
 * Holds a typed reference to each view of the player screen layout, so callers skip repeated
 * lookups. inflate expands R.layout.fragment_player without attaching it, adds the root to parent
 * itself when asked, and hands the root to bind. bind casts the root to ConstraintLayout and
 * resolves each child by id through find. find throws on the first id that resolves to nothing, so
 * a binding either has all its views or is never built. The header area is not a plain view but
 * its own PlayerHeaderBinding, built from the view found under player_header.
 */
package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalrafen.audiobible.view.BookView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import org.dortefen.lcmbible.R;

public final class FragmentPlayerBinding implements ViewBinding {
    public final ConstraintLayout rootLayout;

    public final Button primaryButton;

    public final BookView bookView;

    public final MediaRouteButton mediaRouteButton;

    public final ConstraintLayout playerPanel;

    public final Button secondaryButton;

    public final FrameLayout contentFrame;

    public final FrameLayout overlayFrame;

    /**
     * A nested binding rather than a view: bind wraps the view with id player_header in a new
     * PlayerHeaderBinding, and any lookups inside that header happen in that class.
     */
    public final PlayerHeaderBinding playerHeader;

    public final ImageButton playPauseButton;

    public final LinearLayout controlsLayout;

    public final ImageButton nextButton;

    public final ImageButton previousButton;

    public final ImageButton rewindButton;

    public final ImageButton forwardButton;

    public final Button repeatButton;

    public final LinearLayout bottomLayout;

    public final Button chapterButton;

    public final Button bookButton;

    public final Button verseButton;

    public final Button shareButton;

    public final Button favoriteButton;

    public final ConstraintLayout progressPanel;

    public final ImageButton closeButton;

    public final ImageButton menuButton;

    public final LinearProgressIndicator progressIndicator;

    public final TextView titleText;

    public final TextView subtitleText;

    public final ImageButton infoButton;

    public final View dividerView;

    public final ImageButton volumeButton;

    public final ImageButton speedButton;

    public final Toolbar toolbar;

    /**
     * Stores each argument unchanged. Several parameters share a type, such as the Buttons
     * primaryButton, secondaryButton and repeatButton, so swapping two arguments still compiles
     * but wires the wrong view; adding a view means editing the fields, this list and the argument
     * list in bind at matching positions.
     */
    public FragmentPlayerBinding(
            @NonNull ConstraintLayout rootLayout,
            @NonNull Button primaryButton,
            @NonNull BookView bookView,
            @NonNull MediaRouteButton mediaRouteButton,
            @NonNull ConstraintLayout playerPanel,
            @NonNull Button secondaryButton,
            @NonNull FrameLayout contentFrame,
            @NonNull FrameLayout overlayFrame,
            @NonNull PlayerHeaderBinding playerHeader,
            @NonNull ImageButton playPauseButton,
            @NonNull LinearLayout controlsLayout,
            @NonNull ImageButton nextButton,
            @NonNull ImageButton previousButton,
            @NonNull ImageButton rewindButton,
            @NonNull ImageButton forwardButton,
            @NonNull Button repeatButton,
            @NonNull LinearLayout bottomLayout,
            @NonNull Button chapterButton,
            @NonNull Button bookButton,
            @NonNull Button verseButton,
            @NonNull Button shareButton,
            @NonNull Button favoriteButton,
            @NonNull ConstraintLayout progressPanel,
            @NonNull ImageButton closeButton,
            @NonNull ImageButton menuButton,
            @NonNull LinearProgressIndicator progressIndicator,
            @NonNull TextView titleText,
            @NonNull TextView subtitleText,
            @NonNull ImageButton infoButton,
            @NonNull View dividerView,
            @NonNull ImageButton volumeButton,
            @NonNull ImageButton speedButton,
            @NonNull Toolbar toolbar
    ) {
        this.rootLayout = rootLayout;
        this.primaryButton = primaryButton;
        this.bookView = bookView;
        this.mediaRouteButton = mediaRouteButton;
        this.playerPanel = playerPanel;
        this.secondaryButton = secondaryButton;
        this.contentFrame = contentFrame;
        this.overlayFrame = overlayFrame;
        this.playerHeader = playerHeader;
        this.playPauseButton = playPauseButton;
        this.controlsLayout = controlsLayout;
        this.nextButton = nextButton;
        this.previousButton = previousButton;
        this.rewindButton = rewindButton;
        this.forwardButton = forwardButton;
        this.repeatButton = repeatButton;
        this.bottomLayout = bottomLayout;
        this.chapterButton = chapterButton;
        this.bookButton = bookButton;
        this.verseButton = verseButton;
        this.shareButton = shareButton;
        this.favoriteButton = favoriteButton;
        this.progressPanel = progressPanel;
        this.closeButton = closeButton;
        this.menuButton = menuButton;
        this.progressIndicator = progressIndicator;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.infoButton = infoButton;
        this.dividerView = dividerView;
        this.volumeButton = volumeButton;
        this.speedButton = speedButton;
        this.toolbar = toolbar;
    }

    @Override
    @NonNull
    public View getRoot() {
        // The root is the ConstraintLayout that bind received, which after inflate is the view
        // just expanded from the layout.
        return rootLayout;
    }

    @NonNull
    public static FragmentPlayerBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // With attachToRoot false, parent still supplies the LayoutParams for the root's layout_
        // attributes, but the root stays detached; attaching is done below, so the view is added
        // at most once.
        View root = inflater.inflate(R.layout.fragment_player, parent, false);
        if (attachToParent) {
            // parent is dereferenced directly here, so it must be non-null whenever attachToParent
            // is true.
            parent.addView(root);
        }
        // Views are looked up only after the optional attach, through bind.
        return bind(root);
    }

    @NonNull
    public static FragmentPlayerBinding bind(@NonNull View rootView) {
        // Arguments follow the constructor's parameter order. The root cast throws
        // ClassCastException if the layout's root is not a ConstraintLayout, and each find result
        // is checked against the parameter type it fills, so an id whose view has another type
        // also throws here.
        return new FragmentPlayerBinding(
                (ConstraintLayout) rootView,
                find(rootView, R.id.primary_button),
                find(rootView, R.id.book_view),
                find(rootView, R.id.media_route_button),
                find(rootView, R.id.player_panel),
                find(rootView, R.id.secondary_button),
                find(rootView, R.id.content_frame),
                find(rootView, R.id.overlay_frame),
                new PlayerHeaderBinding(find(rootView, R.id.player_header)),
                find(rootView, R.id.play_pause_button),
                find(rootView, R.id.controls_layout),
                find(rootView, R.id.next_button),
                find(rootView, R.id.previous_button),
                find(rootView, R.id.rewind_button),
                find(rootView, R.id.forward_button),
                find(rootView, R.id.repeat_button),
                find(rootView, R.id.bottom_layout),
                find(rootView, R.id.chapter_button),
                find(rootView, R.id.book_button),
                find(rootView, R.id.verse_button),
                find(rootView, R.id.share_button),
                find(rootView, R.id.favorite_button),
                find(rootView, R.id.progress_panel),
                find(rootView, R.id.close_button),
                find(rootView, R.id.menu_button),
                find(rootView, R.id.progress_indicator),
                find(rootView, R.id.title_text),
                find(rootView, R.id.subtitle_text),
                find(rootView, R.id.info_button),
                find(rootView, R.id.divider_view),
                find(rootView, R.id.volume_button),
                find(rootView, R.id.speed_button),
                find(rootView, R.id.toolbar));
    }

    /**
     * Every view is required; a missing one throws, naming its id.
     */
    private static <T extends View> T find(View rootView, int id) {
        // T is inferred from the caller's target type, so the real type check is the cast at the
        // call site in bind, not anything in this method.
        T view = ViewBindings.findChildViewById(rootView, id);
        if (view == null) {
            // getResourceName turns the int id into its package:type/entry name, so the message
            // says which view is absent rather than printing a bare number.
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        }
        return view;
    }
}
