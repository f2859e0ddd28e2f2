/*
 * Classifies user-entered text as an HTTP(S) link or a magnet link. Any other input throws
 * IllegalArgumentException with a user-facing message.
 */
package films.hapbox.media

import android.net.Uri

object SourceResolver {
    fun resolve(text: String): SourceRequest {
        val input = text.trim()
        val uri = Uri.parse(input).normalizeScheme()
        if (uri.scheme.equals("http", true) || uri.scheme.equals("https", true)) {
            // Rejects links with no host or with embedded credentials such as user:pass@host.
            require(!uri.host.isNullOrBlank() && uri.userInfo == null) { "Некорректная ссылка на видео" }
            return SourceRequest.Network(PlaybackSource.Network(uri))
        }
        require(input.startsWith("magnet:?", true)) { "Введите magnet или HTTP/HTTPS-ссылку на видео" }
        // The magnet query is parsed through a placeholder https URI to reuse Uri's query parsing
        val xt = Uri.parse("https://magnet.invalid/?${input.substringAfter('?', "")}").getQueryParameters("xt")
        // At least one xt value must hold a 40-hex or 32-base32 btih.
        require(xt.any { Regex("""urn:btih:([a-fA-F0-9]{40}|[A-Za-z2-7]{32})""").matches(it) }) {
            "В magnet отсутствует корректный btih"
        }
        // The trimmed input is returned unchanged, not rebuilt from the parsed parts.
        return SourceRequest.Magnet(input)
    }
}
