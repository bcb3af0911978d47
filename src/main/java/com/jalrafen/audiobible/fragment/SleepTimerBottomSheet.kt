/*
 * Shows the sleep timer as a Compose bottom sheet that follows the state of the bound
 * SleepTimerService. When the view is created it binds to the service and subscribes to the
 * service's tick, start and stop events. Each of those events, and the connection itself, calls
 * refreshState, which copies the service's mode, duration and remaining time into timerState for
 * the Compose content. The sheet is opened through the companion show method, whose mode argument
 * picks the player variant of the content.
 */
package com.jalrafen.audiobible.fragment

import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.FragmentManager
import com.jalrafen.audiobible.app.ServiceConnection
import com.jalrafen.audiobible.app.SleepTimerService
import com.jalrafen.audiobible.app.SleepTimerService.SleepTimerMode
import com.jalrafen.audiobible.app.SleepTimerService.SleepTimerServiceBinder
import com.jalrafen.audiobible.app.SleepTimerService.SleepTimerServiceEventSync
import com.jalrafen.audiobible.compose.SleepTimerState
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import unnamed.SleepTimerSheetContent

class SleepTimerBottomSheet : BottomSheetDialogFragment() {

    /**
     * Null until the service connection completes. Until then refreshState does nothing.
     */
    var sleepTimerService: SleepTimerService? = null

    private var timerConnection: ServiceConnection? = null

    /**
     * A Compose mutable state, so each new value written by refreshState recomposes the content
     * that reads it.
     */
    val timerState = mutableStateOf(
        SleepTimerState(
            running = false,
            duration = 0L,
            remainingTime = 0L,
            mode = SleepTimerMode.OFF
        )
    )

    private val timerStateChange = object : SleepTimerServiceEventSync() {
        override fun onTimerTick() {
            refreshState()
        }
        override fun onTimerStarted() {
            refreshState()
        }
        override fun onTimerStopped() {
            refreshState()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Binds with BIND_AUTO_CREATE, so the service is created if it is not already running.
        timerConnection = object : ServiceConnection() {
            override fun onServiceConnected(componentName: ComponentName?, binder: IBinder) {
                sleepTimerService = (binder as SleepTimerServiceBinder).service
                refreshState()
            }
        }.also {
            requireContext().bindService(Intent(requireContext(), SleepTimerService::class.java), it, Context.BIND_AUTO_CREATE)
        }

        SleepTimerService.eventNotifier.addSync(timerStateChange)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).also {
            (it as BottomSheetDialog).behavior.apply {
                state = BottomSheetBehavior.STATE_EXPANDED
                isDraggable = true
            }
        }
    }

    private fun refreshState() {
        sleepTimerService?.let { service ->
            val mode = service.mode

            // A null mode from the service is shown as OFF. running follows whether the mode
            // differs from OFF.
            timerState.value = SleepTimerState(
                running = mode != SleepTimerMode.OFF,
                duration = service.timerDuration,
                remainingTime = service.remainingTime,
                mode = mode ?: SleepTimerMode.OFF
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, theme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Only an argument of 1 selects player mode. A missing Bundle gives null and a missing key
        // gives 0, so both result in false.
        val mode = arguments?.getInt("player_mode").let {
            it == 1
        }

        return ComposeView(requireContext()).apply {
            // Disposing the composition with the view-tree lifecycle ties it to this fragment's
            // view.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                SleepTimerSheetContent(mode, this@SleepTimerBottomSheet)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unsubscribes from timer events and unbinds the service when the fragment is destroyed.
        SleepTimerService.eventNotifier.removeSync(timerStateChange)
        timerConnection?.let { requireContext().unbindService(it) }
    }

    companion object {
        /**
         * Passes the mode in the arguments Bundle so it is there again when the fragment is
         * recreated, then shows the sheet under a fixed tag.
         */
        fun show(fragmentManager: FragmentManager, mode: Int) {
            SleepTimerBottomSheet().apply {
                arguments = Bundle().apply {
                    putInt("player_mode", mode)
                }
                show(fragmentManager, "SleepTimerBottomSheet")
            }
        }
    }
}
