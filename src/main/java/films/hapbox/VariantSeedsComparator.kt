/*
 * Breaks ties of a base index comparator by the seed counts of the activity's variants at those
 * indices, highest first; an index outside variants throws.
 */
package films.hapbox

internal class VariantSeedsComparator(
    private val baseComparator: Comparator<Int>,
    private val activity: MainActivity,
) : Comparator<Int> {
    override fun compare(
        a: Int,
        b: Int,
    ): Int {
        val comparison = baseComparator.compare(a, b)
        if (comparison != 0) return comparison
        return compareValues(
            activity.variants[b].seeds,
            activity.variants[a].seeds,
        )
    }
}
