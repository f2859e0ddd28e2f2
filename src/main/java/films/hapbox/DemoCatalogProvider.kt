/*
 * Supplies a hard-coded CatalogProvider list and builds new Film objects on every films() call.
 * The ids sintel, bunny and steel are fixed strings.
 */
package films.hapbox

/**
 * Fixed demo catalog of three open Blender Foundation films; the source field here holds plain
 * .torrent URLs.
 */
class DemoCatalogProvider : CatalogProvider {
    /**
     * The last Film argument is positional. Its hex literal exceeds Int.MAX_VALUE, so Kotlin types
     * it as Long, and toInt() keeps the low 32 bits to give a negative Int; for example,
     * 0xFF386B72 becomes -13079694.
     */
    override fun films(): List<Film> = listOf(
        Film(
            id = "sintel",
            title = "Sintel",
            meta = "2010  /  15 мин  /  Фэнтези",
            description = "История путешествия и необычной дружбы. Открытый анимационный фильм Blender Foundation.",
            source = "https://webtorrent.io/torrents/sintel.torrent",
            0xFF386B72.toInt(),
        ),
        Film(
            id = "bunny",
            title = "Big Buck Bunny",
            meta = "2008  /  10 мин  /  Анимация",
            description = "Большой кролик и маленькие неприятности. Открытый фильм Blender Foundation.",
            source = "https://webtorrent.io/torrents/big-buck-bunny.torrent",
            0xFF795D40.toInt(),
        ),
        Film(
            id = "steel",
            title = "Tears of Steel",
            meta = "2012  /  12 мин  /  Фантастика",
            description = "Люди и роботы в будущем Амстердаме. Открытый фильм Blender Foundation.",
            source = "https://webtorrent.io/torrents/tears-of-steel.torrent",
            0xFF514C7C.toInt(),
        ),
    )
}
