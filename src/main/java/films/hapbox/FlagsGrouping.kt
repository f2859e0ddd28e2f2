/*
 * Supplies peers from the source and keys each one by its flags value, unchanged.
 */
package films.hapbox

import org.libtorrent4j.PeerInfo

class FlagsGrouping(
  private val source: Iterable<PeerInfo>
) : Grouping<PeerInfo, Any> {
  override fun sourceIterator(): Iterator<PeerInfo> = source.iterator()

  override fun keyOf(element: PeerInfo): Any = element.flags()
}
