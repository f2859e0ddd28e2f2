/*
 * Fetches the .torrent file for a magnet link's info hash, or returns null. After checking the
 * hash, it reads the body in 8 KiB chunks under size, time and interrupt limits, and any exception
 * becomes a logged null.
 */
package films.hapbox

import android.net.Uri
import android.os.SystemClock
import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

object CatalogTorrentMetadata {
    fun fetch(magnet: String): ByteArray? {
        // The query is parsed behind a dummy https URI, so "magnet:?xt=urn:btih:ABCD…" gives
        // "abcd…"; a link with no '?' has no xt and returns null.
        val hash = Uri.parse("https://magnet.invalid/?${magnet.substringAfter('?', "")}")
            .getQueryParameters("xt")
            .firstOrNull { it.startsWith("urn:btih:", ignoreCase = true) }
            ?.substringAfterLast(':')
            ?.lowercase(Locale.ROOT)
            ?: return null
        // Any other length or alphabet returns null before a request is made.
        if (!hash.matches(Regex("[a-f0-9]{40}"))) return null
        return runCatching {
            val connection = (URL("https://tc01.zonasearch.com/getTorrent/$hash.torrent").openConnection() as HttpURLConnection).apply {
                connectTimeout = 2_000
                readTimeout = 3_000
                instanceFollowRedirects = false
            }
            try {
                val startedAt = SystemClock.elapsedRealtime()
                // Redirects are off, so a 3xx response also returns null here.
                if (connection.responseCode != 200) return@runCatching null
                // An unknown length is -1 and passes this check, and a failed require becomes null
                // below.
                require(connection.contentLengthLong <= 4 * 1024 * 1024)
                connection.inputStream.use { input ->
                    val buffer = ByteArrayOutputStream()
                    val current = Thread.currentThread()
                    val bytes = ByteArray(8192)
                    while (true) {
                        if (current.isInterrupted) throw InterruptedIOException()
                        // The 5 s budget counts from before the request and is checked only
                        // between reads.
                        require(SystemClock.elapsedRealtime() - startedAt < 5_000)
                        val count = input.read(bytes)
                        if (count < 0) break
                        require(buffer.size() + count <= 4 * 1024 * 1024)
                        buffer.write(bytes, 0, count)
                    }
                    buffer.toByteArray()
                }
            } finally {
                connection.disconnect()
            }
        }.getOrElse {
            // Логируем только тип ошибки.
            Log.i("HapBoxNetwork", "catalog_metadata_unavailable reason=${it.javaClass.simpleName}")
            null
        }
    }
}
