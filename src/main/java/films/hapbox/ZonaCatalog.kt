/*
 * Queries a remote search catalog over HTTP and turns its JSON answers into Film, CatalogPage,
 * EpisodeInfo and FilmSource values. Each lookup builds a filter string and a field list, then
 * calls request. request joins base, a core name and "/select/", checks the status and the body
 * size, and returns the "response" object. The movie core feeds page, movieRecord, moviesByIds and
 * the person lookups, while the episode and torrent cores feed episodes and sources. No state is
 * kept between calls except the base address.
 */
package films.hapbox

import android.net.Uri
import films.hapbox.media.SourceResolver
import films.hapbox.torrent.EpisodeKey
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class ZonaCatalog {
    /**
     * Read once per instance, so the hapbox.catalog system property must be set before
     * construction. The value needs a trailing slash because core names are appended to it
     * directly.
     */
    private val base = System.getProperty("hapbox.catalog") ?: "https://zsolr3.zonasearch.com/solr/"

    /**
     * Blocks the calling thread for up to the connect and read timeouts. It throws
     * IllegalArgumentException on a non-200 status, a body over 4 MiB or an "error" key, and a
     * JSON exception on a malformed body.
     */
    private fun request(core: String, params: Map<String, String>): JSONObject {
        val builder = Uri.parse(base + core + "/select/").buildUpon()
        // appendQueryParameter percent-encodes each value, so query text with spaces, quotes or
        // Cyrillic can be passed as it is.
        params.forEach { (key, value) -> builder.appendQueryParameter(key, value) }
        val connection = (URL(builder.build().toString()).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12000
            readTimeout = 15000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "HapBoxFilms/0.7")
        }
        try {
            require(connection.responseCode == HttpURLConnection.HTTP_OK) {
                "Каталог: HTTP ${connection.responseCode}"
            }
            val body = connection.inputStream.use { input ->
                ByteArrayOutputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val size = input.read(buffer)
                        if (size < 0) break
                        // Checked before each write, so reading stops as soon as the body would
                        // pass 4,194,304 bytes instead of buffering the whole stream first.
                        require(output.size() + size <= 4 * 1024 * 1024) {
                            "Слишком большой ответ каталога"
                        }
                        output.write(buffer, 0, size)
                    }
                    output.toByteArray()
                }
            }
            require(body.size <= 4 * 1024 * 1024) { "Слишком большой ответ каталога" }
            val json = JSONObject(String(body, Charsets.UTF_8))
            require(!json.has("error")) { "Каталог отклонил запрос" }
            return json.getJSONObject("response")
        } finally {
            // Runs on success and on failure, so the connection is released even when a require
            // throws.
            connection.disconnect()
        }
    }

    /**
     * Escapes backslashes before quotes, so the backslashes added for quotes are not doubled
     * again. For example, a"b becomes "a\"b" with the surrounding quotes.
     */
    private fun quoted(value: String) = "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    data class EpisodeInfo(val key: EpisodeKey, val title: String, val date: String)

    /**
     * Joins all clauses with AND and asks for 30 rows from offset. numFound carries the total,
     * which lets the caller page on.
     */
    fun page(filter: CatalogFilter, offset: Int = 0): CatalogPage {
        /**
         * An inverted year range fails here, before any network call.
         */
        require(filter.from <= filter.to)
        /**
         * These three clauses are always sent: non-adult titles, at least one torrent, and the
         * year range.
         */
        val query = mutableListOf("adult:false", "tor_count:[1 TO *]", "year:[${filter.from} TO ${filter.to}]").apply {
            if (!filter.allTypes) add("serial:${filter.serial}")
            if (filter.genre.isNotEmpty()) {
                // Any genre name missing from this table throws IllegalStateException rather than
                // sending an unfiltered query.
                val id = mapOf(
                    "комедия" to 6,
                    "драма" to 8,
                    "триллер" to 4,
                    "ужасы" to 1,
                    "боевик" to 3,
                    "криминал" to 16,
                    "детектив" to 17,
                    "приключения" to 10,
                    "фантастика" to 2,
                    "фэнтези" to 5,
                    "мультфильм" to 14,
                    "документальный" to 12,
                    "семейный" to 11,
                    "история" to 23,
                    "аниме" to 1750
                )[filter.genre] ?: error("Неизвестный жанр")
                add("genreId:$id")
            }
            if (filter.country.isNotEmpty()) add("country:${quoted(filter.country)}")
            // A rating of 0 or less adds no clause. A rating of 7 gives rating_kinopoisk:[7 TO
            // 10].
            if (filter.rating > 0) add("rating_kinopoisk:[${filter.rating} TO 10]")
            if (filter.query.isNotBlank()) {
                // The term is capped at 150 characters and quoted, so it is matched as one phrase
                // against all three name fields.
                val term = quoted(filter.query.take(150))
                add("(name_rus:$term OR name_eng:$term OR name_original:$term)")
            }
        }
        val order = when (filter.sort) {
            "Рейтинг" -> "rating_kinopoisk desc,rating_count desc"
            "Новые" -> "year desc,popularity desc"
            "Больше сидов" -> "seeds desc"
            else -> "popularity desc"
        }
        /**
         * id asc follows every ordering as a tie-breaker, so rows with equal sort keys keep one
         * order across pages.
         */
        val response = request("movie", mapOf(
            "q" to query.joinToString(" AND "),
            "sort" to "$order,id asc",
            "start" to offset.toString(),
            "rows" to "30",
            "wt" to "json",
            "fl" to "id,name_rus,name_eng,name_original,year,rating_kinopoisk,rating_imdb,country,genre_name,description,runtime,seeds,color_rgb,serial"
        ))
        val docs = response.getJSONArray("docs")
        return CatalogPage(List(docs.length()) { index ->
            val doc = docs.getJSONObject(index)
            val id = doc.getString("id")
            val year = doc.optInt("year")
            val rating = doc.optDouble("rating_kinopoisk", 0.0)
            // Only the English name is used as a fallback here, whereas filmRecord also tries the
            // original name.
            val title = doc.optString("name_rus").ifBlank { doc.optString("name_eng") }
            Film(
                id = "zona:$id",
                title = title,
                meta = "$year  /  ${doc.optString("genre_name")}  /  ★ $rating",
                description = doc.optString("description"),
                source = "",
                tint = doc.optInt("color_rgb", 0xFF33495F.toInt()),
                year = year,
                genre = doc.optString("genre_name"),
                country = doc.optString("country"),
                rating = rating,
                poster = "https://st.kp.yandex.net/images/film_iphone/iphone360_$id.jpg",
                remote = true,
                serial = doc.optBoolean("serial")
            )
        }, response.optInt("numFound"))
    }

    // Полная запись фильма для детальной карточки.
    internal fun movieRecord(filmId: String): JSONObject {
        val id = filmId.removePrefix("zona:")
        // Ids may come with or without the zona: prefix. Anything that is not all digits is
        // rejected before it reaches the query.
        require(id.isNotEmpty() && id.all(Char::isDigit))
        val response = request("movie", mapOf(
            "q" to "id:$id",
            "rows" to "1",
            "wt" to "json",
            "fl" to listOf(
                "id", "name_rus", "name_eng", "name_original", "year", "description",
                "country", "genre_name", "serial", "color_rgb",
                "runtime", "min_age", "max_age",
                "rating", "rating_kinopoisk", "rating_imdb",
                "backdrop_id",
                "release_date_int", "release_date_rus",
                "persons", "rels"
            ).joinToString(",")
        ))
        // An empty docs array means no match and surfaces as an IOException.
        return response.getJSONArray("docs").optJSONObject(0) ?: throw IOException("Карточка не найдена")
    }

    // Фильмы по списку id (не больше 64), в порядке этого списка.
    internal fun moviesByIds(filmIds: List<String>): List<Film> {
        // Non-numeric ids are dropped and duplicates merged before the cap of 64, so ["zona:5",
        // "5", "x"] becomes ["5"].
        val ids = filmIds
            .map { it.removePrefix("zona:") }
            .filter { it.isNotEmpty() && it.all(Char::isDigit) }
            .distinct()
            .take(64)
        if (ids.isEmpty()) return emptyList()
        // rows equals the id count so that one request can return every id. Adult titles are
        // excluded and are simply absent from the result.
        val docs = request("movie", mapOf(
            "q" to "id:(${ids.joinToString(" OR ")}) AND adult:false",
            "rows" to ids.size.toString(),
            "sort" to "popularity desc",
            "wt" to "json",
            "fl" to "id,name_rus,name_eng,name_original,year,description,country,genre_name,serial,color_rgb,rating_kinopoisk"
        )).getJSONArray("docs")
        // The server orders by popularity, and this sort then restores the caller's order by each
        // id's position in ids.
        return List(docs.length()) { filmRecord(docs.getJSONObject(it)) }
            .sortedBy { ids.indexOf(it.id.removePrefix("zona:")) }
    }

    // Фильмы, в которых снимался актёр (personId), — первые 36 по популярности.
    internal fun personFilms(personId: Long): List<Film> {
        require(personId > 0)
        // Returns only the first 36 matches with no paging; personPage is the paged form of the
        // same query.
        val docs = request("movie", mapOf(
            "q" to "personId:$personId AND adult:false",
            "rows" to "36",
            "sort" to "popularity desc",
            "wt" to "json",
            "fl" to "id,name_rus,name_eng,name_original,year,description,country,genre_name,serial,color_rgb,rating_kinopoisk"
        )).getJSONArray("docs")
        return List(docs.length()) { filmRecord(docs.getJSONObject(it)) }
    }

    // Постраничный список фильмов актёра.
    internal fun personPage(personId: Long, start: Int): CatalogPage {
        require(personId > 0)
        // Pages 30 at a time with id asc as the tie-breaker, so start can step by the page size
        // without repeats while the data stays unchanged.
        val response = request("movie", mapOf(
            "q" to "personId:$personId AND adult:false",
            "start" to start.toString(),
            "rows" to "30",
            "sort" to "popularity desc,id asc",
            "wt" to "json",
            "fl" to "id,name_rus,name_eng,name_original,year,description,country,genre_name,serial,color_rgb,rating_kinopoisk"
        ))
        val docs = response.getJSONArray("docs")
        return CatalogPage(List(docs.length()) { filmRecord(docs.getJSONObject(it)) }, response.optInt("numFound"))
    }

    // Единый рецепт мапинга для каталога (см. moviesByIds) и для строки актёрографии
    // (см. personFilms) — один и тот же набор полей, один и тот же Film.
    internal fun filmRecord(doc: JSONObject): Film {
        val id = doc.getString("id")
        val year = doc.optInt("year")
        val rating = doc.optDouble("rating_kinopoisk", 0.0)
        val genre = doc.optString("genre_name")
        // Takes the first name that is not blank, trying the Russian, then the English, then the
        // original name.
        val title = doc.optString("name_rus").ifBlank {
            doc.optString("name_eng").ifBlank { doc.optString("name_original") }
        }
        return Film(
            id = "zona:$id",
            title = title,
            meta = "$year  /  $genre  /  ★ $rating",
            description = doc.optString("description"),
            source = "",
            tint = doc.optInt("color_rgb", 0xFF33495F.toInt()),
            year = year,
            genre = genre,
            country = doc.optString("country"),
            rating = rating,
            poster = "https://st.kp.yandex.net/images/film_iphone/iphone360_$id.jpg",
            remote = true,
            serial = doc.optBoolean("serial")
        )
    }

    fun episodes(filmId: String): List<EpisodeInfo> {
        val id = filmId.removePrefix("zona:")
        require(id.isNotEmpty() && id.all(Char::isDigit))
        val result = mutableListOf<EpisodeInfo>()
        // Pages through the episode core 500 rows at a time until every document counted by
        // numFound has been read.
        var start = 0
        do {
            val response = request("episode", mapOf(
                "q" to "kinopoisk_id:$id",
                "start" to start.toString(), "rows" to "500",
                "sort" to "id asc", "wt" to "json",
                "fl" to "episode_key,title,release_date")
            )
            val docs = response.getJSONArray("docs")
            for (index in 0 until docs.length()) {
                val doc = docs.getJSONObject(index)
                // Documents whose episode_key fails to parse are skipped.
                EpisodeKey.parse(doc.optString("episode_key"))?.let {
                    result += EpisodeInfo(it, doc.optString("title"), doc.optString("release_date"))
                }
            }
            start += docs.length()
        } while (docs.length() > 0 && start < response.optInt("numFound"))
        // Keeps the first entry for each key, then orders the list by EpisodeKey.
        return result.distinctBy { it.key }.sortedBy { it.key }
    }

    fun sources(film: Film, episode: EpisodeKey? = null): List<FilmSource> {
        val id = film.id.removePrefix("zona:")
        require(id.all(Char::isDigit))
        // When an episode is given, its string form is quoted so that only sources tagged with
        // exactly that episode match.
        val episodeFilter = episode?.let { " AND episodes:\"$it\"" }.orEmpty()
        val docs = request("torrent", mapOf(
            "q" to "kinopoisk_id:$id AND adult:false AND trailer:false$episodeFilter",
            "sort" to "seeds desc", "rows" to "100", "wt" to "json",
            "fl" to "id,torrent_download_link,magnet,hash,resolution,translate_info,language,size_bytes,seeds,filenames,episodes,episodes_map,episodes_map_auto"
        )).getJSONArray("docs")
        // Rows arrive in seeds desc order. Entries set to null below are removed, and distinctBy
        // on uri keeps the copy with the most seeds.
        return List(docs.length()) { index ->
            val doc = docs.getJSONObject(index)
            // A download link is preferred over a magnet, and a document with neither is dropped.
            val uri = doc.optString("torrent_download_link").ifBlank { doc.optString("magnet") }
            if (uri.isBlank()) return@List null
            // filenames arrives as JSON text. Unparsable text becomes an empty array, so
            // names.optString(0) gives an empty string.
            val names = try {
                JSONArray(doc.optString("filenames", "[]"))
            } catch (_: Exception) {
                JSONArray()
            }
            // Sources whose URI makes SourceResolver throw or return null are left out.
            if (runCatching { SourceResolver.resolve(uri) }.getOrNull() == null) return@List null
            // Quality is read from the resolution plus the first filename. The dub label falls
            // back from translate_info to language to a fixed placeholder.
            FilmSource(
                doc.optString("id"), uri,
                QualityLabel.fromText(doc.optString("resolution") + " " + names.optString(0)),
                doc.optString("translate_info").ifBlank { doc.optString("language").ifBlank { "Озвучка не указана" } },
                doc.optLong("size_bytes"), doc.optInt("seeds"), names.optString(0),
                EpisodeGuide.mapping(doc)
            )
        }.filterNotNull().distinctBy { it.uri }
    }
}
