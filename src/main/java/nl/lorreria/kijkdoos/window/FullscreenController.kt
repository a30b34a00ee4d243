/*
 * Switches one window in and out of fullscreen, using WindowsFullscreen on Windows and the Compose
 * WindowState placement elsewhere. On Windows, attach must supply the window first, or set
 * silently does nothing. Elsewhere it records the placement before entering. On exit it goes
 * Floating and, if the window should end up maximized, polls with a Swing timer to maximize it
 * again once fullscreen has really ended.
 */
package nl.lorreria.kijkdoos.window

import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import nl.lorreria.kijkdoos.data.AppDirs
import java.awt.Window
import javax.swing.Timer

/**
 * Switches the window in and out of fullscreen: through [WindowsFullscreen] on Windows, through
 * the window placement elsewhere.
 */
class FullscreenController(
    private val windowState: WindowState,
    isWindows: Boolean = AppDirs.isWindows,
    log: (String) -> Unit = { println(it) },
) {
    private val win = if (isWindows) WindowsFullscreen(log) else null

    private var window: Window? = null

    // Starts as Maximized, so an exit with no recorded entry still ends maximized.
    private var beforeFullscreen: WindowPlacement = WindowPlacement.Maximized

    private var macRestore: Timer? = null

    val active: Boolean
        get() = win?.active ?: (windowState.placement == WindowPlacement.Fullscreen)

    internal val windows: WindowsFullscreen? get() = win

    fun attach(window: Window) {
        this.window = window
    }

    fun detach() {
        win?.detach()
        window = null
    }

    fun set(on: Boolean) {
        // active reads from whichever path is in use, so a request for the state the window
        // already has does nothing.
        if (on == active) return
        val w = win
        if (w != null) {
            val target = window ?: return
            if (on) w.enter(target) else w.exit()
            return
        }
        // Stops a pending re-maximize poll so it cannot override this switch.
        macRestore?.stop()
        if (on) {
            beforeFullscreen = windowState.placement
            windowState.placement = WindowPlacement.Fullscreen
        } else {
            // If Fullscreen was recorded as the prior placement, Maximized is used instead of
            // going back to fullscreen.
            val want =
                if (beforeFullscreen != WindowPlacement.Fullscreen) beforeFullscreen
                else WindowPlacement.Maximized
            windowState.placement = WindowPlacement.Floating
            if (want == WindowPlacement.Maximized) restoreMaximizedAfterExit()
        }
    }

    fun toggle() = set(!active)

    // Puts the window back to maximized once it has left fullscreen for 400 ms, or after 6 s at
    // the latest; stops without changing anything if fullscreen is entered again meanwhile.
    private fun restoreMaximizedAfterExit() {
        val started = System.currentTimeMillis()
        var leftAt = 0L
        val timer = Timer(100, null)
        timer.addActionListener {
            val w = window as? ComposeWindow
            val now = System.currentTimeMillis()
            if (active) {
                timer.stop() // fullscreen again, nothing to restore
                return@addActionListener
            }
            // The window counts as having left fullscreen when there is no window, or when it is
            // neither in Fullscreen placement nor exactly covering its screen bounds.
            val left = w == null ||
                (w.placement != WindowPlacement.Fullscreen && w.bounds != w.graphicsConfiguration.bounds)
            if (left && leftAt == 0L) leftAt = now
            // Example: if leaving is first seen at 1200 ms, the first tick at or after 1600 ms
            // restores; if it is never seen, the restore happens at 6000 ms.
            if ((leftAt != 0L && now - leftAt >= 400) || now - started >= 6_000) {
                timer.stop()
                if (windowState.placement != WindowPlacement.Maximized) {
                    windowState.placement = WindowPlacement.Maximized
                }
            }
        }
        timer.isRepeats = true
        timer.start()
        macRestore = timer
    }
}
