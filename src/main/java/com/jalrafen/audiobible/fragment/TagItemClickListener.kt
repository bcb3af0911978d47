/*
 * Holds the TagsFragment that the tags adapter's click handling acts on.
 */
package com.jalrafen.audiobible.fragment

class TagItemClickListener(val fragment: TagsFragment) :
    TagsFragment.TagsAdapter.OnItemClickListener
