/*
 * Sorts sources whose quality equals the preferred string before all others, leaving the rest
 * tied.
 */
package films.hapbox

internal class PreferredQualityComparator(private val preferred: String) :
    Comparator<IndexedValue<FilmSource>> {
    override fun compare(
        a: IndexedValue<FilmSource>,
        b: IndexedValue<FilmSource>,
    ): Int = compareValues(
        if (a.value.quality == preferred) 0 else 1,
        if (b.value.quality == preferred) 0 else 1,
    )
}
