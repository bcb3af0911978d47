/*
 * Refreshes the books screen after a testament audio delete finishes, whatever the success flag.
 */
package com.jalrafen.audiobible.activity

import io.reactivex.rxjava3.functions.Consumer

class DeleteTestamentAudioConsumer(
    private val activity: BooksActivity
) : Consumer<Boolean> {
    override fun accept(success: Boolean) {
        activity.refreshState()
    }
}
