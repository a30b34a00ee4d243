/*
 * Runs the fullscreen self-test, a window save and the application exit in that order, on one
 * coroutine.
 */
package nl.lorreria.kijkdoos

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import nl.lorreria.kijkdoos.ui.Navigator
import nl.lorreria.kijkdoos.window.FullscreenController

/**
 * Draai de volledig-scherm-zelftest op het venster, sla daarna het venster op en sluit de app.
 */
internal suspend fun runSelfTestThenExit(
    selfTest: FullscreenSelfTest,
    windowScope: FrameWindowScope,
    fullscreenControl: FullscreenController,
    windowState: WindowState,
    nav: Navigator,
    scope: ApplicationScope,
    floating: MutableState<DpSize>,
) {
    selfTest.run(windowScope.window, fullscreenControl, windowState, nav)
    // The save starts only after run returns, so it records the window as the test left it.
    saveWindow(windowState, fullscreenControl, floating)
    // Exit comes last, so if run or the save throws, the app is not exited here.
    scope.exitApplication()
}
