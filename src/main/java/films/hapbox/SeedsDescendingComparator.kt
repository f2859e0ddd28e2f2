package films.hapbox

import kotlin.comparisons.compareValues

internal class SeedsDescendingComparator(
    private val baseComparator: Comparator<IndexedValue<FilmSource>>,
) : Comparator<IndexedValue<FilmSource>> {
    override fun compare(
        o: IndexedValue<FilmSource>,
        o1: IndexedValue<FilmSource>,
    ): Int {
        val comparison = baseComparator.compare(o, o1)
        if (comparison != 0) return comparison
        // Arguments are swapped so higher seed counts sort first when the base comparator ties.
        return compareValues(o1.value.seeds, o.value.seeds)
    }
}
