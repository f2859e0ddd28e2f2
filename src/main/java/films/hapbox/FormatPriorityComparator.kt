package films.hapbox

import kotlin.comparisons.compareValues

internal class FormatPriorityComparator(
    private val baseComparator: Comparator<IndexedValue<FilmSource>>,
) : Comparator<IndexedValue<FilmSource>> {
    override fun compare(
        o: IndexedValue<FilmSource>,
        o1: IndexedValue<FilmSource>,
    ): Int {
        val comparison = baseComparator.compare(o, o1)
        if (comparison != 0) return comparison
        // Dolby Vision, HDR and HEVC sources sort after other formats when the base comparator
        // ties.
        return compareValues(
            if (
                o.value.formatLabel() in listOf("Dolby Vision", "HDR", "HEVC")
            ) {
                1
            } else {
                0
            },
            if (
                o1.value.formatLabel() in listOf("Dolby Vision", "HDR", "HEVC")
            ) {
                1
            } else {
                0
            },
        )
    }
}
