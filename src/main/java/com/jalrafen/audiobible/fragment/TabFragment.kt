/*
 * Declares the back-press hook that each tab fragment implements.
 */
package com.jalrafen.audiobible.fragment

interface TabFragment {

	fun onBackPressed(): Boolean

}
