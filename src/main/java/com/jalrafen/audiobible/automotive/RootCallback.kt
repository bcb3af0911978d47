package com.jalrafen.audiobible.automotive

import androidx.media3.common.util.UnstableApi
import androidx.media3.session.LibraryResult

import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.SettableFuture
import com.jalrafen.audiobible.data.menu.DynamicMenu
import com.jalrafen.audiobible.manager.ManagerHelper

import org.json.JSONArray

/**
 * Receives the menu's car actions ("autoActions", null when the menu has none) and completes the
 * root's children with the visible ones the car can show.
 */
@UnstableApi internal class RootCallback(
	private val service: AutomotiveService,
	private val future: SettableFuture<LibraryResult<ImmutableList<androidx.media3.common.MediaItem>>>
) : ManagerHelper.CallbackWithResult<JSONArray?>
{
	override fun onError(requestId: Int, error: String?) {
		future.set(LibraryResult.ofError(LibraryResult.RESULT_ERROR_IO))
	}

	override fun onSuccess(result: JSONArray?) {
		val items = ImmutableList.builder<androidx.media3.common.MediaItem>()
		if (result != null) {
			for (action in DynamicMenu.parseActions(result)) {
				if (!DynamicMenu.isActionVisible(action)) continue
				service.itemForAction(action)?.let { items.add(it) }
			}
		}
		future.set(LibraryResult.ofItemList(items.build(), null))
	}
}
