/*
 * Wraps Win32 window calls through JNA so the rest of the window code can read and change a native
 * window's styles, geometry, placement, DPI, DWM frame and taskbar fullscreen state. Callers first
 * resolve a HWND from an AWT or Compose window with hwndOf, then pass that handle to the other
 * functions. Most of those functions return null or false when the native call fails. Placement
 * converts to and from the SavedPlacement model so it can be stored and replayed later. Taskbar
 * marking runs asynchronously on one shared daemon thread, so its effect lands after the call has
 * returned.
 */
package nl.lorreria.kijkdoos.window

import androidx.compose.ui.awt.ComposeWindow
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.COM.Unknown
import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.Ole32
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.W32Errors
import com.sun.jna.platform.win32.WTypes
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinDef.HWND
import com.sun.jna.platform.win32.WinDef.POINT
import com.sun.jna.platform.win32.WinDef.RECT
import com.sun.jna.platform.win32.WinUser.MONITORINFO
import com.sun.jna.platform.win32.WinUser.WINDOWPLACEMENT
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import java.awt.Window
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Windows-vensterhulp via JNA ([User32], dwmapi en ITaskbarList2).
 * HWND komt uit `Native.getWindowPointer(window)`.
 */
object Win32 {

    private const val GWL_STYLE = -16
    private const val GWL_EXSTYLE = -20
    private const val DWMWA_WINDOW_CORNER_PREFERENCE = 33
    private const val DWMWA_BORDER_COLOR = 34
    private const val DWMWCP_DEFAULT = 0
    private const val DWMWCP_DONOTROUND = 1
    private const val DWMWA_COLOR_DEFAULT = -1
    private const val DWMWA_COLOR_NONE = -2

    // ---- User32-laag -----------------------------------------------------
    private val user32: User32 get() = User32.INSTANCE
    /**
     * Loaded on first use of any style, point or DPI call, binding the user32 entry points that
     * User32Extra declares.
     */
    private val extra: User32Extra by lazy { Native.load("user32", User32Extra::class.java) }

    // ---- HWND-resolutie --------------------------------------------------

    /** HWND van een AWT/Compose-venster, of null als dat (nog) niet kan. */
    fun hwndOf(window: Window): HWND? {
        // Tries JNA's pointer lookup first; if that throws or yields null, a ComposeWindow's
        // windowHandle is used instead, with 0 treated as no handle yet.
        val raw = runCatching { Native.getWindowPointer(window) }.getOrNull()
            ?: (window as? ComposeWindow)?.let { w -> runCatching { w.windowHandle }.getOrNull() }
                ?.takeIf { it != 0L }?.let { Pointer(it) }
        return raw?.let {
            val h = HWND(it)
            // Walks up to the root ancestor so a child handle resolves to its top-level window; if
            // GetAncestor throws or returns null, the original handle is kept.
            runCatching { user32.GetAncestor(h, User32.GA_ROOT) }.getOrNull() ?: h
        }
    }

    // ---- Venster-stijlen / geometrie -------------------------------------

    fun style(h: HWND): Int = extra.GetWindowLongPtrW(h, GWL_STYLE).toInt()
    fun exStyle(h: HWND): Int = extra.GetWindowLongPtrW(h, GWL_EXSTYLE).toInt()
    fun setStyle(h: HWND, style: Int) { extra.SetWindowLongPtrW(h, GWL_STYLE, style.toLong()) }
    fun setExStyle(h: HWND, exStyle: Int) { extra.SetWindowLongPtrW(h, GWL_EXSTYLE, exStyle.toLong()) }

    /**
     * Both return null when the Win32 call reports failure; the window rect is in screen
     * coordinates, while the client rect is relative to the client area, so its left and top are
     * 0.
     */
    fun windowRect(h: HWND): PxRect? = RECT().let { if (user32.GetWindowRect(h, it)) it else null }?.px()
    fun clientRect(h: HWND): PxRect? = RECT().let { if (user32.GetClientRect(h, it)) it else null }?.px()

    data class Monitor(val monitor: PxRect, val work: PxRect)

    fun monitorOf(h: HWND): Monitor? {
        // MONITOR_DEFAULTTONEAREST picks the nearest monitor, so even a window that lies fully
        // off-screen still gets a monitor here.
        val hm = user32.MonitorFromWindow(h, User32.MONITOR_DEFAULTTONEAREST) ?: return null
        // cbSize must hold the struct size before GetMonitorInfo, which uses it to decide which
        // struct layout to fill.
        val mi = MONITORINFO().also { it.cbSize = it.size() }
        if (!user32.GetMonitorInfo(hm, mi).booleanValue()) return null
        // rcWork leaves out the taskbar and docked bars, so work is never larger than monitor.
        return Monitor(mi.rcMonitor.px(), mi.rcWork.px())
    }

