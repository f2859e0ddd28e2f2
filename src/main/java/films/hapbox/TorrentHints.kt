/*
 * Caches torrent hints on disk beside the session directory: metadata and recent peer lists keyed
 * by info hash, plus DHT state. put stores metadata and peers, then trims the cache; metadata,
 * peers and state read them back for a later start. All methods lock the instance, and reads
 * return null or an empty list on failure.
 */
package films.hapbox

import java.io.File
import org.json.JSONArray
import org.libtorrent4j.AddTorrentParams
import org.libtorrent4j.TcpEndpoint
import org.libtorrent4j.Vectors
import org.libtorrent4j.swig.libtorrent

internal class TorrentHints(root: File) {
    private val parent = requireNotNull(root.parentFile)
    /**
     * A root inside a "torrent-sessions" folder puts hints next to that folder, not inside it.
     */
    private val home = if (parent.name == "torrent-sessions") requireNotNull(parent.parentFile) else parent
    private val dir = File(home, "torrent-hints")

    private fun file(hash: String, suffix: String): File {
        // Only 40 lowercase hex characters pass, so the name stays a plain file in the hints
        // folder.
        require(hash.matches(Regex("[a-f0-9]{40}")))
        dir.mkdirs()
        return File(dir, hash + suffix)
    }

    @Synchronized
    fun metadata(hash: String): ByteArray? = runCatching {
        file(hash, ".torrent").takeIf { it.isFile && it.length() in 1..MAX_METADATA_BYTES }
            ?.also { it.setLastModified(System.currentTimeMillis()) }?.readBytes()
    }.getOrNull()

    @Synchronized
    fun put(params: AddTorrentParams) {
        runCatching {
            val info = params.torrentInfo ?: return
            val hash = info.infoHash()?.toString() ?: return
            val bytes = Vectors.byte_vector2bytes(libtorrent.write_torrent_file_buf_ex(params.swig()))
            if (bytes.size > MAX_METADATA_BYTES) return
            val target = file(hash, ".torrent")
            // Renaming after the write means the final name only ever holds a complete write.
            val temporary = File(dir, "$hash.tmp").apply { writeBytes(bytes) }
            target.delete()
            check(temporary.renameTo(target))
            peers(hash, params.peers())
            var total = dir.listFiles()?.sumOf { it.length() } ?: 0L
            // Eviction covers every file, including peer lists and dht.bin, oldest first until the
            // total is at most 8 MiB; at 9 MiB with a 2 MiB oldest file, one deletion leaves 7
            // MiB.
            dir.listFiles()?.sortedBy { it.lastModified() }?.forEach { file ->
                if (total > MAX_TOTAL_BYTES) {
                    val size = file.length()
                    if (file.delete()) total -= size
                }
            }
        }
    }

    @Synchronized
    fun peers(hash: String): List<TcpEndpoint> = runCatching {
        val peersFile = file(hash, ".peers")
        if (!peersFile.isFile || peersFile.length() > MAX_PEER_BYTES || System.currentTimeMillis() - peersFile.lastModified() > MAX_PEER_AGE_MS) return emptyList()
        val array = JSONArray(peersFile.readText())
        (0 until minOf(array.length(), MAX_PEERS)).mapNotNull { index ->
            runCatching {
                val value = array.getString(index).removePrefix("tcp://").removePrefix("udp://")
                // Splitting at the last colon keeps bracketed IPv6 hosts: "[::1]:6881" gives "::1"
                // and 6881; a malformed entry is skipped alone.
                TcpEndpoint(value.substringBeforeLast(':').removePrefix("[").removeSuffix("]"), value.substringAfterLast(':').toInt())
            }.getOrNull()
        }
    }.getOrDefault(emptyList())

    @Synchronized
    fun peers(hash: String, endpoints: List<TcpEndpoint>) {
        runCatching { file(hash, ".peers").writeText(JSONArray().also { array -> endpoints.take(MAX_PEERS).forEach { array.put(it.toString()) } }.toString()) }
    }

    @Synchronized
    fun state(): ByteArray? = runCatching {
        File(dir, "dht.bin").takeIf { it.isFile && it.length() in 1..MAX_STATE_BYTES }?.readBytes()
    }.getOrNull()

    @Synchronized
    fun state(data: ByteArray) {
        if (data.size > MAX_STATE_BYTES) return
        runCatching { dir.mkdirs(); File(dir, "dht.bin").writeBytes(data) }
    }

    private companion object {
        const val MAX_METADATA_BYTES = 4 * 1024 * 1024
        const val MAX_STATE_BYTES = 512 * 1024
        const val MAX_TOTAL_BYTES = 8 * 1024 * 1024
        const val MAX_PEERS = 64
        const val MAX_PEER_BYTES = 16 * 1024
        const val MAX_PEER_AGE_MS = 10 * 60_000L
    }
}
