package unnamed

import android.view.Window
import androidx.appcompat.widget.Toolbar

/**
 * Posted on ToolbarAwareFragment's toolbar (developer "home2"): once the toolbar's queued work has run,
 * the window insets are dispatched again. With reset the whole window asks for them, so that every
 * view that applies insets gets them afresh; otherwise only the toolbar does.
 */
class WindowInsetsRunnable(
    val window: Window,
    val toolbar: Toolbar,
    val reset: Boolean = false
) : Runnable {
    override fun run() {
        if (reset) {
            window.decorView.requestApplyInsets()
        }
        toolbar.requestApplyInsets()
    }
}
