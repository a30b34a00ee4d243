/*
 * Pure planning functions that turn Win32 style bits and rectangles into EnterPlan and RestorePlan
 * values without touching any HWND. enterPlan swaps in the fullscreen styles. For a zoomed window
 * it gives, as the restored rect, the monitor converted to workspace coordinates: a monitor at
 * (0,0)-(1920,1080) with a work area starting at top 40 becomes (0,-40) 1920x1080. restorePlan
 * merges the saved style with the current one and picks the show command from the current
 * minimized and maximized bits. needsRepair flags any non-minimized window that is off the monitor
 * rect, framed, zoomed or carrying edge extended styles, and sizeMatches allows a few pixels of
 * slack.
 */
package nl.lorreria.kijkdoos.window

import kotlin.math.abs

/**
 * Returns what to apply to the current style bits and the position of the window, given a
 * monitor and its work area, both in virtual-desktop coordinates. Doesn't touch any HWND.
 */
internal fun enterPlan(style: Int, exStyle: Int, monitor: PxRect, work: PxRect): EnterPlan =
    EnterPlan(
        style = Win32Style.fullscreenStyle(style),
        exStyle = Win32Style.fullscreenExStyle(exStyle),
        unzoomTo = if (Win32Style.isZoomed(style)) screenToWorkspace(monitor, monitor, work) else null,
        cover = monitor,
    )

/**
 * Returns what to apply to a window for coming out of fullscreen. [currentStyle] is the style the
 * window has right now; it decides whether the window is minimized or maximized at that moment.
 */
internal fun restorePlan(saved: SavedPlacement, currentStyle: Int): RestorePlan =
    RestorePlan(
        style = Win32Style.restoredStyle(saved.style, currentStyle),
        exStyle = saved.exStyle,
        unzoomFirst = !Win32Style.isIconic(currentStyle) && Win32Style.isZoomed(currentStyle),
        showCmd = when {
            // Being minimized takes precedence over the saved state: the window stays minimized
            // without activation, and when saved.maximized the flags below carry
            // WPF_RESTORETOMAXIMIZED so that a later restore comes back maximized.
            Win32Style.isIconic(currentStyle) -> Win32Show.SW_SHOWMINNOACTIVE
            // Only reached when the window is not minimized; in that case unzoomFirst is true
            // exactly when the current style is zoomed.
            saved.maximized -> Win32Show.SW_SHOWMAXIMIZED
            else -> Win32Show.SW_SHOWNORMAL
        },
        flags = if (Win32Style.isIconic(currentStyle) && saved.maximized) Win32Show.WPF_RESTORETOMAXIMIZED else 0,
    )

/**
 * Converts [rect] from screen coordinates to workspace coordinates, which are relative to the
 * origin of the work area [work] of [monitor].
 */
internal fun screenToWorkspace(rect: PxRect, monitor: PxRect, work: PxRect): PxRect =
    rect.offset(
        dx = -(work.left - monitor.left),
        dy = -(work.top - monitor.top),
    )

/**
 * Returns whether [style]/[exStyle], with [window] being the bounds the window actually has,
 * signals that the window no longer covers [monitor] as a borderless fullscreen window and needs
 * to be corrected. Iconic windows always return false.
 */
internal fun needsRepair(style: Int, exStyle: Int, window: PxRect, monitor: PxRect): Boolean =
    !Win32Style.isIconic(style) &&
        (window != monitor || Win32Style.hasFrame(style) ||
            Win32Style.isZoomed(style) || (exStyle and Win32Style.EDGES) != 0)

/**
 * Whether a width and height are each within [tolerance] pixels (default 2) of the expected size.
 */
internal fun sizeMatches(width: Int, height: Int, expectedWidth: Int, expectedHeight: Int, tolerance: Int = 2): Boolean =
    abs(width - expectedWidth) <= tolerance && abs(height - expectedHeight) <= tolerance
