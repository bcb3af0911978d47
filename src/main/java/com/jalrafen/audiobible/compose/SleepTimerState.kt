package com.jalrafen.audiobible.compose

import com.jalrafen.audiobible.app.SleepTimerService.SleepTimerMode

/**
 * What the sleep timer sheet shows: whether a timer runs, its duration and remaining time (in
 * seconds, as SleepTimerService counts them) and its mode.
 */
data class SleepTimerState(
    val running: Boolean,
    val duration: Long,
    val remainingTime: Long,
    val mode: SleepTimerMode
)
