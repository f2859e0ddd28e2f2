/*
 * Checks ZonaCatalog against the catalog that withCatalog serves: filtered and paged film lists, a
 * film record parsed by MovieDetailData, series episodes and their sources, an actor's paged
 * films, rejected input, and an error reply. The ids and counts asserted belong to that served
 * data. The last test serves its own single reply through serve() and points ZonaCatalog at it
 * through the hapbox.catalog system property.
 */
package films.hapbox

import films.hapbox.torrent.EpisodeKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    /**
     * A getter, so each use builds a new ZonaCatalog.
     */
    private val api get() = ZonaCatalog()

    @Test
    fun aFilteredPageHoldsOnlyMatchingFilmsInOrderWithTheTotal() = withCatalog {
        // Every filter field is set at once, and only two films pass.
        val page = api.page(CatalogFilter(from = 2000, to = 2020, genre = "драма", country = "США", rating = 5, sort = "Рейтинг"))
        assertEquals(listOf("zona:1015", "zona:1029"), page.films.map { it.id })
        assertEquals(2, page.total)
        val film = page.films.first()
        assertEquals("Летний час", film.title)
        assertEquals("2003  /  драма, фантастика  /  ★ 7.5", film.meta)
        assertTrue(film.remote && !film.serial)
        // Paging: the films past the first 30, and the series kept apart.
        assertEquals(39, api.page(CatalogFilter(), offset = 30).total)
        // With 39 films in all, the page from offset 30 holds the remaining 9, so a page carries
        // at most 30 films.
        assertEquals(9, api.page(CatalogFilter(), offset = 30).films.size)
        assertTrue(api.page(CatalogFilter(serial = true)).films.all { it.serial })
        // allTypes counts films and series together: 43, against 39 films alone.
        assertEquals(43, api.page(CatalogFilter(allTypes = true)).total)
    }

    @Test
    fun aCardRecordGivesItsPeopleAndRelations() = withCatalog {
        val detail = MovieDetailData.parse(api.movieRecord("zona:1001"), api)
        assertEquals("Northern Wind", detail.original)
        assertEquals(listOf(101L, 102L, 106L, 109L), detail.people.map { it.id })
        assertEquals("Иван Петров", detail.people.first { it.role == 4 && it.order == 1 }.name)
        // Both sides of a relation name the other film; the film itself is left out.
        assertEquals(listOf(MovieRelation("zona:1002", 1, 1), MovieRelation("zona:1003", 2, 1), MovieRelation("zona:1004", 0, 1), MovieRelation("zona:1005", 0, 2)), detail.relations)
        // Unknown or malformed ids are skipped, and the result follows the requested order, not
        // the catalog's.
        assertEquals(listOf("zona:1005", "zona:1002"), api.moviesByIds(listOf("zona:1005", "x", "zona:1002")).map { it.id })
    }

    @Test
    fun aSeriesHasItsEpisodesAndEachEpisodeItsSources() = withCatalog {
        val episodes = api.episodes("zona:2001")
        assertEquals(7, episodes.size)
        assertEquals(EpisodeKey(2, 3), episodes.last().key)
        val series = Film("zona:2001", "Тихая гавань", "", "", "", 0, remote = true, serial = true)
        // Only the distribution holding that episode is returned, and its file is looked up by the
        // "S01E03" key.
        val sources = api.sources(series, EpisodeKey(1, 3))
        assertEquals(listOf("t2001s1"), sources.map { it.id })
        assertEquals("Quiet.Harbor/Quiet.Harbor.S01E03.1080p.mkv", sources.single().episodeFiles["S01E03"])
        assertEquals(listOf("t2001s2"), api.sources(series, EpisodeKey(2, 1)).map { it.id })
    }

    @Test
    fun anActorsFilmsComeInPages() = withCatalog {
        val first = api.personPage(101, 0)
        // Paging by the count already received: 30 and then 6 give all 36 films, none repeated.
        val second = api.personPage(101, first.films.size)
        assertEquals(36, first.total)
        assertEquals(30, first.films.size)
        assertEquals(6, second.films.size)
        assertEquals(36, (first.films + second.films).map { it.id }.distinct().size)
        // take(36) of a 30-film page is the whole page, so this compares it with the first 30 of
        // personFilms.
        assertEquals(first.films.take(36), api.personFilms(101).take(30))
    }

    @Test
    fun queriesQuoteTheirValuesAndRejectWhatTheCatalogCannotTake() = withCatalog {
        // A quote and a backslash in the search text stay part of the phrase.
        assertEquals(0, api.page(CatalogFilter(query = "Северный\" OR name_rus:\"Тихий")).total)
        assertEquals(2, api.page(CatalogFilter(query = "Северный\\")).total)
        // An unknown genre fails with IllegalStateException. A reversed year range, an id that is
        // not a plain zona number, and person 0 fail with IllegalArgumentException.
        assertThrows(IllegalStateException::class.java) { api.page(CatalogFilter(genre = "вестерн")) }
        assertThrows(IllegalArgumentException::class.java) { api.page(CatalogFilter(from = 2020, to = 2010)) }
        assertThrows(IllegalArgumentException::class.java) { api.movieRecord("zona:1 OR 2") }
        assertThrows(IllegalArgumentException::class.java) { api.personPage(0, 0) }
        // An unparsable id gives an empty list rather than an error, while a well-formed but
        // absent film gives an IOException.
        assertEquals(emptyList<Film>(), api.moviesByIds(listOf("abc")))
        assertThrows(java.io.IOException::class.java) { api.movieRecord("zona:999") }
    }

    @Test
    fun anErrorFromTheCatalogIsNotTakenForAnswer() {
        serve("""{"error":{"msg":"bad"}}""".toByteArray(), "application/json") { url ->
            System.setProperty("hapbox.catalog", url.removeSuffix("media"))
            try {
                // The error reply has to surface as this exception and message, not as an empty
                // page.
                assertEquals("Каталог отклонил запрос", assertThrows(IllegalArgumentException::class.java) { api.page(CatalogFilter()) }.message)
            } finally {
                System.clearProperty("hapbox.catalog")
            }
        }
    }
}
