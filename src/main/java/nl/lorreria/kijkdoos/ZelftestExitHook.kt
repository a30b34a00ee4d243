/*
 * Installs a callback on Updater so its zelftest can end the app with a chosen exit code.
 */
package nl.lorreria.kijkdoos

import androidx.compose.ui.window.ApplicationScope
import javax.swing.SwingUtilities
import nl.lorreria.kijkdoos.update.Updater

/**
 * Laat de zelftest van de updater de app afsluiten: de exitcode wordt bewaard en het afsluiten
 * gebeurt op de Swing-thread.
 */
internal fun installZelftestExitHook(scope: ApplicationScope) {
    // The code is stored before the exit is queued, so it is already set when the application
    // shuts down.
    Updater.zelftestStop = { exitCode: Int ->
        updateExitCode = exitCode
        SwingUtilities.invokeLater { scope.exitApplication() }
    }
}
