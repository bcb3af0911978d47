/*
 * Leaves the advanced search for SearchActivity, carrying over searchPosition, and finishes
 * itself. It acts only while dual-screen is set and the activity is not already finishing.
 */
package com.jalrafen.audiobible.activity

import android.content.Intent
import androidx.compose.runtime.MutableState

internal class SearchRedirect(private val activity: AdvancedSearchActivity, private val isDualScreen: MutableState<Boolean>) : Runnable {
    override fun run() {
        if (isDualScreen.value && !activity.isFinishing) {
            val newActivity = Intent(activity, SearchActivity::class.java)
            newActivity.putExtra("searchPosition", activity.searchPosition)
            activity.startActivity(newActivity)
            activity.finish()
        }
    }
}
