/*
 * Exercises TorrentStreamingEngine without a torrent client: a fake Backend decides which pieces
 * are readable and logs the priority calls, while a temporary file holds the bytes the engine
 * reads. On top of that engine the tests run AVI playback through PlaybackSourceFactory and
 * ExoPlayer, range reads through TorrentDataSource, the piece-range and cache-size arithmetic, and
 * the rotating cache's accounting.
 */
package films.hapbox

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.ExoPlayer
import films.hapbox.media.PlaybackSource
import films.hapbox.media.PlaybackSourceFactory
import films.hapbox.torrent.CacheBudget
import films.hapbox.torrent.PieceRange
import films.hapbox.torrent.RotatingCachePolicy
import films.hapbox.torrent.TailProbe
import films.hapbox.torrent.TorrentStreamingEngine
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TorrentStreamingTest {
    /** Records what the engine asks of it; pieces become readable as the test says. */
    private class Backend(var readable: (Int) -> Boolean = { true }, var restart: Boolean = false) : TorrentStreamingEngine.Backend {
        val calls = mutableListOf<String>()
        var progress = 0L
        var closed = false
        override fun readable(piece: Int) = readable.invoke(piece)
        // A restart is reported once and then cleared; after a true return the engine
        // re-prioritises the whole window, as the third read below shows.
        override fun beginWindow(range: PieceRange) = restart.also { restart = false }
        override fun prioritize(piece: Int, milliseconds: Int) { calls += "p$piece@$milliseconds" }
        override fun clearPriority(piece: Int) { calls += "c$piece" }
        override fun progress(piece: Int) = progress
        override fun close() { closed = true }
    }

    private fun container(bytes: ByteArray) = File.createTempFile("container", ".bin").apply { writeBytes(bytes); deleteOnExit() }
    /**
     * Each byte is its index truncated to a byte, so a copied range shows where it came from.
     */
    private val data = ByteArray(10_000) { it.toByte() }

    @Test
    fun anAviWithMpegAudioPlaysFromATorrentEngine() {
        // This registers shadow decoders for H.264 video and for AAC and MPEG audio, so the
        // renderers can handle the sample.
        installDecoders()
        val app = RuntimeEnvironment.getApplication()
        val avi = resource("sample.avi")
        val engine = TorrentStreamingEngine(Backend(), container(avi), 0, avi.size.toLong(), 16_384)
        val player = ExoPlayer.Builder(app, TvRenderersFactory(app)).build()
        player.setMediaSource(PlaybackSourceFactory(app).create(PlaybackSource.Torrent(engine, "AVI", "film/sample.avi")))
        player.prepare()
        player.play()
        idleUntil { player.playbackState == Player.STATE_ENDED }
        val format = player.audioFormat!!
        assertEquals(MimeTypes.AUDIO_MPEG, format.sampleMimeType)
        assertEquals(22_050 to 1, format.sampleRate to format.channelCount)
        // 2 s of 576-sample frames at 22.05 kHz, each a buffer of its own.
        assertTrue(player.audioDecoderCounters!!.queuedInputBufferCount >= 70)
        player.release()
    }

    @Test
    fun readsStayWithinAPieceAndMoveTheirPriorityWindow() {
        val backend = Backend()
        val engine = TorrentStreamingEngine(backend, container(data), 0, data.size.toLong(), 1000, 3000)
        val buffer = ByteArray(4000)
        // With 1000-byte pieces, a 4000-byte read stops at the end of piece 0, and the 3000-byte
        // window gives pieces 0 to 2 deadlines 250 ms apart.
        assertEquals(1000, engine.read(0, buffer, 0, 4000, Duration.ofSeconds(1)))
        assertArrayEquals(data.copyOfRange(0, 1000), buffer.copyOfRange(0, 1000))
        assertEquals(listOf("p0@0", "p1@250", "p2@500"), backend.calls)
        backend.calls.clear()
        // From 1500 the read ends at the piece boundary 2000. The window now spans pieces 1 to 4,
        // so piece 1 moves to deadline 0, only the new pieces 3 and 4 are prioritised, and piece
        // 0, left behind, is cleared.
        assertEquals(500, engine.read(1500, buffer, 0, 4000, Duration.ofSeconds(1)))
        assertEquals(listOf("p1@0", "p3@500", "p4@750", "c0"), backend.calls)
        backend.calls.clear()
        // After a restart the same window is prioritised from scratch, giving pieces 1 to 4
        // deadlines of 0, 250, 500 and 750 ms.
        backend.restart = true
        engine.read(1600, buffer, 0, 10, Duration.ofSeconds(1))
        assertEquals(listOf("p1@0", "p2@250", "p3@500", "p4@750"), backend.calls)
        // At the end of the file, and in a file that starts inside the torrent.
        assertEquals(-1, engine.read(10_000, buffer, 0, 10, Duration.ofSeconds(1)))
        // This file begins 700 bytes into the torrent, so its first read stops at torrent byte
        // 1000, after 300 bytes.
        val inner = TorrentStreamingEngine(Backend(), container(data), 700, data.size.toLong(), 1000, 3000)
        assertEquals(300, inner.read(0, buffer, 0, 4000, Duration.ofSeconds(1)))
        // One byte past the end is an argument error, whereas a read exactly at the end gives -1.
        assertThrows(IllegalArgumentException::class.java) { engine.read(10_001, buffer, 0, 1, Duration.ofSeconds(1)) }
    }

    @Test
    fun aPieceThatMakesNoProgressTimesOutAndClosingEndsAWait() {
        val backend = Backend(readable = { false })
        val engine = TorrentStreamingEngine(backend, container(data), 0, data.size.toLong(), 1000)
        val started = System.nanoTime()
        // No piece ever becomes readable, so the read gives up after its 300 ms timeout; the bound
        // allows up to 3 s of scheduling slack.
        assertThrows(SocketTimeoutException::class.java) { engine.read(0, ByteArray(10), 0, 10, Duration.ofMillis(300)) }
        assertTrue(System.nanoTime() - started in 300_000_000L..3_000_000_000L)

        val waiting = Executors.newSingleThreadExecutor().submit<Any> {
            runCatching { engine.read(0, ByteArray(10), 0, 10, Duration.ofSeconds(30)) }.exceptionOrNull()
        }
        // This gives the second read time to start waiting before close is called from this
        // thread.
        Thread.sleep(200)
        engine.close()
        val failure = waiting.get(5, TimeUnit.SECONDS) as IOException
        assertEquals("Stream closed", failure.message)
        assertTrue(backend.closed)
    }

    @Test
    fun theDataSourceServesTheRequestedRange() {
        val engine = TorrentStreamingEngine(Backend(), container(data), 0, data.size.toLong(), 1000)
        val source = TorrentDataSource(engine)
        val uri = Uri.parse("torrent://selected/video")
        // Opening at 8500 reports the 1500 bytes left; the reads then stop at the piece boundary
        // 9000 and at the file end.
        assertEquals(1500L, source.open(DataSpec.Builder().setUri(uri).setPosition(8500).build()))
        val buffer = ByteArray(4000)
        assertEquals(500, source.read(buffer, 0, 4000))
        assertEquals(1000, source.read(buffer, 500, 4000))
        assertArrayEquals(data.copyOfRange(8500, 10_000), buffer.copyOfRange(0, 1500))
        assertEquals(C.RESULT_END_OF_INPUT, source.read(buffer, 0, 10))
        source.close()
        // A length of 100 caps the read even though piece 0 holds more.
        assertEquals(100L, source.open(DataSpec.Builder().setUri(uri).setPosition(20).setLength(100).build()))
        assertEquals(100, source.read(buffer, 0, 4000))
        assertEquals(C.RESULT_END_OF_INPUT, source.read(buffer, 0, 10))
        source.close()
        assertThrows(IOException::class.java) { source.open(DataSpec.Builder().setUri(uri).setPosition(10_001).build()) }
    }

    @Test
    fun piecesRangesAndBudgets() {
        // For file start 0, length 50_000 and 16_384-byte pieces, a 20_000-byte window from 10_000
        // covers bytes up to 29_999, which are pieces 0 to 1. From 49_200 the window is cut at the
        // file end, leaving piece 3 alone.
        assertEquals(PieceRange(0, 1), PieceRange.of(0, 50_000, 10_000, 20_000, 16_384))
        assertEquals(PieceRange(3, 3), PieceRange.of(0, 50_000, 49_200, 20_000, 16_384))
        assertTrue(PieceRange.of(0, 50_000, 50_000, 20_000, 16_384).empty())
        assertThrows(IllegalArgumentException::class.java) { PieceRange.of(0, 100, 101, 1, 16) }
        // The last 20_000 bytes, 30_000 to 49_999, lie in pieces 1 to 3; a probe larger than the
        // file takes the whole file, and a zero probe takes nothing.
        assertEquals(PieceRange(1, 3), TailProbe.range(0, 50_000, 16_384, 20_000))
        assertEquals(PieceRange(0, 0), TailProbe.range(0, 1_000, 16_384, 1 shl 20))
        assertTrue(TailProbe.range(0, 1_000, 16_384, 0).empty())
        assertEquals(1_073_741_824L + 8_388_608L + 67_108_864L, CacheBudget.required(1L shl 30, 4 shl 20))
        // Overflow raises ArithmeticException instead of wrapping to a negative size.
        assertThrows(ArithmeticException::class.java) { CacheBudget.required(Long.MAX_VALUE, 16) }
    }

    @Test
    fun theRotatingCacheCountsEachPieceOnceUntilFull() {
        // 300_000_000 is rounded down to 73_242 whole 4096-byte blocks.
        assertEquals(299_999_232L, RotatingCachePolicy.capacity(300_000_000L, 10_000_000_000L))
        assertEquals(3_000_000_000L / 4096 * 4096, RotatingCachePolicy.capacity(10_000_000_000L, 10_000_000_000L))
        assertEquals("Недостаточно места для буфера: освободите хотя бы 768 МиБ",
            assertThrows(IllegalArgumentException::class.java) { RotatingCachePolicy.capacity(1L shl 32, 700L shl 20) }.message)
        val policy = RotatingCachePolicy(1000, 200)
        // Completing piece 1 twice counts its 500 bytes once; piece 2 brings the total to 800, and
        // that call returns true.
        assertFalse(policy.complete(1, 500))
        assertFalse(policy.complete(1, 500))
        assertTrue(policy.complete(2, 300))
        assertEquals(listOf(1, 2), policy.snapshot().stream().boxed().toList())
        policy.reset()
        assertEquals(0L, policy.bytes())
        assertThrows(IllegalArgumentException::class.java) { RotatingCachePolicy(1000, 1000) }
    }
}
