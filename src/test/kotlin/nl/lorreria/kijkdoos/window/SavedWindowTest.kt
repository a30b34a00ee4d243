/*
 * Checks SavedWindow's comma-separated form and its rules for what is kept, with a minimum size of
 * 1100×700 and no fullscreen. Also checks that FullscreenController outside Windows toggles the
 * placement of a WindowState, which needs no visible window.
 */
package nl.lorreria.kijkdoos.window

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SavedWindowTest {
    @Test
    fun `encode and decode`() {
        val w = SavedWindow(1200, 800, true)
        // The format is width, height, then 1 or 0 for maximized.
        assertEquals("1200,800,1", w.encode())
        assertEquals(w, SavedWindow.decode(w.encode()))
        assertEquals(SavedWindow(1200, 800, false), SavedWindow.decode("1200,800,0"))
        // With no third field, the window decodes as maximized.
        assertEquals(SavedWindow(1200, 800, true), SavedWindow.decode("1200,800"))
        // Null, empty or non-numeric text is rejected, and so is any size below 1100×700 (1099
        // wide or 699 high).
        listOf(null, "", "breed,800,0", "1099,800,0", "1200,699,0").forEach { assertNull(SavedWindow.decode(it)) }
    }

    @Test
    fun `toSave keeps no fullscreen and raises a small size to the minimum`() {
        // Fullscreen, whether by flag or by placement, is never saved.
        assertNull(SavedWindow.toSave(DpSize(1200.dp, 800.dp), WindowPlacement.Floating, fullscreen = true))
        assertNull(SavedWindow.toSave(DpSize(1200.dp, 800.dp), WindowPlacement.Fullscreen, fullscreen = false))
        // 800×600 is raised to the 1100×700 minimum.
        assertEquals(SavedWindow(1100, 700, false), SavedWindow.toSave(DpSize(800.dp, 600.dp), WindowPlacement.Floating, false))
        // The Maximized placement is stored as true.
        assertEquals(SavedWindow(1300, 900, true), SavedWindow.toSave(DpSize(1300.dp, 900.dp), WindowPlacement.Maximized, false))
    }

    @Test
    fun `fullscreen outside Windows switches the placement and back`() {
        val state = WindowState(placement = WindowPlacement.Floating)
        // isWindows = false takes the path that switches state.placement directly.
        val c = FullscreenController(state, isWindows = false)
        c.toggle()
        assertEquals(WindowPlacement.Fullscreen, state.placement)
        assertTrue(c.active)
        c.toggle()
        assertEquals(WindowPlacement.Floating, state.placement)
    }
}