    // ---- Plaatsing (minimized / restored / fullscreen) -------------------

    fun placement(h: HWND): WINDOWPLACEMENT? =
        WINDOWPLACEMENT().also { it.length = it.size() }.takeIf { user32.GetWindowPlacement(h, it).booleanValue() }

    fun setPlacement(h: HWND, wp: WINDOWPLACEMENT): Boolean {
        // Length is reset here so a struct the caller built or edited still passes
        // SetWindowPlacement, which rejects a wrong length.
        wp.length = wp.size()
        return user32.SetWindowPlacement(h, wp).booleanValue()
    }

    /**
     * SetWindowPos takes a size, so PxRect's width and height are passed rather than its right and
     * bottom edges.
     */
    fun setWindowPos(h: HWND, insertAfter: HWND?, r: PxRect, flags: Int): Boolean =
        user32.SetWindowPos(h, insertAfter, r.left, r.top, r.width, r.height, flags)

    fun showWindow(h: HWND, cmd: Int): Boolean = user32.ShowWindow(h, cmd)

    // ---- Foreground-venster ------------------------------------------------

    fun foreground(): HWND? = user32.GetForegroundWindow()

    /**
     * Het top-level-venster (root) onder punt ([x],[y]) in schermcoördinaten.
     * Null als er geen venster is.
     */
    fun rootAt(x: Int, y: Int): HWND? = runCatching {
        val pt = POINT.ByValue(x, y)
        // A null from WindowFromPoint returns null from rootAt at once; any exception, such as a
        // missing entry point, also becomes null through runCatching.
        val raw = extra.WindowFromPoint(pt) ?: return null
        user32.GetAncestor(raw, User32.GA_ROOT) ?: raw
    }.getOrNull()

    /** Windows-klassenaam van [h], of "" als die niet op te vragen is. */
    fun className(h: HWND): String = runCatching {
        val buf = CharArray(256)
        // GetClassName returns the number of characters copied, or 0 on failure; clamping at zero
        // keeps the String constructor from being handed a negative length.
        val n = user32.GetClassName(h, buf, buf.size)
        String(buf, 0, n.coerceAtLeast(0))
    }.getOrDefault("")

    // ---- Per-monitor DPI ---------------------------------------------------

    /** DPI van het venster [h] (96 = 100%), of null als niet bepaalbaar. */
    fun dpi(h: HWND): Int? = runCatching { extra.GetDpiForWindow(h) }.getOrNull()?.takeIf { it > 0 }

    // ---- Fullscreen i.p.v. Maximized (DWM-frame) -------------------------

    /**
     * Zet voor fullscreen ([fullscreen]=true) de DWM-hoekafronding en de randkleur uit,
     * en zet ze bij [fullscreen]=false terug op de standaard. Doet niets zonder dwmapi.
     */
    fun setFullscreenFrame(h: HWND, fullscreen: Boolean) {
        // Without dwmapi the frame is left alone; both writes share one runCatching, so if the
        // first one throws, the border color is not set.
        val d = dwm ?: return
        runCatching {
            // Each value is a 4-byte int passed by reference, which matches the size argument of
            // 4.
            d.DwmSetWindowAttribute(
                h, DWMWA_WINDOW_CORNER_PREFERENCE,
                IntByReference(if (fullscreen) DWMWCP_DONOTROUND else DWMWCP_DEFAULT), 4,
            )
            d.DwmSetWindowAttribute(
                h, DWMWA_BORDER_COLOR,
                IntByReference(if (fullscreen) DWMWA_COLOR_NONE else DWMWA_COLOR_DEFAULT), 4,
            )
        }
    }

    /**
     * Null when dwmapi cannot be loaded, which makes setFullscreenFrame skip quietly.
     */
    private val dwm: DwmApi? by lazy { runCatching { Native.load("dwmapi", DwmApi::class.java) }.getOrNull() }

    // ---- Taakbalk (ITaskbarList2) ------------------------------------------

