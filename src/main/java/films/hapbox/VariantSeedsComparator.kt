package films.hapbox

import kotlin.comparisons.compareValues

internal class VariantSeedsComparator(
    private val baseComparator: Comparator<Int>,
    private val activity: MainActivity,
) : Comparator<Int> {
    override fun compare(
        o: Int,
        o1: Int,
    ): Int {
        val comparison = baseComparator.compare(o, o1)
        if (comparison != 0) return comparison
        // Among indices the base comparator ties, the variant with more seeds sorts first.
        return compareValues(
            activity.variants[o1].seeds,
            activity.variants[o].seeds,
        )
    }
}
