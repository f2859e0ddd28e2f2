/*
 * Orders PeerInfo items by total download, largest first, because the arguments are compared
 * swapped.
 */
package films.hapbox

import org.libtorrent4j.PeerInfo

class DownloadDescendingComparator<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int = compareValues(
      (b as PeerInfo).totalDownload(),
      (a as PeerInfo).totalDownload()
    )
}
