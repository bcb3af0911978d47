/*
 * Shows cards in a grid RecyclerView and swaps it for an empty-list message whenever the adapter
 * is absent or has no items. onCreateView inflates the layout, builds the binding and starts in
 * the empty state; setAdapter moves one shared observer from the old adapter to the new one, and
 * that observer recomputes the empty state on each data change. Every public helper checks binding
 * first, because it exists only between onCreateView and onDestroyView.
 */
package com.jalrafen.audiobible.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.jalrafen.audiobible.databinding.FragmentCardListBinding;
import com.jalrafen.audiobible.widget.FloatingActionButton;
import com.jalrafen.audiobible.widget.FloatingActionsMenu;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

public abstract class CardListFragment extends Fragment {

    /**
     * Non-null only while the view exists; subclasses reading it directly must check for null.
     */
    public FragmentCardListBinding binding;
    // Any change of the adapter's contents updates the empty-list state.
    public final RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override // androidx.recyclerview.widget.RecyclerView.AdapterDataObserver
        public final void onItemRangeChanged(int i2, int i3) {
            CardListFragment.this.updateEmptyState();
        }

        @Override // androidx.recyclerview.widget.RecyclerView.AdapterDataObserver
        public final void onItemRangeInserted(int i2, int i3) {
            CardListFragment.this.updateEmptyState();
        }

        @Override // androidx.recyclerview.widget.RecyclerView.AdapterDataObserver
        public final void onItemRangeRemoved(int i2, int i3) {
            CardListFragment.this.updateEmptyState();
        }

        @Override // androidx.recyclerview.widget.RecyclerView.AdapterDataObserver
        public final void onChanged() {
            CardListFragment.this.updateEmptyState();
        }

        @Override // androidx.recyclerview.widget.RecyclerView.AdapterDataObserver
        public final void onStateRestorationPolicyChanged() {
            CardListFragment.this.updateEmptyState();
        }
    };

    /**
     * Overridden with an empty body, so super.onViewCreated is not called and no setup happens
     * here.
     */
    @Override
    public void onViewCreated(View view, Bundle bundle) {
    }

    /**
     * Does nothing before the view is created or after it is destroyed, so text set then is lost.
     */
    public final void setEmptyListText(String message, String subtitle) {
        if (this.binding == null) {
            return;
        }
        this.binding.emptyListTitleTextView.setText(message);
        this.binding.emptyListMessageTextView.setText(subtitle);
    }

    public final void setFabMenuVisible(boolean visible) {
        if (this.binding == null) {
            return;
        }
        // 0 and 8 are View.VISIBLE and View.GONE; GONE also frees the space the button took.
        this.binding.fab.setVisibility(visible ? 0 : 8);
    }

    /**
     * An adapter that is null or reports zero items counts as empty: with 0 items the message
     * container is shown and the list gone, with 3 items the reverse.
     */
    public final void updateEmptyState() {
        FragmentCardListBinding fragmentCardListBinding2 = this.binding;
        if (fragmentCardListBinding2 == null) {
            return;
        }
        RecyclerView.Adapter<?> adapter = fragmentCardListBinding2.recyclerView.getAdapter();
        boolean isEmpty = adapter == null || adapter.getItemCount() == 0;
        if (this.binding == null) {
            return;
        }
        this.binding.emptyListTextContainer.setVisibility(isEmpty ? 0 : 8);
        this.binding.recyclerView.setVisibility(isEmpty ? 8 : 0);
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_card_list, container, false);
        // i2 holds the id of the lookup in progress, so on a miss the failure names that view.
        int i2 = R.id.card_list_empty_list_message_text_view;
        TextView textView = (TextView) ViewBindings.findChildViewById(inflate, R.id.card_list_empty_list_message_text_view);
        if (textView != null) {
            i2 = R.id.card_list_empty_list_text_container;
            LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(inflate, R.id.card_list_empty_list_text_container);
            if (linearLayout != null) {
                i2 = R.id.card_list_empty_list_title_text_view;
                TextView textView2 = (TextView) ViewBindings.findChildViewById(inflate, R.id.card_list_empty_list_title_text_view);
                if (textView2 != null) {
                    i2 = R.id.card_list_fab;
                    FloatingActionButton floatingActionButton = (FloatingActionButton) ViewBindings.findChildViewById(inflate, R.id.card_list_fab);
                    if (floatingActionButton != null) {
                        i2 = R.id.card_list_fab_menu;
                        FloatingActionsMenu floatingActionsMenu = (FloatingActionsMenu) ViewBindings.findChildViewById(inflate, R.id.card_list_fab_menu);
                        if (floatingActionsMenu != null) {
                            i2 = R.id.card_list_recycler_view;
                            RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(inflate, R.id.card_list_recycler_view);
                            if (recyclerView != null) {
                                this.binding = new FragmentCardListBinding((LinearLayout) inflate, textView, linearLayout, textView2, floatingActionButton, floatingActionsMenu, recyclerView);
                                // Column count is read from an integer resource; a value of 2
                                // would lay cards out two per row.
                                GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), requireActivity().getResources().getInteger(R.integer.card_column_count));
                                FragmentCardListBinding fragmentCardListBinding = this.binding;
                                if (fragmentCardListBinding != null) {
                                    fragmentCardListBinding.recyclerView.setLayoutManager(gridLayoutManager);
                                }
                                FragmentCardListBinding fragmentCardListBinding2 = this.binding;
                                if (fragmentCardListBinding2 != null) {
                                    // Starts in the empty state because no adapter is set yet;
                                    // setAdapter corrects it once one is.
                                    fragmentCardListBinding2.emptyListTextContainer.setVisibility(View.VISIBLE);
                                    this.binding.recyclerView.setVisibility(View.GONE);
                                }
                                return inflate;
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null; the null below is returned only if fail comes
        // back.
        ViewBindingErrors.fail("Missing required view with ID: ".concat(inflate.getResources().getResourceName(i2)));
        return null;
    }

    /**
     * Returns null when no view exists, as getRecyclerView does.
     */
    public final RecyclerView.Adapter<?> getAdapter() {
        if (this.binding != null) {
            return this.binding.recyclerView.getAdapter();
        }
        return null;
    }

    public final RecyclerView getRecyclerView() {
        if (this.binding != null) {
            return this.binding.recyclerView;
        }
        return null;
    }

    /**
     * Unregistering from the old adapter first stops it from driving this fragment's state, and
     * avoids registering the same observer twice when the same adapter is set again. Passing null
     * clears the list and shows it as empty.
     */
    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        if (this.binding == null) {
            return;
        }
        RecyclerView.Adapter<?> adapter2 = this.binding.recyclerView.getAdapter();
        if (adapter2 != null) {
            adapter2.unregisterAdapterDataObserver(this.adapterDataObserver);
        }
        if (adapter != null) {
            adapter.registerAdapterDataObserver(this.adapterDataObserver);
        }
        this.binding.recyclerView.setAdapter(adapter);
        // Recomputes at once so the state matches the new adapter, including a null one, without
        // waiting for a data change.
        updateEmptyState();
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the binding turns later helper calls into no-ops instead of touching the
        // destroyed view hierarchy.
        this.binding = null;
    }
}
