#!/bin/sh
# Swaps Kijkdoosje.app for the new bundle that MacInstaller staged, once the app has exited.
# Arguments: pid, installed bundle, staging folder (holds nieuw/Kijkdoosje.app), work folder,
# result file, opener, version. Writes "ok <versie>" or "mislukt <versie> <reden>" to the
# result file and opens the app again.
pid=$1 bundel=$2 klaar=$3 werk=$4 resultaat=$5 opener=$6 versie=$7

touch "$werk/helper-gestart"
while kill -0 "$pid" 2>/dev/null; do sleep 0.2; done
# The app gave up waiting for this script: install nothing.
if [ -e "$werk/afgebroken" ]; then rm -rf "$klaar"; exit 1; fi

if mv "$bundel" "$klaar/oud.app"; then
    if mv "$klaar/nieuw/Kijkdoosje.app" "$bundel"; then
        echo "ok $versie" > "$resultaat"
    else
        mv "$klaar/oud.app" "$bundel"
        echo "mislukt $versie de nieuwe versie kon niet op zijn plaats worden gezet" > "$resultaat"
    fi
else
    echo "mislukt $versie de oude versie kon niet worden weggezet" > "$resultaat"
fi
rm -rf "$klaar"
"$opener" "$bundel"
