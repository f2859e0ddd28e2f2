package films.hapbox

/**
 * One page of results; films may be shorter than total, which counts every match in the source.
 */
data class CatalogPage(
    val films: List<Film>,
    // Сколько всего фильмов в источнике под этим фильтром/поиском.
    val total: Int,
)
