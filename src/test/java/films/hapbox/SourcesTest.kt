package films.hapbox

import android.content.Intent
import films.hapbox.media.SourceRequest
import films.hapbox.media.SourceResolver
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SourcesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun qualityComesFromTheFrameSizeOrTheText() {
        assertEquals("4K", QualityLabel.resolution(3840, 1600))
        assertEquals("1080p", QualityLabel.resolution(1920, 800))
        assertEquals("576p", QualityLabel.resolution(720, 576))
        assertEquals("240p", QualityLabel.resolution(320, 240))
        assertEquals("Не указано", QualityLabel.resolution(0, 0))
        assertEquals("1080p", QualityLabel.fromText("1920х1080"))
        assertEquals("4K", QualityLabel.fromText("film.2160p.mkv"))
        assertEquals("720p", QualityLabel.fromText("HD 720"))
        assertEquals("Не указано", QualityLabel.fromText("DVDRip"))
    }

    @Test
    fun formatLabelsFollowTheirPriorityAndSourcesReadTheirDefaults() {
        fun label(title: String) = FilmSource("a", "u", "", "", title = title).formatLabel()
        assertEquals("Dolby Vision", label("Film.2160p.DV.HDR.mkv"))
        assertEquals("HDR", label("Film.DVDRip.HDR"))
        assertEquals("H.264", label("Film.x265.x264"))
        assertEquals("HEVC", label("Film.HEVC"))
        assertEquals("", label("Film.avi"))
        val parsed = FilmSource.parse(JSONObject().put("id", "a").put("uri", "u"))
        assertEquals(FilmSource("a", "u", "Источник", "Озвучка не указана"), parsed)
        val full = FilmSource("b", "u", "720p", "Дубляж", 5, 6, "t", mapOf("S01E01" to "x.mkv"))
        assertEquals(full, FilmSource.parse(full.json()))
    }

    @Test
    fun linksAreCheckedBeforeTheyAreKept() {
        assertTrue(SourceResolver.resolve(" HTTPS://example.org/film.mp4 ") is SourceRequest.Network)
        val hash = "0123456789abcdef0123456789abcdef01234567"
        assertEquals(SourceRequest.Magnet("magnet:?xt=urn:btih:$hash&dn=x"), SourceResolver.resolve("magnet:?xt=urn:btih:$hash&dn=x"))
        assertTrue(SourceResolver.resolve("magnet:?dn=x&xt=urn:btih:ABCDEFGHIJKLMNOPQRSTUVWXYZ234567") is SourceRequest.Magnet)
        fun message(link: String) = assertThrows(IllegalArgumentException::class.java) { SourceResolver.resolve(link) }.message
        assertEquals("Некорректная ссылка на видео", message("https://user:secret@example.org/film.mp4"))
        assertEquals("Некорректная ссылка на видео", message("http:///film.mp4"))
        assertEquals("В magnet отсутствует корректный btih", message("magnet:?xt=urn:btih:1234&dn=x"))
        assertEquals("Введите magnet или HTTP/HTTPS-ссылку на видео", message("ftp://example.org/film.mp4"))
    }

    @Test
    fun sourceListsTravelInAFileOrInlineAndTooLargeOnesFallBackToTheCatalog() {
        val sources = listOf(FilmSource("a", "magnet:?a", "1080p", "Дубляж", seeds = 3), FilmSource("b", "https://h/b", "720p", "Субтитры"))
        val intent = Intent()
        SourceVariantTransfer.put(app, intent, sources)
        assertEquals(sources, SourceVariantTransfer.take(app, intent))
        SourceVariantTransfer.release(app, intent)
        assertEquals(emptyList<FilmSource>(), SourceVariantTransfer.take(app, intent))
        assertEquals(0, File(app.cacheDir, "playback-launch").list()!!.size)

        val inline = Intent().putExtra("source_variants", "[" + sources[1].json() + "]")
        assertEquals(listOf(sources[1]), SourceVariantTransfer.take(app, inline))
        assertEquals(emptyList<FilmSource>(), SourceVariantTransfer.take(app, Intent().putExtra("source_variants_file", "../hub.json")))

        val large = sources + FilmSource("c", "https://h/c", "", "", title = "x".repeat(9 * 1024 * 1024))
        val chosen = Intent().putExtra("source_uri", "https://h/b").putExtra("source_index", 1)
        SourceVariantTransfer.put(app, chosen, large)
        assertEquals("b", chosen.getStringExtra("requested_source_id"))
        assertTrue(chosen.getBooleanExtra("auto_source", false))
        assertNull(chosen.getStringExtra("source_uri"))
        assertFalse(chosen.hasExtra("source_index"))
        assertEquals(emptyList<FilmSource>(), SourceVariantTransfer.take(app, chosen))
    }

    @Test
    fun sourcesOrderByQualityThenFormatThenSeeds() {
        val sources = listOf(
            FilmSource("720", "u", "720p", "", seeds = 90),
            FilmSource("hdr", "u", "1080p", "", seeds = 50, title = "HDR"),
            FilmSource("few", "u", "1080p", "", seeds = 5),
            FilmSource("many", "u", "1080p", "", seeds = 40),
        )
        val order = SeedsDescendingComparator(FormatPriorityComparator(PreferredQualityComparator("1080p")))
        assertEquals(listOf("many", "few", "hdr", "720"), sources.withIndex().sortedWith(order).map { it.value.id })
    }
}
