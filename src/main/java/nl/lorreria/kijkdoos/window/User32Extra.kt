/*
 * JNA binds each method to the user32 export of the same name, so the names and parameter types
 * must match the native signatures.
 */
package nl.lorreria.kijkdoos.window

import com.sun.jna.Library
import com.sun.jna.platform.win32.WinDef

/**
 * Additional user32 functions bound through JNA.
 */
interface User32Extra : Library {
    fun GetWindowLongPtrW(hWnd: WinDef.HWND, nIndex: Int): Long
    fun SetWindowLongPtrW(hWnd: WinDef.HWND, nIndex: Int, dwNewLong: Long): Long
    fun WindowFromPoint(point: WinDef.POINT.ByValue): WinDef.HWND?
    fun GetDpiForWindow(hWnd: WinDef.HWND): Int
}
