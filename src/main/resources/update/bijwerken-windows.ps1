# Installs the downloaded MSI once Kijkdoosje has exited, with the values WindowsInstaller wrote
# to opdracht.json in this folder. Writes "ok <versie>" or "mislukt <versie> <reden>" to the
# result file and starts Kijkdoosje again.
$ErrorActionPreference = 'Stop'
$werk = Split-Path -Parent $MyInvocation.MyCommand.Path
$o = Get-Content -Raw -Encoding UTF8 (Join-Path $werk 'opdracht.json') | ConvertFrom-Json

Set-Content -Path (Join-Path $werk 'helper-gestart') -Value 'gestart'
try { Wait-Process -Id $o.pid -ErrorAction Stop } catch {}
# Kijkdoosje gave up waiting for this script: install nothing.
if (Test-Path (Join-Path $werk 'afgebroken')) { exit 1 }

if ($o.uitpakken) {
    $argumenten = @('/a', "`"$($o.msi)`"", '/qn', "TARGETDIR=`"$($o.uitpakken)`"", '/l*v', "`"$($o.msilog)`"")
} else {
    $argumenten = @('/i', "`"$($o.msi)`"", '/qn', '/norestart', '/l*v', "`"$($o.msilog)`"")
}
$p = Start-Process -FilePath $o.msiexec -ArgumentList $argumenten -Wait -PassThru
# 3010: installed, a restart of Windows is needed later.
if ($p.ExitCode -eq 0 -or $p.ExitCode -eq 3010) {
    $regel = "ok $($o.versie)"
} else {
    $regel = "mislukt $($o.versie) msiexec gaf foutcode $($p.ExitCode) (log: $($o.msilog); zie ook $($o.site))"
}
Set-Content -Path $o.resultaat -Value $regel -Encoding UTF8

foreach ($exe in $o.starten) {
    if (Test-Path $exe) { Start-Process -FilePath $exe; break }
}
