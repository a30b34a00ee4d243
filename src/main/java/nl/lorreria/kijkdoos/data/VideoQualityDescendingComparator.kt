/*
 * Sorts video qualities highest first by reversing their natural order.
 */
package nl.lorreria.kijkdoos.data

class VideoQualityDescendingComparator : Comparator<VideoQuality> {
    override fun compare(a: VideoQuality, b: VideoQuality): Int = compareValues(b, a)
}
