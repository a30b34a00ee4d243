/*
 * Orders category-value pairs by category alone, delegating to the wrapped comparator, so the
 * second element never affects order.
 */
package nl.lorreria.kijkdoos.data

class DutchLiveListsComparator<T>(
    private val comparator: Comparator<Category>
) : Comparator<Pair<Category, T>> {
    override fun compare(a: Pair<Category, T>, b: Pair<Category, T>): Int =
        comparator.compare(a.first, b.first)
}
