/*
 * Supplies the catalog's films as one list from a single call.
 */
package films.hapbox

interface CatalogProvider {
    fun films(): List<Film>
}
