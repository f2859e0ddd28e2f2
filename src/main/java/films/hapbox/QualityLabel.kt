/*
 * Maps pixel sizes or free text to a resolution label, and fromText sends any explicit size pair
 * through resolution.
 */
package films.hapbox

object QualityLabel {
    /**
     * Branches run top-down and either side can raise the label, so 1920×800 gives "1080p" by
     * width alone.
     */
    fun resolution(width: Int, height: Int): String = when {
        width >= 3600 || height >= 2000 -> "4K"
        width >= 2500 || height >= 1400 -> "2K"
        width >= 1800 || height >= 1000 -> "1080p"
        width >= 1200 || height >= 700 -> "720p"
        height == 576 && width < 1200 -> "576p"
        width >= 600 || height >= 480 -> "480p"
        height > 0 -> "${height}p"
        else -> "Не указано"
    }

    fun fromText(value: String): String {
        // Latin x, Cyrillic х and × are all accepted as separators, so "1920х1080" gives "1080p".
        val explicit = Regex("(\\d{3,5})[x\u0445×](\\d{3,5})", RegexOption.IGNORE_CASE).find(value)
        if (explicit != null) {
            return resolution(explicit.groupValues[1].toInt(), explicit.groupValues[2].toInt())
        }
        return when {
            value.contains(Regex("2160|\\b4k\\b", RegexOption.IGNORE_CASE)) -> "4K"
            value.contains("1440") -> "2K"
            value.contains("1080") -> "1080p"
            value.contains("720") -> "720p"
            value.contains(Regex("480|576")) -> "480p"
            else -> "Не указано"
        }
    }
}
