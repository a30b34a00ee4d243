/*
 * Makes an AWT window cover its whole monitor on Windows and later puts it back. enter reads the
 * style, extended style and placement, clears the minimum size and calls cover; exit restores all
 * of it in a fixed order. While active, a repeating one-second timer and a one-shot 250 ms timer,
 * started by moves and resizes, both call keep. keep reapplies cover when needsRepair reports
 * drift, throttled by the limiter. The fields window, hwnd and saved are shared by these paths and
 * are filled only between enter and exit or detach.
 */
package nl.lorreria.kijkdoos.window

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.sun.jna.platform.win32.WinDef
import java.awt.Dimension
import java.awt.Window
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.Timer

/**
 * Volledig scherm voor Kijkdoos op Windows.
 *
 * [enter] haalt lijst en randen van het venster weg en legt het over het
 * hele beeldscherm; [exit] zet stijl en plaatsing terug zoals ze waren.
 * Zolang volledig scherm aan staat, controleert een bewaker of stijl en
 * maat nog kloppen en past het volledige scherm zo nodig opnieuw toe.
 */
class WindowsFullscreen(private val log: (String) -> Unit = ::println) {

    /**
     * Compose state, so UI that reads it updates when fullscreen is entered or left; only this
     * class changes it.
     */
    var active by mutableStateOf(false)
        private set

    /** Hoe vaak de bewaker het volledige scherm opnieuw heeft toegepast. */
    var repairs = 0
        private set

    private var window: Window? = null
    private var hwnd: WinDef.HWND? = null
    private var saved: SavedPlacement? = null
    /**
     * Null when the window had no explicit minimum size, so exit sets it back to unset rather than
     * to a computed value.
     */
    private var savedMinimum: Dimension? = null
    /**
     * Reset on every enter, so repairs from an earlier session do not count against the new one.
     */
    private val limiter = RepairLimiter()

    /** Controleert elke seconde of het volledige scherm nog klopt. */
    private val keeper = Timer(1_000) { keep() }.apply { isRepeats = true }

    /** Eenmalige controle kort na een verplaatsing of maatwijziging. */
    private val quickCheck = Timer(250) { keep() }.apply { isRepeats = false }

    /**
     * Registered only while active. Each event restarts quickCheck, so a burst of moves leads to
     * one check 250 ms after the last event.
     */
    private val moved = object : ComponentAdapter() {
        override fun componentMoved(e: ComponentEvent) = recheck()
        override fun componentResized(e: ComponentEvent) = recheck()

        private fun recheck() {
            if (active) quickCheck.restart()
        }
    }

    /** Maakt het venster volledig scherm op zijn huidige beeldscherm. */
    fun enter(w: Window): Boolean {
        // A second enter does nothing and reports success, so saved keeps the state from before
        // fullscreen.
        if (active) return true

        val h: WinDef.HWND
        val mon: Win32.Monitor
        val s: SavedPlacement
        // All Windows reads happen before any field changes, so a failure here leaves the object
        // inactive with nothing to undo.
        try {
            h = Win32.hwndOf(w) ?: return fail("geen venstergreep")
            val style = Win32.style(h)
            if (Win32Style.isIconic(style)) return fail("het venster is geminimaliseerd")

            val wp = Win32.placement(h) ?: return fail("GetWindowPlacement mislukte")
            mon = Win32.monitorOf(h) ?: return fail("geen beeldscherm gevonden")
            s = Win32.toSaved(style, Win32.exStyle(h), wp)
        } catch (t: Throwable) {
            return fail("${t.javaClass.simpleName}: ${t.message}")
        }

        saved = s
        window = w
        hwnd = h
        // Minimumgrootte tijdelijk opheffen; [exit] zet hem terug.
        savedMinimum = if (w.isMinimumSizeSet) w.minimumSize else null
        w.minimumSize = null
        // Set before cover so that exit, called when cover throws, does not return early on an
        // inactive state.
        active = true

        try {
            cover(h, mon)
        } catch (t: Throwable) {
            log("[Kijkdoos] volledig scherm mislukt: ${t.javaClass.simpleName}: ${t.message}")
            exit()
            return false
        }

        Win32.setFullscreenFrame(h, true)
        Win32.markTaskbarFullscreen(h, true, log)
        // The listener and timers start only after cover succeeded, so keep never runs before the
        // window has been covered once.
        limiter.reset()
        repairs = 0
        w.addComponentListener(moved)
        keeper.start()

        log(
            "[Kijkdoos] volledig scherm aan: scherm ${mon.monitor}, " +
                "was ${if (s.maximized) "gemaximaliseerd" else "gewoon"} " +
                "(gewone positie ${s.normal}), stijl ${Win32Style.describe(s.style)}",
        )
        return true
    }

