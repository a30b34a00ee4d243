package nl.lorreria.kijkdoos.update

/** Wat een installer na het schrijven van zijn opdracht gereed meldt. */
sealed interface Voorbereid {
    /** [start]: de installatie in gang zetten; [annuleren]: de voorbereide opdracht laten vallen. */
    class Klaar(val start: () -> Unit, val annuleren: () -> Unit) : Voorbereid
    /** Geen automatische installatie: de app toont [uitleg]. */
    class Handmatig(val uitleg: String) : Voorbereid
}
