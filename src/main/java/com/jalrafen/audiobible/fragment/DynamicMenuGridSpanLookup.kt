/*
 * Sizes grid cells by the adapter's view type. Types 0, 1, 2, 5 and 7 span the whole row, and
 * every other type takes one column.
 */
package com.jalrafen.audiobible.fragment

import androidx.recyclerview.widget.GridLayoutManager

internal class DynamicMenuGridSpanLookup(
    private val adapter: DynamicMenuGridAdapter,
    private val fullSpanCount: Int
) : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int {
        // These view types take the full row.
        return when (adapter.getItemViewType(position)) {
            0, 1, 2, 5, 7 -> fullSpanCount
            else -> 1
        }
    }
}