    /**
     * Markeert [h] via `ITaskbarList2::MarkFullscreenWindow` wel of niet als
     * fullscreen-venster voor de taakbalk. Best-effort: fouten gaan alleen naar [log].
     * Draait op een eigen COM-STA-thread.
     */
    fun markTaskbarFullscreen(h: HWND, fullscreen: Boolean, log: (String) -> Unit) {
        // The request is queued and the function returns at once; the single thread runs requests
        // in submission order, so the last call's mark is the one that stays.
        taskbarThread.execute {
            val ole = Ole32.INSTANCE
            val init = runCatching { ole.CoInitializeEx(null, Ole32.COINIT_APARTMENTTHREADED) }.getOrNull()
            try {
                val pp = PointerByReference()
                val hr = ole.CoCreateInstance(CLSID_TASKBAR_LIST, null, WTypes.CLSCTX_INPROC_SERVER, IID_ITASKBAR_LIST2, pp)
                val obj = pp.value
                // A failing HRESULT or a null interface pointer ends the task after logging the
                // code as eight hex digits.
                if (!W32Errors.SUCCEEDED(hr) || obj == null) {
                    log("[Kijkdoos] taakbalk: geen ITaskbarList2 (0x%08X)".format(hr.toInt())); return@execute
                }
                val taskbar = TaskbarList2(obj)
                try {
                    // HrInit() eerst verplicht aanroepen, anders faalt elke andere actie
                    var r = taskbar.hrInit()
                    // Negative HRESULTs mean failure, so a failed HrInit skips the mark and its
                    // code is logged instead.
                    if (r >= 0) r = taskbar.markFullscreenWindow(h, fullscreen)
                    if (r < 0) log("[Kijkdoos] taakbalk: MarkFullscreenWindow gaf 0x%08X".format(r))
                } finally {
                    // Release balances the reference that CoCreateInstance handed out, and runs
                    // even when a call throws.
                    taskbar.Release()
                }
            } catch (t: Throwable) {
                // Errors from JNA or COM are logged rather than rethrown, so the executor thread
                // stays usable for later requests.
                log("[Kijkdoos] taakbalk: ${t.javaClass.simpleName}: ${t.message}")
            } finally {
                if (init != null && W32Errors.SUCCEEDED(init)) ole.CoUninitialize()
            }
        }
    }

    /**
     * Minimale vtable-aanroepen op ITaskbarList2 (HrInit = slot 3,
     * MarkFullscreenWindow = slot 8); de BOOL gaat als int mee.
     */
    private class TaskbarList2(p: Pointer) : Unknown(p) {
        /**
         * The three IUnknown methods fill slots 0 to 2, and the interface pointer itself goes in
         * as the implicit first argument of each call.
         */
        fun hrInit(): Int = _invokeNativeInt(3, arrayOf<Any>(pointer))
        fun markFullscreenWindow(h: HWND, fullscreen: Boolean): Int =
            _invokeNativeInt(8, arrayOf<Any>(pointer, h, if (fullscreen) 1 else 0))
    }

    /** Eén daemon-thread voor de COM-aanroepen naar de taakbalk. */
    private val taskbarThread: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "kijkdoos-taakbalk").apply { isDaemon = true }
    }

    private val CLSID_TASKBAR_LIST: Guid.GUID = Guid.GUID.fromString("{56FDF344-FD6D-11d0-958A-006097C9A090}")
    private val IID_ITASKBAR_LIST2: Guid.GUID = Guid.GUID.fromString("{602D4995-B13A-429b-A66E-1935E44F4317}")

    // ---- Plaatsing-live-vs-persist --------------------------------------

    fun toSaved(style: Int, exStyle: Int, wp: WINDOWPLACEMENT) = SavedPlacement(
        style = style,
        exStyle = exStyle,
        flags = wp.flags,
        showCmd = wp.showCmd,
        minPosition = wp.ptMinPosition.x to wp.ptMinPosition.y,
        maxPosition = wp.ptMaxPosition.x to wp.ptMaxPosition.y,
        normal = wp.rcNormalPosition.px(),
    )

    /**
     * showCmd and flags come from the caller rather than from saved, so a restore can choose, for
     * example, SW_RESTORE with WPF_RESTORETOMAXIMIZED instead of the stored state.
     */
    fun toPlacement(saved: SavedPlacement, showCmd: Int, flags: Int): WINDOWPLACEMENT =
        WINDOWPLACEMENT().also {
            it.length = it.size()
            it.flags = flags
            it.showCmd = showCmd
            it.ptMinPosition = POINT(saved.minPosition.first, saved.minPosition.second)
            it.ptMaxPosition = POINT(saved.maxPosition.first, saved.maxPosition.second)
            it.rcNormalPosition = saved.normal.rect()
        }

    // ---- JNA-struct → pure-model -----------------------------------------

    private fun WinDef.RECT.px() = PxRect(left, top, right, bottom)

    /**
     * Inverse of px: all four edges are copied unchanged.
     */
    private fun PxRect.rect() = WinDef.RECT().also {
        it.left = this.left; it.top = this.top; it.right = this.right; it.bottom = this.bottom
    }
}
