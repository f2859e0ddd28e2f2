/*
 * Breaks ties of a base comparator by seed count, highest first, because the arguments are
 * swapped: 10 seeds sorts before 3.
 */
package films.hapbox

internal class SeedsDescendingComparator(
    private val baseComparator: Comparator<IndexedValue<FilmSource>>,
) : Comparator<IndexedValue<FilmSource>> {
    override fun compare(
        a: IndexedValue<FilmSource>,
        b: IndexedValue<FilmSource>,
    ): Int {
        val comparison = baseComparator.compare(a, b)
        if (comparison != 0) return comparison
        return compareValues(b.value.seeds, a.value.seeds)
    }
}
