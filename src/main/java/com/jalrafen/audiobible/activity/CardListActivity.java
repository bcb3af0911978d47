/*
 * Provides a base screen that shows a grid of cards in a RecyclerView, with a title-and-message
 * panel that takes the list's place when it has nothing to show. onCreate inflates the layout,
 * checks each required child view in turn, builds the binding and starts in the empty state.
 * Subclasses supply an adapter through setRecyclerAdapter, which registers adapterObserver so that
 * each data change calls refreshEmptyState and switches visibility between the panel and the list.
 * Every public helper returns early while binding is null, which is the case if the activity was
 * already finishing in onCreate or a required view was not found.
 */
package com.jalrafen.audiobible.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.jalrafen.audiobible.databinding.ActivityCardListBinding;
import com.jalrafen.audiobible.util.InsetsHelper;
import com.jalrafen.audiobible.widget.FloatingActionButton;
import com.jalrafen.audiobible.widget.FloatingActionsMenu;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

public abstract class CardListActivity extends BaseActivity {
    /**
     * Null until onCreate has found every required view; each method below checks it before
     * touching any view.
     */
    public ActivityCardListBinding binding;

    // Keeps the empty-list message in sync with the adapter contents
    public final RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        // Each callback ignores its range arguments and re-reads the adapter's total item count,
        // so a partial insert or removal is handled the same way as a full change.
        @Override
        public final void onChanged() {
            refreshEmptyState();
        }

        @Override
        public final void onStateRestorationPolicyChanged() {
            refreshEmptyState();
        }

        @Override
        public final void onItemRangeChanged(final int start, final int count) {
            refreshEmptyState();
        }

        @Override
        public final void onItemRangeInserted(final int start, final int count) {
            refreshEmptyState();
        }

