/*
 * Gives subclasses a single onCallState hook for call-state changes. It registers the older
 * PhoneStateListener below Android 12 and a TelephonyCallback from Android 12 on. startListening
 * and stopListening pair up through the listening flag, so repeated calls to either do nothing.
 */
package com.jalrafen.audiobible.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyCallback.CallStateListener
import android.telephony.TelephonyManager

import androidx.core.content.ContextCompat

abstract class TelephoneHelper(private val context: Context) {
	protected var listening: Boolean = false

	private val _phoneStateListener = object : PhoneStateListener() {
		@Override
		override fun onCallStateChanged(state: Int, phoneNumber: String) {
			onCallState(state)
		}
	}

	/**
	 * Decided once, when the helper is built. It stays null below Android 12, or when
	 * READ_PHONE_STATE is not granted at that moment, and a later grant does not create it.
	 */
	private val telephonyCallback: TelephonyCallback? = if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) null else object : TelephonyCallback(), CallStateListener {
		@Override
		override fun onCallStateChanged(state: Int) {
			onCallState(state)
		}
	}

	abstract fun onCallState(state: Int)

	fun startListening() {
		if (!listening) {
			val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
				tm.listen(_phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
				listening = true
			} else {
				val callback = telephonyCallback
				// With no callback the flag stays false, so a later stopListening does nothing as
				// well.
				if (callback != null && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
					// Call states arrive on the main thread through the context's main executor.
					tm.registerTelephonyCallback(context.mainExecutor, callback)
					listening = true
				}
			}
		}
	}

	fun stopListening() {
		if (listening) {
			val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
				tm.listen(_phoneStateListener, PhoneStateListener.LISTEN_NONE)
				listening = false
			} else {
				val callback = telephonyCallback
				if (callback != null) {
					tm.unregisterTelephonyCallback(callback)
					listening = false
				}
			}
		}
	}
}
