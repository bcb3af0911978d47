package com.jalrafen.audiobible.automotive

import androidx.media3.common.util.UnstableApi
import androidx.media3.session.LibraryResult

import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.SettableFuture
import com.jalrafen.audiobible.data.parser.Parser
import com.jalrafen.audiobible.data.parser.item.CategoryItem
import com.jalrafen.audiobible.data.parser.item.MediaItem

/**
 * Turns one parsed feed into the children of its car browse node: media items become playable
 * entries, categories with a feed become browsable nodes; other items are left out. The first
 * result (cached or fresh) completes the request.
 */
@UnstableApi internal class CategoryParserListener(
	private val service: AutomotiveService,
	private val future: SettableFuture<LibraryResult<ImmutableList<androidx.media3.common.MediaItem>>>
) : Parser.ParserListener {
    override fun onParseComplete(parser: Parser?, parsed: ArrayList<*>?, success: Boolean) {
        val items = ImmutableList.builder<androidx.media3.common.MediaItem>()
        for (item in parsed ?: arrayListOf<Any>()) {
            when (item) {
                is MediaItem -> service.playableItem(item.url, item.name, item.thumbnailUrl ?: item.imageUrl)?.let { items.add(it) }
                is CategoryItem -> service.feedNode(item.feedType, item.url, item.name, item.thumbnailUrl ?: item.imageUrl)?.let { items.add(it) }
            }
        }
        future.set(LibraryResult.ofItemList(items.build(), null))
    }

    override fun onParseError(parser: Parser?) {
        future.set(LibraryResult.ofError(LibraryResult.RESULT_ERROR_IO))
    }
}
