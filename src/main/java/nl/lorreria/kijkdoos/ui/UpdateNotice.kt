/*
 * Shows the updater's state as Compose UI: a card in the bottom-right corner driven by
 * Updater.stand, or the after-update message in Updater.nabericht when no card is due, plus a
 * section for searching by hand. UpdateLaag decides whether anything appears and runs two timed
 * effects: handing over to the restart once the player is closed, and clearing a successful
 * message. UpdateKaart and NaberichtKaart fill the shared Kaart frame with the Kopje, Uitleg,
 * Bezig and SiteLink pieces. Their buttons call Updater directly. All state lives in Updater, and
 * these functions only read it, except that they write nabericht back as null.
 */
package nl.lorreria.kijkdoos.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import java.awt.Desktop
import java.net.URI
import nl.lorreria.kijkdoos.ui.theme.Lux
import nl.lorreria.kijkdoos.update.BuildInfo
import nl.lorreria.kijkdoos.update.Updater

/** Compose-lagen voor [Updater.stand]: een kaartje rechtsonder en een sectie
 *  om handmatig naar updates te zoeken. */

private const val SITE = "https://updates-site.example"

private fun openSite() {
    // runCatching absorbs any exception from Desktop or browse, for example on a headless system,
    // so a click never throws into the UI. The result is discarded, so a failed open is not
    // reported anywhere.
    runCatching { Desktop.getDesktop().browse(URI(SITE)) }
}

/**
 * Kaartje rechtsonder met de update-stand of het bericht na het bijwerken. Is de melding
 * verborgen, dan blijft alleen een verplichte update zichtbaar.
 */
@Composable
fun UpdateLaag(opSpeler: Boolean, onAfsluiten: () -> Unit) {
    // This single read of the state feeds both the restart effect and the visibility test below,
    // so they always agree within one composition.
    val stand = Updater.stand
    // Bij Herstarten even wachten en dan overdragen; niet zolang de speler open is.
    LaunchedEffect(stand, opSpeler) {
        if (stand is Updater.Stand.Herstarten && !opSpeler) {
            delay(if (Updater.zelftest) 300L else 1500L)
            // onAfsluiten runs only when overdragen reports true. On false the app stays open.
            if (Updater.overdragen(stand)) onAfsluiten()
        }
    }
    // This return comes after the restart effect is registered, so that effect keeps reacting to
    // opSpeler while nothing is drawn over the player.
    if (opSpeler) return
    val nabericht = Updater.nabericht
    // Een geslaagd nabericht verdwijnt na twaalf seconden vanzelf.
    LaunchedEffect(nabericht) {
        if (nabericht is Updater.Nabericht.Gelukt) {
            delay(12_000)
            // The identity check clears only the same message object. A message set during the
            // twelve seconds restarts this effect anyway, because nabericht is its key, so a newer
            // message is never wiped by an older timer.
            if (Updater.nabericht === nabericht) Updater.nabericht = null
        }
    }
    // Een verplichte update blijft zichtbaar, ook als de melding verborgen is.
    val toon = when {
        // Geen never shows a card, even a hidden required one.
        stand is Updater.Stand.Geen -> false
        // stand.update may be null, and comparing with == true treats null as not required, so the
        // card stays hidden.
        Updater.verborgen -> stand.update?.verplicht == true
        else -> true
    }
    // When the card is hidden and there is no message, nothing is laid out at all.
    if (!toon && nabericht == null) return
    Box(Modifier.fillMaxSize().padding(24.dp), Alignment.BottomEnd) {
        // The update card takes priority, so the after-update message only appears when no card is
        // due.
        if (toon) UpdateKaart(stand)
        else nabericht?.let { NaberichtKaart(it) }
    }
}

/**
 * This is the common frame for both cards: a fixed width of 430 dp, with 10 dp between its
 * children.
 */