        @Override
        public final void onItemRangeRemoved(final int start, final int count) {
            refreshEmptyState();
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class has already started finishing, all view setup is skipped and binding
        // stays null.
        if (!isFinishing()) {
            // Inflated with no parent so that the root can be cast to LinearLayout and handed to
            // setContentView.
            View view = getLayoutInflater().inflate(R.layout.activity_card_list, null, false);
            // missingId is moved forward before each lookup, so if any lookup returns null it
            // names the first view that was not found for the failure message.
            int missingId = R.id.card_list_empty_list_message_text_view;
            TextView messageTextView = ViewBindings.findChildViewById(view, R.id.card_list_empty_list_message_text_view);
            if (messageTextView != null) {
                missingId = R.id.card_list_empty_list_text_container;
                LinearLayout textContainer = ViewBindings.findChildViewById(view, R.id.card_list_empty_list_text_container);
                if (textContainer != null) {
                    missingId = R.id.card_list_empty_list_title_text_view;
                    TextView titleTextView = ViewBindings.findChildViewById(view, R.id.card_list_empty_list_title_text_view);
                    if (titleTextView != null) {
                        missingId = R.id.card_list_fab;
                        FloatingActionButton fab = ViewBindings.findChildViewById(view, R.id.card_list_fab);
                        if (fab != null) {
                            missingId = R.id.card_list_fab_menu;
                            FloatingActionsMenu fabMenu = ViewBindings.findChildViewById(view, R.id.card_list_fab_menu);
                            if (fabMenu != null) {
                                missingId = R.id.card_list_recycler_view;
                                RecyclerView recyclerView = ViewBindings.findChildViewById(view, R.id.card_list_recycler_view);
                                if (recyclerView != null) {
                                    missingId = R.id.card_list_subtitle;
                                    TextView subtitle = ViewBindings.findChildViewById(view, R.id.card_list_subtitle);
                                    if (subtitle != null) {
                                        missingId = R.id.toolbar;
                                        // The toolbar is only checked for presence; it is not
                                        // stored in the binding.
                                        if (ViewBindings.findChildViewById(view, R.id.toolbar) != null) {
                                            LinearLayout root = (LinearLayout) view;
                                            binding = new ActivityCardListBinding(root, messageTextView,
                                                    textContainer, titleTextView, fab, fabMenu, recyclerView, subtitle);
                                            setContentView(root);

                                            setHomeUpEnabled(true);

                                            binding.cardListSubtitle.setVisibility(View.GONE);
                                            InsetsHelper.applyInsets(binding.cardListFab);
                                            InsetsHelper.applyInsets(binding.cardListFabMenu);
                                            // The column count comes from an integer resource, so
                                            // it can differ between screen configurations.
                                            GridLayoutManager layoutManager = new GridLayoutManager(this, getResources().getInteger(R.integer.card_column_count));
                                            if (binding != null ) binding.cardListRecyclerView.setLayoutManager(layoutManager);

                                            if (binding == null) {
                                                return;
                                            }
                                            // No adapter is set yet, so the screen opens on the
                                            // empty panel until setRecyclerAdapter calls
                                            // refreshEmptyState.
                                            binding.cardListEmptyListTextContainer.setVisibility(View.VISIBLE);
                                            binding.cardListRecyclerView.setVisibility(View.GONE);
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Reached only when a lookup failed; the message carries the full resource name of the
            // ID held in missingId.
            ViewBindingErrors.fail("Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
        }
    }

    /**
     * Shows the empty panel when there is no adapter or the adapter has zero items, and the list
     * otherwise, so after each call exactly one of the two is visible. For example, an adapter
     * holding 3 items gives emptyVisible false, which sets the panel to GONE and the list to
     * VISIBLE.
     */
    public final void refreshEmptyState() {
        if (binding == null) {
            return;
        }

        RecyclerView.Adapter adapter = binding.cardListRecyclerView.getAdapter();
        boolean emptyVisible = adapter == null || adapter.getItemCount() == 0;

        binding.cardListEmptyListTextContainer.setVisibility(emptyVisible ? View.VISIBLE : View.GONE);
        binding.cardListRecyclerView.setVisibility(emptyVisible ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns null while binding is null, as well as when no adapter has been set.
     */
    public final RecyclerView.Adapter getAdapter() {
        return binding != null ? binding.cardListRecyclerView.getAdapter() : null;
    }

    public final RecyclerView getRecyclerView() {
        return binding != null ? binding.cardListRecyclerView : null;
    }

    /**
     * Moves the observer along with the adapter: the old adapter is unregistered first so it no
     * longer drives the empty state, and the new one is registered before it is attached.
     * refreshEmptyState runs at the end so the panel matches the new adapter at once. Passing null
     * detaches the list and shows the empty panel.
     */
    public void setRecyclerAdapter(final RecyclerView.Adapter adapter) {
        if (binding == null) {
            return;
        }
        if ((binding != null ? binding.cardListRecyclerView.getAdapter() : null) != null) {
            binding.cardListRecyclerView.getAdapter().unregisterAdapterDataObserver(adapterObserver);
        }

        if (adapter != null) {
            adapter.registerAdapterDataObserver(adapterObserver);
        }

        getRecyclerView().setAdapter(adapter);
        refreshEmptyState();
    }

    /**
     * Sets only the text; whether the panel is visible is left to refreshEmptyState.
     */
    public final void setEmptyText(final String titleText, final String messageText) {
        if (binding == null) {
            return;
        }

        binding.cardListEmptyListTitleTextView.setText(titleText);
        binding.cardListEmptyListMessageTextView.setText(messageText);
    }

    public final void updateBottomPadding(final boolean showFab) {
        if (binding == null) {
            return;
        }

        // The single fab is hidden here, so from this line on only the fab menu's visibility can
        // make fabVisible true.
        binding.cardListFab.setVisibility(View.GONE);

        if (binding == null) {
            return;
        }

        // Leave room below the list only while a floating button is shown
        boolean fabVisible = binding.cardListFab.getVisibility() == View.VISIBLE
                || binding.cardListFabMenu.getVisibility() == View.VISIBLE;
        int paddingLeft = binding.cardListRecyclerView.getPaddingLeft();
        int paddingRight = binding.cardListRecyclerView.getPaddingRight();
        // getDimensionPixelSize converts the margin resource to whole pixels for the current
        // screen density.
        int paddingBottom = fabVisible ? getResources().getDimensionPixelSize(R.dimen.card_list_fab_margin) : 0;

        // The top padding is reset to 0, while the left and right padding keep their current
        // values.
        binding.cardListRecyclerView.setPadding(paddingLeft, 0, paddingRight, paddingBottom);
    }
}
