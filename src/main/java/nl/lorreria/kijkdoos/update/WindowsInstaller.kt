/*
 * Prepares a Windows MSI update in a work folder. voorbereiden writes opdracht.json and a bundled
 * PowerShell script, then returns a Klaar. The JSON carries this process's id, the MSI, the
 * msiexec path and log, the executables under starten, the result file, site and version. Klaar's
 * start launches that script with input from the null device and its combined output appended to
 * powershell.log, and its annuleren does nothing.
 */
package nl.lorreria.kijkdoos.update

import java.io.File
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Windows: schrijft een opdracht (`opdracht.json`) en een PowerShell-script dat de MSI via msiexec
 * installeert, en start dat script. */
class WindowsInstaller(
    /** De exe van deze kopie; null als die niet bekend is. */
    private val eigenExe: File?,
    private val powershell: File = standaardPowershell(),
    private val msiexec: String = standaardMsiexec(),
    private val site: String = "https://updates.example",
    private val geinstalleerdeExe: File? = standaardGeinstalleerd(),
    private val pid: Long = ProcessHandle.current().pid(),
    /** Optionele map die als `uitpakken` in de opdracht meegaat. */
    private val uitpakkenNaar: File? = null,
) {

    fun voorbereiden(msi: File, versie: Versie, werk: File, resultaat: File): Voorbereid {
        // This fails with UpdateFout before any file is written if the PowerShell executable is
        // missing.
        if (!powershell.isFile) throw UpdateFout("Windows PowerShell ontbreekt; download de nieuwe versie zelf op updates.example.")
        // The installed path comes first. If the running exe is the installed one, distinct drops
        // the duplicate, and the list is empty when both are null.
        val starten = listOfNotNull(geinstalleerdeExe, eigenExe).map { it.absolutePath }.distinct()
        val opdracht = mapOf(
            "pid" to JsonPrimitive(pid),
            "msi" to JsonPrimitive(msi.absolutePath),
            "msilog" to JsonPrimitive(File(werk, "msiexec.log").absolutePath),
            "msiexec" to JsonPrimitive(msiexec),
            "starten" to JsonArray(starten.map { JsonPrimitive(it) }),
            "resultaat" to JsonPrimitive(resultaat.absolutePath),
            "site" to JsonPrimitive(site),
            "versie" to JsonPrimitive(versie.toString()),
        ) + (uitpakkenNaar?.let { mapOf("uitpakken" to JsonPrimitive(it.absolutePath)) } ?: emptyMap())
        // The JSON is written as UTF-8, and the uitpakken key is present only when uitpakkenNaar
        // is set.
        File(werk, "opdracht.json").writeText(JsonObject(opdracht).toString(), Charsets.UTF_8)
        val script = File(werk, "bijwerken.ps1")
        Helper.schrijfScript("/update/bijwerken-windows.ps1", script)
        // start passes the launched process and the work folder to Helper.wachtOpStart, so nothing
        // runs before start is called.
        return Voorbereid.Klaar(
            start = {
                val p = ProcessBuilder(opdrachtregel(script))
                    .directory(werk)
                    .redirectInput(ProcessBuilder.Redirect.from(Opdrachten.nulBestand()))
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(File(werk, "powershell.log")))
                    .start()
                Helper.wachtOpStart(werk, p)
            },
            annuleren = {},
        )
    }

    fun opdrachtregel(script: File): List<String> {
        // -WindowStyle Hidden is added only when os.name starts with "windows", so the argument
        // list can also be built on other systems.
        val windows = System.getProperty("os.name").lowercase(Locale.ROOT).startsWith("windows")
        return listOf(powershell.path, "-NoLogo", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass") +
            (if (windows) listOf("-WindowStyle", "Hidden") else emptyList()) +
            listOf("-File", script.absolutePath)
    }

    companion object {
        fun standaardPowershell(): File {
            // If SystemRoot is unset, this falls back to C:\Windows, and standaardMsiexec uses the
            // same fallback.
            val root = System.getenv("SystemRoot") ?: "C:\\Windows"
            return File(root, "System32\\WindowsPowerShell\\v1.0\\powershell.exe")
        }

        fun standaardMsiexec() = File(System.getenv("SystemRoot") ?: "C:\\Windows", "System32\\msiexec.exe").path

        /** De vaste installatieplek per gebruiker (`%LOCALAPPDATA%\Kijkdoosje\Kijkdoosje.exe`);
         * null als `LOCALAPPDATA` ontbreekt. */
        fun standaardGeinstalleerd(): File? =
            System.getenv("LOCALAPPDATA")?.let { File(it, "Kijkdoosje\\Kijkdoosje.exe") }
    }
}
