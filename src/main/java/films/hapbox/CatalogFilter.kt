/*
 * Holds catalog search criteria as an immutable value, with a default year range of 1900 to the
 * current year.
 */
package films.hapbox

import java.time.Year

/**
 * The default for `to` is read from the system clock each time an instance is built without one.
 */
data class CatalogFilter(
    val from: Int = 1900,
    val to: Int = Year.now().value,
    val genre: String = "",
    val country: String = "",
    val rating: Int = 0,
    val sort: String = "Популярные",
    val query: String = "",
    val serial: Boolean = false,
    val allTypes: Boolean = false,
)
