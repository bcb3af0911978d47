/*
 * Keeps a RecyclerView adapter's backing list and pairs each change with the matching fine-grained
 * notification, so subclasses only bind views while inserts and removals animate.
 */
package com.jalrafen.audiobible.widget;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class AnimatedRecyclerViewAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    public final Context context;
    public ArrayList<T> items = new ArrayList<>();

    public AnimatedRecyclerViewAdapter(Context context) {
        this.context = context;
    }

    /**
     * Null items and indexes past the end are ignored, and an index equal to the size appends.
     */
    public final void insertItem(int index, T item) {
        if (item != null && index <= items.size()) {
            items.add(index, item);
            notifyItemInserted(index);
        }
    }

    public final void removeItemAt(int index) {
        if (index >= 0 && index < items.size()) {
            items.remove(index);
            notifyItemRemoved(index);
        }
    }

    /**
     * An absent item gives indexOf -1, which removeItemAt rejects, so nothing happens.
     */
    public final void removeItem(T item) {
        if (item != null) {
            removeItemAt(items.indexOf(item));
        }
    }

    @Override
    public final int getItemCount() { return items.size(); }

    public final void setItems(List<T> newItems) {
        // Copies the given list, so later changes to the caller's list don't reach the adapter,
        // and null yields an empty list.
        this.items = newItems != null ? new ArrayList<>(newItems) : new ArrayList<T>();
        notifyDataSetChanged();
    }

    /** Appends the items and animates their insertion. */
    public final void add(List<T> newItems) {
        // The range starts at the old size, so three items plus two new ones notifies positions 3
        // and 4.
        int start = items.size();
        items.addAll(newItems);
        notifyItemRangeInserted(start, newItems.size());
    }
}
