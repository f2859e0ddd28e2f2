/*
 * Maps episode keys to names for a film's torrent files. mapping merges four JSON fields of one
 * record in priority order. keys collects the episode keys of all sources, and match finds the
 * torrent entry for one key through FilmSource.episodeFiles.
 */
package films.hapbox

import films.hapbox.torrent.EpisodeKey

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

object EpisodeGuide {
    // Автоматическая разметка, поверх неё ручная; имена файлов и список серий только дополняют.
    fun mapping(o: JSONObject): Map<String, String> {
        // Keys are EpisodeKey.toString() forms, so different paths that name the same episode
        // share one entry.
        val result = linkedMapOf<String, String>()
        // Each stage has its own runCatching, so bad JSON in one field skips only that stage.
        runCatching {
            val automatic = JSONObject(o.optString("episodes_map_auto", "{}"))
            automatic.keys().forEach { path ->
                EpisodeKey.parse(path)?.let { key -> result[key.toString()] = automatic.optString(path) }
            }
        }
        runCatching {
            val curated = JSONObject(o.optString("episodes_map", "{}"))
            curated.keys().forEach { key ->
                val paths = curated.optJSONArray(key) ?: JSONArray().put(curated.optString(key))
                for (index in 0 until paths.length()) {
                    EpisodeKey.parse(paths.optString(index))?.let { result[it.toString()] = key }
                }
            }
        }
        runCatching {
            val files = JSONArray(o.optString("filenames", "[]"))
            for (index in 0 until files.length()) {
                val name = files.optString(index)
                if (!video(name)) continue
                EpisodeKey.parse(name)?.let { result.putIfAbsent(it.toString(), name) }
            }
        }
        // Space-separated tokens add keys with an empty name, and only when the key is absent.
        o.optString("episodes").split(' ').forEach { token ->
            EpisodeKey.parse(token)?.let { result.putIfAbsent(it.toString(), "") }
        }
        return result.filterKeys { EpisodeKey.parse(it) != null }
    }

    fun video(path: String): Boolean =
        path.substringAfterLast('.', "").lowercase(Locale.ROOT) in setOf("mkv", "mp4", "avi", "webm", "mov", "m4v", "ts")

    // Сначала по указанному файлу, затем по единственному совпадению имени, затем по ключу из пути.
    fun match(entries: List<NativeTorrentSession.Entry>, source: FilmSource?, key: EpisodeKey): NativeTorrentSession.Entry? {
        val videos = entries.filter { it.video }
        val declared = source?.episodeFiles?.get(key.toString()).orEmpty().replace('\\', '/')
        if (declared.isNotBlank()) {
            // Slashes are normalised on both sides, so "S01/e02.mkv" matches "Show/S01/e02.mkv" by
            // the "/" suffix.
            videos.firstOrNull { it.path.replace('\\', '/') == declared || it.path.replace('\\', '/').endsWith("/$declared") }?.let { return it }
            // A bare-name match counts only when exactly one video has that name.
            videos.filter { it.path.replace('\\', '/').substringAfterLast('/') == declared.substringAfterLast('/') }
                .singleOrNull()?.let { return it }
        }
        return videos.firstOrNull { EpisodeKey.parse(it.path) == key }
    }

    fun keys(sources: List<FilmSource>): List<EpisodeKey> =
        sources.flatMap { it.episodeFiles.keys }.mapNotNull { EpisodeKey.parse(it) }
            .distinct().sorted()
}
