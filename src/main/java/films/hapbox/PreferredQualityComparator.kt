package films.hapbox

import kotlin.comparisons.compareValues

/**
 * Sources whose quality equals preferred sort first; all others tie, so chained comparators decide
 * among them.
 */
internal class PreferredQualityComparator(private val preferred: String) :
    Comparator<IndexedValue<FilmSource>> {
    override fun compare(
        o: IndexedValue<FilmSource>,
        o1: IndexedValue<FilmSource>,
    ): Int = compareValues(
        if (o.value.quality == preferred) 0 else 1,
        if (o1.value.quality == preferred) 0 else 1,
    )
}
