/*
 * WebActivity variant shown as a popup: any layout the base class asks for is replaced by the
 * popup layout, and closing uses a fade instead of the default transition.
 */
package com.jalrafen.audiobible.activity

import android.app.Activity
import android.os.Build
import android.view.View
import org.dortefen.lcmbible.R

class WebPopupActivity : WebActivity() {
	override fun setContentView(layoutResId: Int) {
		super.setContentView(R.layout.activity_web_popup)
	}

	fun close(view: View?) {
		finish()
	}

	override fun finish() {
		super.finish()

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
			overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, android.R.anim.fade_in, android.R.anim.fade_out)
		else
			//noinspection deprecation
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
	}
}
