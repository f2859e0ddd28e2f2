/*
 * Persists the app's state in the private "hub" preferences: user-added sources and remembered
 * remote films as JSON arrays, a favorites set, per-id playback timestamps and positions,
 * per-episode progress, source choices and failure marks, and a resume switch. Each list read
 * parses the stored JSON again. Each list write rebuilds the array with the new item first, drops
 * older entries with the same id and trims to a cap. saveEpisode relies on save for the film-level
 * timestamp and position, and clearHistory removes only progress keys.
 */
package films.hapbox

import android.content.Context

import films.hapbox.torrent.EpisodeKey

import java.security.MessageDigest

import org.json.JSONArray
import org.json.JSONObject

class HubStore(context: Context) {
    private val prefs = context.getSharedPreferences("hub", Context.MODE_PRIVATE)

    /**
     * The whole parse is wrapped in runCatching, so one malformed entry or bad JSON yields an
     * empty list rather than a partial one.
     */
    fun library(): List<Film> = runCatching {
        val array = JSONArray(prefs.getString("sources", "[]"))
        (0 until array.length()).map { i ->
            val item = array.getJSONObject(i)
            Film(
                id = item.getString("id"),
                title = item.getString("title"),
                meta = "Свой источник",
                description = "Добавленный вами источник видео.",
                source = item.getString("source"),
                tint = 0xFF36566F.toInt()
            )
        }
    }.getOrDefault(emptyList())

    /**
     * The id is the 64-character lowercase hex SHA-256 of the source text, so adding the same
     * source again replaces the earlier entry and moves it to the front.
     */
    fun add(title: String, source: String): Film {
        val id = MessageDigest.getInstance("SHA-256")
            .digest(source.toByteArray())
            .joinToString("") { "%02x".format(it) }
        val film = Film(id, title, "Свой источник", "Добавленный вами источник видео.", source, 0xFF36566F.toInt())
        val array = JSONArray()
        (listOf(film) + library().filterNot { it.id == id }).take(50).forEach { f ->
            array.put(JSONObject().put("id", f.id).put("title", f.title).put("source", f.source))
        }
        prefs.edit().putString("sources", array.toString()).apply()
        return film
    }

    /**
     * Entries get an empty source and remote set to true. A missing rating comes back from
     * optDouble as NaN, and missing ints come back as 0.
     */
    fun remembered(): List<Film> = runCatching {
        val array = JSONArray(prefs.getString("catalog-films", "[]"))
        (0 until array.length()).map { i ->
            val item = array.getJSONObject(i)
            Film(
                id = item.getString("id"),
                title = item.getString("title"),
                meta = item.optString("meta"),
                description = item.optString("description"),
                source = "",
                tint = item.optInt("tint"),
                year = item.optInt("year"),
                genre = item.optString("genre"),
                country = item.optString("country"),
                rating = item.optDouble("rating"),
                poster = item.optString("poster"),
                remote = true,
                serial = item.optBoolean("serial")
            )
        }
    }.getOrDefault(emptyList())

    /**
     * Only remote films are kept, without their source, newest first and capped at 150.
     */
    fun remember(f: Film) {
        if (!f.remote) return
        val array = JSONArray()
        (listOf(f) + remembered().filterNot { it.id == f.id }).take(150).forEach { film ->
            array.put(JSONObject()
                .put("id", film.id)
                .put("title", film.title)
                .put("meta", film.meta)
                .put("description", film.description)
                .put("tint", film.tint)
                .put("year", film.year)
                .put("genre", film.genre)
                .put("country", film.country)
                .put("rating", film.rating)
                .put("poster", film.poster)
                .put("serial", film.serial))
        }
        prefs.edit().putString("catalog-films", array.toString()).apply()
    }

    fun favorite(id: String) = prefs.getStringSet("favorites", emptySet())!!.contains(id)

    fun toggle(id: String) {
        // The set returned by getStringSet must not be modified, so a copy is edited and written
        // back.
        val next = prefs.getStringSet("favorites", emptySet())!!.toMutableSet()
        // add returns false when the id is already present, which turns the call into a toggle.
        if (!next.add(id)) next.remove(id)
        prefs.edit().putStringSet("favorites", next).apply()
    }

    fun played(id: String) = prefs.getLong("played_$id", 0)

    fun position(id: String) = prefs.getLong("position_$id", 0)

    /**
     * Stores the time of viewing in epoch milliseconds, and clamps negative positions to 0.
     */
    fun save(id: String, position: Long) {
        if (id.isEmpty()) return
        prefs.edit()
            .putLong("played_$id", System.currentTimeMillis())
            .putLong("position_$id", position.coerceAtLeast(0))
            .apply()
    }

    fun season(id: String) = prefs.getInt("season_$id", 1)

    fun episode(id: String) = prefs.getInt("episode_$id", 1)

    fun episodePosition(id: String, key: EpisodeKey) =
        prefs.getLong("episode_position_${id}_$key", 0)

    /**
     * The film-level timestamp and position are written by save in a separate edit. The
     * per-episode key uses the key's string form.
     */
    fun saveEpisode(id: String, key: EpisodeKey, position: Long) {
        save(id, position)
        prefs.edit()
            .putInt("season_$id", key.season())
            .putInt("episode_$id", key.episode())
            .putLong("episode_position_${id}_$key", position.coerceAtLeast(0))
            .apply()
    }

    // A source counts as failed for ten minutes after its last failure.
    fun sourceFailedRecently(source: FilmSource): Boolean {
        val failedAt = prefs.getLong("source_failed_${source.id}", 0)
        // A clock set backwards gives a negative difference, which reads as not failed. For
        // example, a failure 300000 ms ago counts, but one 660000 ms ago does not.
        return failedAt > 0 && System.currentTimeMillis() - failedAt in 0..600_000
    }

    fun sourceFailed(source: FilmSource) {
        prefs.edit().putLong("source_failed_${source.id}", System.currentTimeMillis()).apply()
    }

    /**
     * Returns an empty string when no source was chosen for this id.
     */
    fun selectedSource(id: String) = prefs.getString("selected_source_$id", "").orEmpty()

    fun preferredQuality(id: String) = prefs.getString("quality_$id", "1080p").orEmpty()

    /**
     * Choosing a source also clears its failure mark and records its quality as the preferred one
     * for this id.
     */
    fun selectSource(id: String, source: FilmSource) {
        prefs.edit()
            .remove("source_failed_${source.id}")
            .putString("selected_source_$id", source.id)
            .putString("quality_$id", source.quality)
            .apply()
    }

    fun resume() = prefs.getBoolean("resume", true)

    fun setResume(value: Boolean) = prefs.edit().putBoolean("resume", value).apply()

    /**
     * The "episode_" prefix also matches the "episode_position_" keys. Favorites, source choices,
     * quality, failure marks and both film lists are kept. All removals are written in a single
     * apply.
     */
    fun clearHistory() {
        prefs.edit().apply {
            prefs.all.keys.filter {
                it.startsWith("played_") || it.startsWith("position_") ||
                    it.startsWith("episode_") || it.startsWith("season_")
            }.forEach { remove(it) }
            apply()
        }
    }
}
