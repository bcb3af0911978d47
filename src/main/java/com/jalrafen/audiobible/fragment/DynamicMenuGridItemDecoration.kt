/*
 * Adds a fixed top gap above every item, but only while the list uses a grid layout manager. Any
 * other layout manager leaves the offsets untouched.
 */
package com.jalrafen.audiobible.fragment

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

internal class DynamicMenuGridItemDecoration(private val topSpacing: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.layoutManager !is GridLayoutManager) return
        outRect.top = topSpacing
    }
}
