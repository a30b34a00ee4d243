/*
 * Runs an external program from an argument list, with stdin taken from the null device and stdout
 * and stderr merged into a temporary file. A timeout applies, after which the process is killed.
 * draai returns the exit code with up to 4,000 characters of output, or -1 with a timeout message.
 */
package nl.lorreria.kijkdoos.update

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Draait externe opdrachten.
 *
 * Alle argumenten komen als losse elementen, nooit via een shell. Zo is er geen plek waar een
 * quote, vlag of 'command substitution' in een pad de shell in kan. Elke opdracht loopt
 * met een harde time-out.
 */
open class Opdrachten {

    /**
     * Draai [cmd] met time-out, stdin uit het nulbestand. Geeft de exit-code (-1 bij time-out)
     * en het gecombineerde, ingekorte bericht.
     */
    open fun draai(cmd: List<String>, timeoutSec: Long = 120): Pair<Int, String> {
        // Uitvoer via een tijdelijk bestand, dat na afloop altijd wordt verwijderd
        val uit = File.createTempFile("kijkdoosje-opdracht", ".txt")
        try {
            val proces = ProcessBuilder(cmd)
                .redirectErrorStream(true)
                .redirectOutput(uit)
                .redirectInput(ProcessBuilder.Redirect.from(nulBestand()))   // geen invoer
                .start()
            // waitFor returns false when the timeout passes. The process is then killed forcibly,
            // and the finally block discards its output.
            if (!proces.waitFor(timeoutSec, TimeUnit.SECONDS)) {
                proces.destroyForcibly()
                return -1 to "time-out na $timeoutSec s"
            }
            // The file is read only after the process has exited, so the output is complete before
            // it is cut to 4,000 characters.
            return proces.exitValue() to uit.readText().take(4_000)
        } finally {
            uit.delete()
        }
    }

    companion object {
        /** `/dev/null`, maar ook op Windows (`NUL`), zodat er nooit op invoer wordt gewacht. */
        fun nulBestand(): File =
            if (System.getProperty("os.name").lowercase().startsWith("windows")) File("NUL")
            else File("/dev/null")
    }
}
