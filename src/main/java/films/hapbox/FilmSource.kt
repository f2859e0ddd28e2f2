/*
 * Describes one playable release of a film and converts it to and from JSONObject, with parse
 * reading the keys json writes.
 */
package films.hapbox

import org.json.JSONObject

data class FilmSource(
    val id: String,
    val uri: String,
    val quality: String,
    val voice: String,
    val size: Long = 0,
    val seeds: Int = 0,
    val title: String = "",
    val episodeFiles: Map<String, String> = emptyMap(),
) {
    // Derives a video format label from keywords in the release title; empty if none match.
    fun formatLabel(): String {
        // Dolby Vision is checked first, so a title naming both it and HDR gets Dolby Vision; the
        // letter guards keep dv inside words like dvdrip from matching.
        if (Regex("(^|[^a-z])(dv|dovi)([^a-z]|$)|dolby.?vision", RegexOption.IGNORE_CASE).containsMatchIn(title)) return "Dolby Vision"
        if (title.contains("HDR", true)) return "HDR"
        if (title.contains("SDR", true)) return "SDR"
        // H.264 is checked before HEVC, so a title naming both gets H.264.
        if (Regex("[hx]\\.?264", RegexOption.IGNORE_CASE).containsMatchIn(title)) return "H.264"
        if (Regex("[hx]\\.?265|hevc", RegexOption.IGNORE_CASE).containsMatchIn(title)) return "HEVC"
        return ""
    }

    fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("uri", uri)
        .put("quality", quality)
        .put("voice", voice)
        .put("size", size)
        .put("seeds", seeds)
        .put("title", title)
        .put("episode_files", JSONObject(episodeFiles))

    companion object {
        fun parse(o: JSONObject): FilmSource {
            val files = o.optJSONObject("episode_files")?.let { json ->
                json.keys().asSequence().associateWith { json.optString(it) }
            } ?: emptyMap()
            // A missing id or uri throws; other absent keys fall back to fixed labels, zero or
            // empty.
            return FilmSource(o.getString("id"), o.getString("uri"), o.optString("quality", "Источник"), o.optString("voice", "Озвучка не указана"), o.optLong("size"), o.optInt("seeds"), o.optString("title"), files)
        }
    }
}
