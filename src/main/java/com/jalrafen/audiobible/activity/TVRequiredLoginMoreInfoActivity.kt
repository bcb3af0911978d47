/*
 * Shows the static MoreInfo screen, which takes no input, and logs a more-info view event each
 * time the activity is created.
 */
package com.jalrafen.audiobible.activity

import android.os.Bundle
import androidx.activity.compose.setContent
import com.jalrafen.audiobible.util.AnalyticsTracker

class TVRequiredLoginMoreInfoActivity : TvActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		AnalyticsTracker.getInstance().logEvent(0, "tv_required_login", "more_info_viewed", "")

		setContent {
			MoreInfo()
		}
	}
}
