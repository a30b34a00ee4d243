/*
 * Declares the one dwmapi function the window code calls through a JNA library proxy; its status
 * comes back as a plain Int.
 */
package nl.lorreria.kijkdoos.window

import com.sun.jna.Library
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.ptr.IntByReference

/**
 * Subset of the Desktop Window Manager API (dwmapi), bound through JNA.
 */
internal interface DwmApi : Library {
    fun DwmSetWindowAttribute(hwnd: WinDef.HWND, dwAttribute: Int, pvAttribute: IntByReference, cbAttribute: Int): Int
}
