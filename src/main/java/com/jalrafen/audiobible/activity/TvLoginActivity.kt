/*
 * Hosts a TvLoginFragment in a container without a toolbar; the fragment is added only on first
 * creation, since after recreation the fragment manager restores it.
 */
package com.jalrafen.audiobible.activity

import android.os.Bundle
import com.jalrafen.audiobible.fragment.TvLoginFragment
import org.dortefen.lcmbible.R

class TvLoginActivity : TvActivity(){
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_generic_fragment_without_toolbar)

		if (savedInstanceState == null) {
			supportFragmentManager.beginTransaction().run {
				add(R.id.fragment_container, TvLoginFragment())
				commit()
			}
		}
	}
}
