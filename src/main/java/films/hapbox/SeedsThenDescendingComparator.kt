/*
 * Orders indexed film sources by the base comparator, breaking ties by seed count, highest first.
 */
package films.hapbox

class SeedsThenDescendingComparator<T>(
    val baseComparator: Comparator<IndexedValue<T>>,
) : Comparator<IndexedValue<T>> {
    override fun compare(a: IndexedValue<T>, b: IndexedValue<T>): Int {
        val comparison = baseComparator.compare(a, b)
        if (comparison != 0) return comparison
        val aSource = a.value as FilmSource
        val bSource = b.value as FilmSource
        // Swapped arguments: seeds 50 versus 10 yields a negative result, so 50 sorts first.
        return compareValues(bSource.seeds, aSource.seeds)
    }
}
