/*
 * Orders map entries by string key; non-entry elements throw ClassCastException.
 */
package films.hapbox

class ConnectionEvidenceComparator<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int = compareValues(
      (a as Map.Entry<String, *>).key,
      (b as Map.Entry<String, *>).key
    )
}
