/*
 * Serves Media3 playback from a torrent streaming engine by reading the selected file at absolute
 * positions. open fixes the start and byte budget, read advances both, and close reports the
 * transfer's end; the factory gives every source the same engine.
 */
package films.hapbox

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import films.hapbox.torrent.TorrentStreamingEngine
import java.io.IOException
import java.time.Duration

@OptIn(UnstableApi::class)
internal class TorrentDataSource(private val engine: TorrentStreamingEngine) : BaseDataSource(true) {
    private var currentUri: Uri? = null
    private var opened = false
    private var position = 0L
    private var remaining = 0L

    @Throws(IOException::class)
    override fun open(dataSpec: DataSpec): Long {
        check(!opened)
        transferInitializing(dataSpec)
        if (dataSpec.position > engine.size()) throw IOException("Position beyond selected file")
        position = dataSpec.position
        // Remaining is capped by the requested length: size 1000, position 400 and length 100 give
        // 100, and with no length 600.
        remaining = engine.size() - position
        if (dataSpec.length != C.LENGTH_UNSET.toLong()) remaining = minOf(remaining, dataSpec.length)
        currentUri = dataSpec.uri
        opened = true
        transferStarted(dataSpec)
        return remaining
    }

    @Throws(IOException::class)
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        check(opened)
        if (length == 0) return 0
        if (remaining == 0L) return C.RESULT_END_OF_INPUT
        // Each read waits up to 30 seconds and never asks for more than remaining, so reads stay
        // inside the opened range.
        val read = engine.read(position, buffer, offset, minOf(length.toLong(), remaining).toInt(), Duration.ofSeconds(30))
        if (read < 0) throw IOException("Unexpected end of torrent file")
        position += read
        remaining -= read
        bytesTransferred(read)
        return read
    }

    override fun getUri(): Uri? = currentUri

    override fun close() {
        currentUri = null
        // Guarding on opened lets close run repeatedly but report transferEnded once.
        if (opened) {
            opened = false
            transferEnded()
        }
    }

    class Factory(private val engine: TorrentStreamingEngine) : DataSource.Factory {
        override fun createDataSource(): DataSource = TorrentDataSource(engine)
    }
}
