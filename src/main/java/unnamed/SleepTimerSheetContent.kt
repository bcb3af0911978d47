package unnamed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalrafen.audiobible.app.SleepTimerService.SleepTimerMode
import com.jalrafen.audiobible.fragment.SleepTimerBottomSheet
import org.dortefen.lcmbible.R

/**
 * Sleep timer choices: the running timer's state, then fixed durations; in the Bible player (not
 * in a playlist, the sheet's player_mode 1) also the end of the chapter or of the book; and "off".
 * A choice restarts the service's timer and closes the sheet.
 */
@Composable
fun SleepTimerSheetContent(playlistMode: Boolean, sheet: SleepTimerBottomSheet) {
    val state = sheet.timerState.value
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text(
            text = when {
                !state.running -> stringResource(R.string.sleep_timer_off)
                state.mode == SleepTimerMode.TIME ->
                    stringResource(R.string.sleep_timer_remaining_format, state.remainingTime / 60, state.remainingTime % 60)
                state.mode == SleepTimerMode.CHAPTER -> stringResource(R.string.sleep_timer_end_of_chapter)
                else -> stringResource(R.string.sleep_timer_end_of_book)
            },
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(16.dp)
        )
        for (minutes in listOf(15, 30, 45, 60)) {
            SleepTimerRow(stringResource(R.string.sleep_timer_minutes_format, minutes)) {
                start(sheet, minutes * 60L, SleepTimerMode.TIME)
            }
        }
        if (!playlistMode) {
            SleepTimerRow(stringResource(R.string.sleep_timer_end_of_chapter)) {
                start(sheet, 0L, SleepTimerMode.CHAPTER)
            }
            SleepTimerRow(stringResource(R.string.sleep_timer_end_of_book)) {
                start(sheet, 0L, SleepTimerMode.BOOK)
            }
        }
        if (state.running) {
            SleepTimerRow(stringResource(R.string.sleep_timer_turn_off)) {
                sheet.sleepTimerService?.stopTimer()
                sheet.dismiss()
            }
        }
    }
}

@Composable
private fun SleepTimerRow(label: String, onClick: () -> Unit) {
    Text(
        text = label,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp)
    )
}

private fun start(sheet: SleepTimerBottomSheet, seconds: Long, mode: SleepTimerMode) {
    // Before the service binds nothing can be started.
    val service = sheet.sleepTimerService ?: return
    // start is ignored while a timer runs, so the running one stops first.
    service.stopTimer()
    service.start(seconds, mode)
    sheet.dismiss()
}
