package com.jalrafen.audiobible.fragment

import android.view.View
import com.jalrafen.audiobible.data.usercontent.Tag

/**
 * Undo action of the tag-removed snackbar: the tag returns to the list at its old position.
 */
class UndoDeleteAction(
    private val adapter: TagsFragment.TagsAdapter,
    private val tag: Tag,
    private val position: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        adapter.insertItem(position, tag)
    }
}
