/*
 * Refreshes the books screen's download state only when a book audio download reports success.
 */
package com.jalrafen.audiobible.activity

import io.reactivex.rxjava3.functions.Consumer

class DownloadBookAudioConsumer(
    private val activity: BooksActivity
) : Consumer<Boolean> {
    override fun accept(success: Boolean) {
        if (success) {
            activity.refreshState()
        }
    }
}
