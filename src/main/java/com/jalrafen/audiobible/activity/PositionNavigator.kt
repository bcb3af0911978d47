/*
 * Turns each emitted position into an intent for MainActivity. The intent carries the action
 * newPosition and the position under positionStart, and it is started from the search activity.
 */
package com.jalrafen.audiobible.activity

import android.content.Intent
import com.jalrafen.audiobible.data.bible.BiblePosition
import kotlinx.coroutines.flow.FlowCollector

internal class PositionNavigator(private val activity: AdvancedSearchActivity) :
    FlowCollector<BiblePosition> {
    override suspend fun emit(position: BiblePosition) {
        val newActivity = Intent(activity, MainActivity::class.java)
        newActivity.setAction("newPosition")
        newActivity.putExtra("positionStart", position)
        activity.startActivity(newActivity)
    }
}
