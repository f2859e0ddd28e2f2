/*
 * Passes film sources to a playback launch through an Intent. put writes the list as a JSON file
 * in the app cache and records its name, or, above 8 MiB, switches the intent to automatic source
 * selection. take reads the list back from that file, or else from an inline "source_variants"
 * extra. release deletes the file. take leaves the file in place, so it is removed by release or
 * by the pruning in put.
 */
package films.hapbox

import android.content.Context
import android.content.Intent
import java.io.File
import java.util.UUID
import org.json.JSONArray

internal object SourceVariantTransfer {
    private const val EXTRA = "source_variants_file"
    private const val MAX_INLINE_BYTES = 8 * 1024 * 1024
    private fun directory(context: Context) = File(context.cacheDir, "playback-launch").apply { mkdirs() }

    fun put(context: Context, intent: Intent, sources: List<FilmSource>) {
        val directory = directory(context)
        val array = JSONArray().apply { sources.forEach { put(it.json()) } }
        val bytes = array.toString().toByteArray()
        // Too large to hand over: fall back to automatic source selection.
        if (bytes.size > MAX_INLINE_BYTES) {
            // Keeps the chosen source by id when its uri matches, because the uri and index extras
            // are removed below.
            val selectedId = sources.firstOrNull { it.uri == intent.getStringExtra("source_uri") }?.id
            if (selectedId != null) intent.putExtra("requested_source_id", selectedId)
            intent.putExtra("auto_source", true)
            intent.removeExtra("source_uri")
            intent.removeExtra("source_index")
            intent.removeExtra("source_variants")
            return
        }
        // Prunes oldest first: a file goes if it is over ten minutes old, or while stored files
        // plus the new payload exceed 16 MiB; with 15 MiB stored and a 2 MiB payload, old files
        // are deleted until at most 14 MiB remain.
        directory.listFiles()
            ?.filter { it.isFile && it.canonicalFile.parentFile == directory.canonicalFile }
            ?.sortedBy { it.lastModified() }
            ?.let { files ->
                var total = files.sumOf { it.length() }
                files.forEach { file ->
                    if (total + bytes.size > 16 * 1024 * 1024 || System.currentTimeMillis() - file.lastModified() > 10 * 60_000) {
                        val size = file.length()
                        if (file.delete()) total -= size
                    }
                }
            }
        val name = "${UUID.randomUUID()}.json"
        File(directory, name).writeBytes(bytes)
        intent.putExtra(EXTRA, name)
        intent.removeExtra("source_variants")
    }

    fun release(context: Context, intent: Intent) {
        runCatching {
            val name = intent.getStringExtra(EXTRA) ?: return
            // Only a UUID-shaped name whose canonical path stays in the cache directory is
            // deleted; any failure is swallowed.
            require(name.matches(Regex("[a-f0-9-]{36}\\.json")))
            val directory = directory(context)
            val file = File(directory, name).canonicalFile
            require(file.parentFile == directory.canonicalFile)
            if (file.isFile) file.delete()
        }
    }

    fun take(context: Context, intent: Intent): List<FilmSource> = runCatching {
        val name = intent.getStringExtra(EXTRA)
        val json = if (name != null) {
            require(name.matches(Regex("[a-f0-9-]{36}\\.json")))
            val directory = directory(context)
            val file = File(directory, name).canonicalFile
            require(file.parentFile == directory.canonicalFile && file.isFile)
            // The 1 to 8 MiB window matches what put writes; any failure, including bad JSON,
            // yields an empty list.
            require(file.length() in 1..MAX_INLINE_BYTES.toLong())
            file.readText()
        } else intent.getStringExtra("source_variants") ?: "[]"
        val array = JSONArray(json)
        (0 until array.length()).map { FilmSource.parse(array.getJSONObject(it)) }
    }.getOrDefault(emptyList())
}
