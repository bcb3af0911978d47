/*
 * Collects the view model's events and opens each emitted position through PositionNavigator. run
 * suspends while the collection lasts.
 */
package com.jalrafen.audiobible.activity

internal class PositionEventCollector(private val activity: AdvancedSearchActivity) {
    suspend fun run() {
        val events = activity.viewModel.events
        val positionNavigator = PositionNavigator(activity)
        events.collect(positionNavigator)
    }
}
