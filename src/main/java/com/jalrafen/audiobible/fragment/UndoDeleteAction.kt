package com.jalrafen.audiobible.fragment

import android.view.View
import com.jalrafen.audiobible.data.usercontent.Tag
import com.jalrafen.audiobible.data.usercontent.UserContent
import com.jalrafen.audiobible.data.usercontent.UserContentManager

/**
 * Undo action of the tag-removed snackbar: the tag returns to the list at its old position, is
 * stored again and put back on what carried it (read here, before the delete).
 */
class UndoDeleteAction(
    private val adapter: TagsFragment.TagsAdapter,
    private val tag: Tag,
    private val position: Int
) : View.OnClickListener {
    private val manager = UserContentManager.getInstance()
    private val tagged: List<UserContent> = manager.getPlaylists(tag) + manager.getBookmarks(tag) + manager.getHighlights(tag) + manager.getUserNotes(tag)

    override fun onClick(v: View?) {
        adapter.insertItem(position, tag)
        tag.id = -1
        manager.saveTag(tag)
        for (content in tagged) {
            manager.addTagsToContent(ArrayList(manager.getTags(content) + tag), content, false)
        }
    }
}
