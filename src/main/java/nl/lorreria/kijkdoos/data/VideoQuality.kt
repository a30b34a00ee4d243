/*
 * Lists tagged qualities with their title labels, lowest first.
 */
package nl.lorreria.kijkdoos.data

/** Quality as tagged in a stream title, ordered lowest to highest. */
enum class VideoQuality(val label: String) {
    SD("SD"),
    HD("HD"),
    FHD("FHD"),
    QHD("QHD"),
    UHD_4K("4K"),
    UHD_8K("8K"),
    UHD_16K("16K");

    /**
     * Depends on declaration order, so any entry after UHD_4K counts as UHD.
     */
    val isUhd: Boolean get() = ordinal >= UHD_4K.ordinal
}
