package com.jalrafen.audiobible.data.usercontent

import androidx.compose.runtime.mutableStateOf

/**
 * Manages state for tag list.
 */
class TagSelectionState(val userContent: UserContent) {
    
    companion object {
        /**
         * Gets all available tag names.
         * 
         * @return A list of all tag names.
         */
        fun getAllTagNames(): ArrayList<String> {
            val allTags = UserContentManager.getInstance().getAllTags()
            return ArrayList(allTags.map { it.name })
        }
    }
    
    /**
     * Snapshot taken at construction. saveSelection compares against it, and it is never updated
     * afterwards.
     */
    private val initialTags = UserContentManager.getInstance().getTags(userContent).map { it.name }.toSet()
    private val selectedTagsState = mutableStateOf(initialTags)
    
    /**
     * Gets the current selected tags set.
     * 
     * @return The set of selected tag names.
     */
    fun getSelectedTags(): Set<String> = selectedTagsState.value
    
    /**
     * Saves the current tag selection.
     */
    fun saveSelection() {
        // Nothing is written when the selection matches the snapshot, even after toggling a tag
        // off and back on.
        if (getSelectedTags() == initialTags) return
        
        val allTags = UserContentManager.getInstance().getAllTags()
        // Selected names that have no matching tag in getAllTags are silently dropped.
        val tagsToSelect = allTags.filter { getSelectedTags().contains(it.name) }
        UserContentManager.getInstance().setTags(tagsToSelect, userContent, false)
    }
    
    /**
     * Toggles the selected state of a tag.
     * 
     * @param tagName The name of the tag to toggle.
     */
    fun toggleTag(tagName: String) {
        // A new set is assigned rather than mutating the old one, so Compose sees a changed state
        // value and recomposes.
        selectedTagsState.value = if (getSelectedTags().contains(tagName)) {
            getSelectedTags().minus(tagName)
        } else {
            getSelectedTags().plus(tagName)
        }
    }
    
    /**
     * Adds a new tag if it doesn't already exist.
     * 
     * @param tagName The name of the tag to add.
     */
    fun addTag(tagName: String): Boolean {
        // Returns false and changes nothing when a tag with this name already exists.
        return if (UserContentManager.getInstance().findTag(tagName) == null) {
            val tag = Tag()
            tag.name = tagName
            UserContentManager.getInstance().addTag(tag)
            // A newly created tag starts out selected.
            selectedTagsState.value = getSelectedTags() + tagName
            true
        } else {
            false
        }
    }
}
