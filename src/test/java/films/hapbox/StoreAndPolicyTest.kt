/*
 * Checks HubStore's persistence rules and the stateless PlaybackFailure and UpdatePolicy checks.
 * JUnit makes a new instance for each test, so every test gets its own HubStore over the
 * Robolectric application, and the source test writes the hub preferences directly to move a
 * stored failure time.
 */
package films.hapbox

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.ColorInfo
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlaybackException
import films.hapbox.torrent.EpisodeKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException
import java.net.SocketTimeoutException
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class StoreAndPolicyTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = HubStore(app)

    @Test
    fun ownSourcesAndRememberedFilmsAreNewestFirstWithoutRepeats() {
        // Fifty-one distinct URLs leave only fifty entries, with the last one added, Фильм 50,
        // first.
        repeat(51) { store.add("Фильм $it", "https://h/$it.mp4") }
        assertEquals(50, store.library().size)
        assertEquals("Фильм 50", store.library().first().title)
        // Re-adding URL 3 under a new title moves that entry to the front without growing the
        // list, so entries are told apart by URL, not by title.
        store.add("Снова", "https://h/3.mp4")
        assertEquals(listOf("Снова", "Фильм 50"), store.library().take(2).map { it.title })
        assertEquals(50, store.library().size)
        // Only the remote zona:1 film should be listed, once, with the year from its later save;
        // the film without remote = true does not appear.
        store.remember(Film("local", "Свой", "", "", "", 0))
        store.remember(Film("zona:1", "Один", "m", "d", "", 7, year = 2001, remote = true))
        store.remember(Film("zona:1", "Один", "m", "d", "", 7, year = 2002, remote = true))
        assertEquals(listOf(2002), store.remembered().map { it.year })
    }

    @Test
    fun favouritesEpisodesAndClearingHistory() {
        store.toggle("zona:1")
        assertTrue(store.favorite("zona:1"))
        store.toggle("zona:1")
        assertFalse(store.favorite("zona:1"))
        store.toggle("zona:2")
        store.add("Свой", "https://h/x.mp4")
        // Saving episode 2×3 at 4000 also sets the film's current season and episode and marks it
        // as played, while an empty id below is not recorded at all.
        store.saveEpisode("zona:2", EpisodeKey(2, 3), 4000)
        assertEquals(2 to 3, store.season("zona:2") to store.episode("zona:2"))
        assertEquals(4000L, store.episodePosition("zona:2", EpisodeKey(2, 3)))
        assertTrue(store.played("zona:2") > 0)
        store.save("", 10)
        assertEquals(0L, store.played(""))
        // Clearing history zeroes played time, position and episode positions and resets season
        // and episode to 1, but it keeps favourites and the own library entry.
        store.clearHistory()
        assertEquals(listOf(0L, 0L, 0L), listOf(store.played("zona:2"), store.position("zona:2"), store.episodePosition("zona:2", EpisodeKey(2, 3))))
        assertEquals(1 to 1, store.season("zona:2") to store.episode("zona:2"))
        assertTrue(store.favorite("zona:2"))
        assertEquals(1, store.library().size)
    }

    @Test
    fun aFailedSourceIsHeldBackForTenMinutesUnlessChosen() {
        val source = FilmSource("t", "u", "720p", "")
        assertFalse(store.sourceFailedRecently(source))
        store.sourceFailed(source)
        assertTrue(store.sourceFailedRecently(source))
        val prefs = app.getSharedPreferences("hub", Context.MODE_PRIVATE)
        // 601_000 ms ago lies just past ten minutes, so the hold has ended, and a failure time in
        // the future does not count as recent either; the key is built from the source's first
        // constructor argument, t.
        prefs.edit().putLong("source_failed_t", System.currentTimeMillis() - 601_000).commit()
        assertFalse(store.sourceFailedRecently(source))
        prefs.edit().putLong("source_failed_t", System.currentTimeMillis() + 60_000).commit()
        assertFalse(store.sourceFailedRecently(source))
        store.sourceFailed(source)
        // Choosing the source explicitly lifts the hold and records its name and quality under the
        // key film.
        store.selectSource("film", source)
        assertFalse(store.sourceFailedRecently(source))
        assertEquals("t" to "720p", store.selectedSource("film") to store.preferredQuality("film"))
    }

    @Test
    fun playbackFailuresNameTheCodecTheTimeoutOrTheCode() {
        // A 10-bit 3840×2160 H.265 track whose decoder failed to start counts as a codec failure,
        // and the message names the format, bit depth and size.
        val format = Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H265).setWidth(3840).setHeight(2160)
            .setColorInfo(ColorInfo.Builder().setLumaBitdepth(10).build()).build()
        val codec = ExoPlaybackException.createForRenderer(IllegalStateException(), "video", 0, format, C.FORMAT_HANDLED, false,
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED)
        assertTrue(PlaybackFailure.codec(codec))
        assertEquals("Декодер этого устройства не поддерживает 4K HEVC (H.265) 10-bit (3840×2160). Выберите совместимый источник; " +
            "качество автоматически не понижается.", PlaybackFailure.message(codec))
        // A socket timeout inside the IO error is read as peers not delivering data, not as a
        // codec fault.
        val stalled = ExoPlaybackException.createForSource(IOException(SocketTimeoutException()), PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
        assertFalse(PlaybackFailure.codec(stalled))
        assertEquals("Нужный фрагмент не поступает от пиров. Можно повторить загрузку или выбрать другую раздачу.", PlaybackFailure.message(stalled))
        // Other codes get a message carrying the code's name, except decoding failures, which get
        // a decoder message without it.
        val other = PlaybackException("x", null, PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND)
        assertEquals("Не удалось открыть видео (ERROR_CODE_IO_FILE_NOT_FOUND). Повторите или выберите другой источник.", PlaybackFailure.message(other))
        val plain = PlaybackException("x", null, PlaybackException.ERROR_CODE_DECODING_FAILED)
        assertEquals("Не удалось запустить декодер. Выберите другую раздачу или формат.", PlaybackFailure.message(plain))
    }

    @Test
    fun updatesAreTakenOnlyWithAVersionSizeAndMatchingDigest() {
        val bytes = "update".toByteArray()
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        val hex = digest.joinToString("") { "%02x".format(it) }
        // A pre-release suffix is accepted but a two-part version is not; the time 2_100_000_001
        // and a size of 200 MiB plus one byte are refused, and the digest must be lowercase hex.
        assertTrue(UpdatePolicy.valid("1.2.3-beta.1", 1_700_000_000L, 6, hex))
        assertFalse(UpdatePolicy.valid("1.2", 1_700_000_000L, 6, hex))
        assertFalse(UpdatePolicy.valid("1.2.3", 2_100_000_001L, 6, hex))
        assertFalse(UpdatePolicy.valid("1.2.3", 1_700_000_000L, 200L * 1024 * 1024 + 1, hex))
        assertFalse(UpdatePolicy.valid("1.2.3", 1_700_000_000L, 6, hex.uppercase()))
        assertTrue(UpdatePolicy.matches(6, 6, digest, hex))
        assertFalse(UpdatePolicy.matches(6, 7, digest, hex))
        assertFalse(UpdatePolicy.matches(6, 6, digest, hex.uppercase()))
        // Downloaded updates are handed out from the cache through the manifest's provider.
        val apk = java.io.File(app.cacheDir, "updates/hapbox.apk")
        // The provider maps the cache's updates folder to the URI segment updates.
        assertEquals("content://films.hapbox.updates/updates/hapbox.apk",
            androidx.core.content.FileProvider.getUriForFile(app, "films.hapbox.updates", apk).toString())
    }
}