    /** Zet het venster terug zoals [enter] het vond. */
    fun exit(): Boolean {
        if (!active) return true
        val w = window
        val h = hwnd
        val s = saved

        // Timers and the listener stop first, so keep cannot reapply fullscreen in the middle of
        // the restore.
        keeper.stop()
        quickCheck.stop()
        w?.removeComponentListener(moved)
        active = false
        saved = null
        // Without a window, handle or saved state there is nothing to restore, and the call still
        // counts as success.
        if (w == null || h == null || s == null) return true

        return try {
            w.minimumSize = savedMinimum
            // restorePlan weighs the saved state against the live style to choose whether to
            // unzoom first, and which show command, flags and extended style to use.
            val plan = restorePlan(s, Win32.style(h))
            if (plan.unzoomFirst) {
                // Eerst uit de gemaximaliseerde stand halen (SW_RESTORE).
                Win32.showWindow(h, Win32Show.SW_RESTORE)
            }

            // The live style is read again after the optional SW_RESTORE. State bits come from
            // Windows and shape bits from saved: saved 0x10CF0000 with live 0x11000000 gives
            // 0x11CF0000.
            Win32.setStyle(h, Win32Style.restoredStyle(s.style, Win32.style(h)))
            Win32.setExStyle(h, plan.exStyle)
            // Bewaarde plaatsing terugzetten.
            val ok = Win32.setPlacement(h, Win32.toPlacement(s, plan.showCmd, plan.flags))
            // Rand opnieuw laten berekenen:
            // SWP_NOSIZE | SWP_NOMOVE | SWP_NOZORDER | SWP_FRAMECHANGED | SWP_NOOWNERZORDER.
            Win32.setWindowPos(
                h,
                null,
                PxRect(0, 0, 0, 0),
                551,
            )
            Win32.setFullscreenFrame(h, false)
            Win32.markTaskbarFullscreen(h, false, log)

            log(
                "[Kijkdoos] volledig scherm uit: terug naar " +
                    "${if (s.maximized) "gemaximaliseerd" else "gewoon"} ${s.normal}",
            )
            // Only the result of setPlacement decides the return value; any throw is logged and
            // yields false.
            ok
        } catch (t: Throwable) {
            log("[Kijkdoos] volledig scherm uitzetten mislukt: ${t.javaClass.simpleName}: ${t.message}")
            false
        }
    }

    /**
     * Laat het venster los zonder stijl of plaatsing terug te zetten.
     */
    fun detach() {
        // Unlike exit, this leaves the style, placement, minimum size and taskbar marking as they
        // are; a later exit then returns true without touching the window.
        keeper.stop()
        quickCheck.stop()
        window?.removeComponentListener(moved)
        active = false
        window = null
        hwnd = null
        saved = null
    }

    /**
     * Het volledige scherm opleggen op het gegeven beeldscherm: stijl en
     * randen volgens het plan, zo nodig eerst uit de gemaximaliseerde stand,
     * en dan de maat van het beeldscherm.
     */
    private fun cover(h: WinDef.HWND, mon: Win32.Monitor) {
        // The plan is built from the live style, not the saved one, so keep can call cover again
        // and again on an already stripped window.
        val plan = enterPlan(Win32.style(h), Win32.exStyle(h), mon.monitor, mon.work)
        Win32.setStyle(h, plan.style)
        Win32.setExStyle(h, plan.exStyle)
        plan.unzoomTo?.let { doos ->
            // Gewone stand (SW_SHOWNORMAL) met de doos uit het plan als gewone positie.
            val wp = Win32.placement(h) ?: return@let
            wp.flags = 0
            wp.showCmd = Win32Show.SW_SHOWNORMAL
            wp.rcNormalPosition = WinDef.RECT().also {
                it.left = doos.left
                it.top = doos.top
                it.right = doos.right
                it.bottom = doos.bottom
            }
            Win32.setPlacement(h, wp)
        }
        // SWP_FRAMECHANGED | SWP_SHOWWINDOW | SWP_NOOWNERZORDER.
        Win32.setWindowPos(
            h,
            null,
            plan.cover,
            608,
        )
    }

    private fun keep() {
        // Returns at once if exit or detach ran while a timer event was still queued.
        if (!active) return
        val h = hwnd ?: return
        runCatching {
            val style = Win32.style(h)
            // A return inside runCatching leaves keep itself, so a missing monitor or rectangle
            // silently skips this round.
            val mon = Win32.monitorOf(h) ?: return
            val rect = Win32.windowRect(h) ?: return
            if (!needsRepair(style, Win32.exStyle(h), rect, mon.monitor)) return

            // When the limiter refuses, nothing is logged or counted, and a later tick tries
            // again.
            if (!limiter.allow(System.currentTimeMillis())) return
            repairs++

            log(
                "[Kijkdoos] volledig scherm opnieuw toegepast: venster $rect, " +
                    "scherm ${mon.monitor}, stijl ${Win32Style.describe(style)}",
            )
            // cover reads the style again and builds a fresh plan for the monitor the window is on
            // now.
            cover(h, mon)
        }.onFailure { e -> log("[Kijkdoos] bewaker volledig scherm: ${e.javaClass.simpleName}: ${e.message}") }
    }

    /**
     * Always false, so the early exits in enter can be written as return fail(...).
     */
    private fun fail(reason: String): Boolean {
        log("[Kijkdoos] volledig scherm kan niet: $reason")
        return false
    }
}
