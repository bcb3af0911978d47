package com.jalrafen.audiobible.activity

import android.view.View
import com.jalrafen.audiobible.login.appcontent.BibleAppContentItem
import com.jalrafen.audiobible.widget.FSImageView

/**
 * Thumbnail load result of a remote bible card: when the image cannot be loaded the card shows
 * the translation abbreviation instead, as cards without an image do.
 */
class ThumbnailLoadListener(
    private val holder: BibleViewHolder,
    private val item: BibleAppContentItem
) : FSImageView.OnImageSetListener {
    override fun onImageSet(success: Boolean) {
        if (success) return
        holder.binding.thumbnail.visibility = View.INVISIBLE
        holder.binding.translation.visibility = View.VISIBLE
        holder.binding.translation.text = item.translation
    }
}
