package films.hapbox

import kotlin.collections.IndexedValue

class SeedsDescendingComparator<T> : Comparator<IndexedValue<T>> {
    override fun compare(a: IndexedValue<T>, b: IndexedValue<T>): Int {
        // Both values must be FilmSource; any other element type throws ClassCastException.
        val aSource = a.value as FilmSource
        val bSource = b.value as FilmSource
        // Arguments are swapped so higher seed counts sort first.
        return compareValues(bSource.seeds, aSource.seeds)
    }
}
