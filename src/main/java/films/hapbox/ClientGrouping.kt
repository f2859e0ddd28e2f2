/*
 * Supplies peers from the source and keys each by its client string, capped at 64 characters.
 */
package films.hapbox

import org.libtorrent4j.PeerInfo

class ClientGrouping(
  private val source: Iterable<PeerInfo>
) : Grouping<PeerInfo, String> {

  override fun sourceIterator(): Iterator<PeerInfo> = source.iterator()
  override fun keyOf(element: PeerInfo): String = element.client().take(64)
}
