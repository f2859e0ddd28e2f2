/*
 * Orders film sources by a base comparator, then on ties puts sources whose format label is Dolby
 * Vision, HDR or HEVC after the rest. Example: a is HEVC (1), b is unlisted (0), so the result is
 * positive and a sorts later.
 */
package films.hapbox

internal class FormatPriorityComparator(
    private val baseComparator: Comparator<IndexedValue<FilmSource>>,
) : Comparator<IndexedValue<FilmSource>> {
    override fun compare(
        a: IndexedValue<FilmSource>,
        b: IndexedValue<FilmSource>,
    ): Int {
        val comparison = baseComparator.compare(a, b)
        if (comparison != 0) return comparison
        return compareValues(
            if (
                a.value.formatLabel() in listOf("Dolby Vision", "HDR", "HEVC")
            ) {
                1
            } else {
                0
            },
            if (
                b.value.formatLabel() in listOf("Dolby Vision", "HDR", "HEVC")
            ) {
                1
            } else {
                0
            },
        )
    }
}
