/*
 * Holds a three-part version number that orders by major, then minor, then patch, and that parses
 * only strict dotted text.
 */
package nl.lorreria.kijkdoos.update

/** MAJOR.MINOR.PATCH, zonder pre-release/build-metadata. Vergelijking is lexicografisch
 * op de drie getallen. */
data class Versie(val major: Int, val minor: Int, val patch: Int) : Comparable<Versie> {
    /**
     * For example, 1.10.0 is greater than 1.9.9 because minor 10 beats 9 before patch is compared.
     */
    override fun compareTo(other: Versie): Int = compareValuesBy(this, other, Versie::major, Versie::minor, Versie::patch)
    override fun toString(): String = "$major.$minor.$patch"

    companion object {
        /**
         * The digit limits of 5, 5 and 6 keep every part inside Int range, so toInt cannot
         * overflow.
         */
        private val PATROON = Regex("""^(\d{1,5})\.(\d{1,5})\.(\d{1,6})$""")

        /** Null = geen geldige versie-tekst. */
        fun parse(text: String?): Versie? {
            val m = PATROON.matchEntire(text ?: return null) ?: return null
            return Versie(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt())
        }
    }
}
