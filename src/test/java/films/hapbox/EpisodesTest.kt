package films.hapbox

import films.hapbox.torrent.EpisodeKey
import films.hapbox.torrent.EpisodeSequence
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EpisodesTest {
    @Test
    fun keysAreReadFromNamesAndOrdered() {
        assertEquals(EpisodeKey(1, 2), EpisodeKey.parse("Show.S01E02.1080p.mkv"))
        assertEquals(EpisodeKey(1, 3), EpisodeKey.parse("show s1.e3"))
        assertEquals(EpisodeKey(2, 5), EpisodeKey.parse("Show 2x05"))
        assertEquals(EpisodeKey(2, 3), EpisodeKey.parse("1x05 S02E03"))
        assertNull(EpisodeKey.parse("xS01E02"))
        assertNull(EpisodeKey.parse("S01E1234"))
        assertEquals("S01E05", EpisodeKey(1, 5).toString())
        assertEquals("S01E100", EpisodeKey(1, 100).toString())
        assertThrows(IllegalArgumentException::class.java) { EpisodeKey(100, 1) }
        assertEquals(listOf(EpisodeKey(1, 9), EpisodeKey(2, 1)), listOf(EpisodeKey(2, 1), EpisodeKey(1, 9)).sorted())
    }

    @Test
    fun theNextEpisodeFollowsInTheSeasonThenTheNextSeasonButNotAcrossAGap() {
        val known = listOf(EpisodeKey(1, 1), EpisodeKey(1, 2), EpisodeKey(2, 1))
        assertEquals(EpisodeKey(1, 2), EpisodeSequence.next(EpisodeKey(1, 1), known))
        assertEquals(EpisodeKey(2, 1), EpisodeSequence.next(EpisodeKey(1, 2), known))
        assertNull(EpisodeSequence.next(EpisodeKey(2, 1), known))
        assertNull(EpisodeSequence.next(EpisodeKey(1, 1), listOf(EpisodeKey(1, 3), EpisodeKey(2, 1))))
        assertNull(EpisodeSequence.next(EpisodeKey(1, 0), known))
        assertNull(EpisodeSequence.next(null, known))
    }

    @Test
    fun theCuratedMapWinsAndNamesAndTheListOnlyFillGaps() {
        val torrent = JSONObject()
            .put("episodes_map_auto", JSONObject().put("A/S01E01.mkv", "A/S01E01.mkv").put("A/S01E02.mkv", "A/S01E02.mkv").toString())
            .put("episodes_map", JSONObject().put("B/first.mkv", "S01E01").toString())
            .put("filenames", JSONArray().put("C/S01E02.mkv").put("C/S01E03.mkv").put("C/S01E04.txt").toString())
            .put("episodes", "S01E04 S01E05")
        assertEquals(mapOf("S01E01" to "B/first.mkv", "S01E02" to "A/S01E02.mkv", "S01E03" to "C/S01E03.mkv", "S01E05" to ""),
            EpisodeGuide.mapping(torrent).filterKeys { it != "S01E04" })
        assertEquals("", EpisodeGuide.mapping(torrent)["S01E04"])
        assertEquals(mapOf("S01E02" to "x.S01E02.mkv"),
            EpisodeGuide.mapping(JSONObject().put("episodes_map", "{bad").put("filenames", "[\"x.S01E02.mkv\"]")))
    }

    @Test
    fun anEpisodeFileIsFoundByItsDeclaredPathThenItsNameThenItsKey() {
        fun entry(index: Int, path: String) = NativeTorrentSession.Entry(index, path, 100, true)
        val entries = listOf(entry(0, "Show\\Season 1\\one.mkv"), entry(1, "Show/two.mkv"), entry(2, "Other/two.mkv"), entry(3, "Show/S01E03.mkv"))
        fun source(declared: String) = FilmSource("s", "u", "", "", episodeFiles = mapOf("S01E01" to declared))
        assertEquals(0, EpisodeGuide.match(entries, source("Season 1/one.mkv"), EpisodeKey(1, 1))?.index)
        assertEquals(0, EpisodeGuide.match(entries, source("elsewhere/one.mkv"), EpisodeKey(1, 1))?.index)
        assertNull(EpisodeGuide.match(entries, source("elsewhere/two.mkv"), EpisodeKey(1, 1)))
        assertEquals(3, EpisodeGuide.match(entries, null, EpisodeKey(1, 3))?.index)
        assertNull(EpisodeGuide.match(entries + NativeTorrentSession.Entry(4, "S01E04.srt", 1, false), null, EpisodeKey(1, 4)))
    }
}