@Composable
private fun Kaart(content: @Composable () -> Unit) {
    Surface(
        shadowElevation = 12.dp,
        shape = RoundedCornerShape(16.dp), color = Lux.surface,
        border = BorderStroke(1.dp, Lux.gold.copy(alpha = 0.55f)),
        modifier = Modifier.width(430.dp),
    ) {
        Column(
            Modifier.padding(horizontal = 22.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) { content() }
    }
}

@Composable
private fun Kopje(label: String, titel: String) {
    Text(label, color = Lux.gold, style = MaterialTheme.typography.labelSmall, letterSpacing = 2.sp)
    Text(titel, color = Lux.goldBright, style = MaterialTheme.typography.titleLarge)
}

@Composable
private fun Uitleg(tekst: String, kleur: Color = Lux.textMuted) {
    Text(tekst, color = kleur, style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun SiteLink() {
    TextButton(onClick = { openSite() }, modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)) {
        Text("Naar updates-site.example", color = Lux.gold)
        Spacer(Modifier.width(6.dp))
        Icon(Icons.AutoMirrored.Filled.OpenInNew, null, tint = Lux.gold, modifier = Modifier.size(14.dp))
    }
}

@Composable
fun UpdateKaart(stand: Updater.Stand) {
    // When the state carries no update, the function returns before Kaart, so not even an empty
    // frame is drawn.
    val u = stand.update ?: return
    val versie = u.manifest.versie.toString()
    val hand = Modifier.pointerHoverIcon(PointerIcon.Hand)
    Kaart {
        when (stand) {
            is Updater.Stand.Beschikbaar, is Updater.Stand.Mislukt -> {
                Kopje(
                    when {
                        stand is Updater.Stand.Mislukt -> "BIJWERKEN NIET GELUKT"
                        u.verplicht -> "BELANGRIJKE UPDATE"
                        else -> "NIEUWE VERSIE"
                    },
                    "Kijkdoosje $versie is er",
                )
                // Release notes appear only before an attempt. After a failure the error message
                // takes their place.
                if (stand is Updater.Stand.Beschikbaar) {
                    u.manifest.notities.forEach {
                        Row {
                            Text("•", color = Lux.gold, modifier = Modifier.width(16.dp))
                            Text(it, color = Lux.text, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                    if (u.verplicht) Uitleg(
                        "Je versie (${BuildInfo.versie}) wordt niet meer ondersteund. " +
                            "Werk Kijkdoosje bij om zonder problemen verder te kijken.", Lux.text,
                    )
                } else if (stand is Updater.Stand.Mislukt) {
                    Text(
                        stand.melding,
                        color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Spacer(Modifier.height(2.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Button(onClick = { Updater.bijwerken() }, modifier = hand) {
                        Text(if (stand is Updater.Stand.Mislukt) "Opnieuw proberen" else "Nu bijwerken")
                    }
                    // A required update gets no "not now" button, so it cannot be postponed from
                    // this card.
                    if (!u.verplicht) {
                        OutlinedButton(onClick = { Updater.later() }, modifier = hand) { Text("Niet nu") }
                    }
                }
                // After a failure, a link to the site replaces the reassurance text about
                // restarting.
                if (stand is Updater.Stand.Mislukt) SiteLink() else Uitleg(
                    "Kijkdoosje sluit daarna even af en start vanzelf opnieuw. " +
                        "Je favorieten en inlog blijven bewaard.",
                )
            }
            is Updater.Stand.Downloaden -> {
                Kopje("BIJWERKEN", "Kijkdoosje $versie downloaden")
                // Converting to Double avoids Long integer division. For example, 30 MB done of
                // 120 MB gives 0.25. A total of 0 or less yields 0 instead of dividing by zero,
                // and coerceIn keeps the bar within 0..1 if gedaan exceeds totaal.
                val deel = if (stand.totaal > 0) (stand.gedaan.toDouble() / stand.totaal).toFloat().coerceIn(0f, 1f) else 0f
                LinearProgressIndicator(
                    progress = { deel }, modifier = Modifier.fillMaxWidth().height(6.dp),
                    color = Lux.gold, trackColor = Lux.cardHigh,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "${(deel * 100).toInt()} %  ·  ${mb(stand.gedaan)} van ${mb(stand.totaal)} MB",
                        color = Lux.textMuted, style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.weight(1f),
                    )
                    // Stopping is offered for any download, required or not.
                    TextButton(onClick = { Updater.annuleren() }, modifier = hand) { Text("Stoppen") }
                }
                Uitleg("Je kunt gewoon verder kijken; bijwerken gebeurt pas als de speler dicht is.")
            }
            is Updater.Stand.Bezig -> {
                Kopje("BIJWERKEN", "Kijkdoosje $versie")
                Bezig(stand.tekst)
            }
            is Updater.Stand.Herstarten -> {
                Kopje("BIJWERKEN", "Kijkdoosje $versie staat klaar")
                Bezig("Kijkdoosje sluit nu af en start daarna vanzelf opnieuw…")
            }
            is Updater.Stand.Handmatig -> {
                Kopje("NIEUWE VERSIE", "Kijkdoosje $versie is er")
                Text(stand.uitleg, color = Lux.text, style = MaterialTheme.typography.bodyMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Button(onClick = { openSite() }, modifier = hand) { Text("Naar updates-site.example") }
                    if (!u.verplicht) {
                        OutlinedButton(onClick = { Updater.later() }, modifier = hand) { Text("Niet nu") }
                    }
                }
            }
            // This branch keeps the when exhaustive over all states; it draws nothing.
            Updater.Stand.Geen -> {}
        }
    }
}

@Composable
private fun Bezig(tekst: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Lux.gold, strokeWidth = 2.dp)
        Text(tekst, color = Lux.text, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun NaberichtKaart(n: Updater.Nabericht) {
    val hand = Modifier.pointerHoverIcon(PointerIcon.Hand)
    Kaart {
        when (n) {
            is Updater.Nabericht.Gelukt -> {
                Kopje("BIJGEWERKT", "Kijkdoosje ${n.versie}")
                Uitleg("Kijkdoosje is bijgewerkt. Veel kijkplezier!", Lux.text)
            }
            is Updater.Nabericht.NietGelukt -> {
                Kopje("BIJWERKEN NIET GELUKT", "Kijkdoosje ${n.versie}")
                Text(
                    "Het bijwerken is niet gelukt" + (if (n.reden.isNotBlank()) " (${n.reden})" else "") +
                        ". Je gebruikt nog de vorige versie.",
                    color = Lux.text, style = MaterialTheme.typography.bodyMedium,
                )
                SiteLink()
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Setting nabericht to null hides this card on the next composition. It also cancels
            // UpdateLaag's twelve-second timer, because its key changed.
            TextButton(onClick = { Updater.nabericht = null }, modifier = hand) { Text("Oké") }
        }
    }
}

/**
 * Integer division truncates, so 1,572,864 bytes shows as 1. The Int product 1048576 widens to
 * Long in the division.
 */
private fun mb(bytes: Long): String = (bytes / (1024 * 1024)).toString()

/** Sectie met de versie en knoppen om handmatig naar updates te zoeken en bij te werken. */
@Composable
fun UpdateSectie() {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Kijkdoosje", style = MaterialTheme.typography.titleMedium)
        Text("Versie ${BuildInfo.versieTekst}", color = Lux.textMuted)
        val stand = Updater.stand
        // Downloading, working and restarting all count as busy. Searching is disabled during any
        // of them.
        val bezigMetBijwerken = stand is Updater.Stand.Downloaden || stand is Updater.Stand.Bezig || stand is Updater.Stand.Herstarten
        val zoekt = Updater.zoekStatus == Updater.ZoekStatus.Bezig
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(
                onClick = { Updater.zoekNu() },
                enabled = !zoekt && !bezigMetBijwerken,
                modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
            ) { Text(if (zoekt) "Bezig met zoeken…" else "Zoeken naar updates") }
            // The update button needs an available update and no search in progress. The smart
            // cast to Beschikbaar is what lets stand.update be used without a null check.
            if (stand is Updater.Stand.Beschikbaar && Updater.zoekStatus !is Updater.ZoekStatus.Bezig) {
                Button(
                    onClick = { Updater.bijwerken() },
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                ) { Text("Nu bijwerken naar ${stand.update.manifest.versie}") }
            }
        }
        // zoekStatus is read once into z here, so each branch uses that same value.
        val uitslag = when (val z = Updater.zoekStatus) {
            is Updater.ZoekStatus.Actueel -> "Je hebt de nieuwste versie (${z.versie})."
            is Updater.ZoekStatus.Nieuw -> "Kijkdoosje ${z.versie} is er."
            is Updater.ZoekStatus.Fout -> "Zoeken naar updates lukt nu niet. ${z.melding}"
            is Updater.ZoekStatus.NietBeschikbaar -> z.reden
            // With no search result, or a search still running, the line appears only while
            // updating. It points to the corner card; otherwise no line is shown.
            Updater.ZoekStatus.Bezig, null -> if (bezigMetBijwerken) "Bezig met bijwerken; zie de melding rechtsonder." else null
        }
        uitslag?.let {
            Text(
                it,
                color = if (Updater.zoekStatus is Updater.ZoekStatus.Fout)
                    MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(
            "Kijkdoosje zoekt zelf ook naar updates: kort na het starten en daarna elke 6 uur.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
        )
    }
}
