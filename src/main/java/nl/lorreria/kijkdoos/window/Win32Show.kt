/*
 * Collects the Win32 show-command and placement-flag values that the window code passes to
 * ShowWindow and WINDOWPLACEMENT.
 */
package nl.lorreria.kijkdoos.window

object Win32Show {
    const val SW_SHOWNORMAL = 1
    const val SW_SHOWMINIMIZED = 2
    const val SW_SHOWMAXIMIZED = 3
    const val SW_SHOWMINNOACTIVE = 7
    const val SW_RESTORE = 9
    /** WPF_RESTORETOMAXIMIZED: herstelt naar maximized i.p.v. normal. */
    const val WPF_RESTORETOMAXIMIZED = 0x0002
}
