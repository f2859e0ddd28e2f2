/*
 * Holds one film's catalog data; fields after tint default to zero, empty or false when omitted.
 */
package films.hapbox

data class Film(
    val id: String,
    val title: String,
    val meta: String,
    val description: String,
    val source: String,
    val tint: Int,
    val year: Int = 0,
    val genre: String = "",
    val country: String = "",
    val rating: Double = 0.0,
    val poster: String = "",
    val remote: Boolean = false,
    val serial: Boolean = false,
)
