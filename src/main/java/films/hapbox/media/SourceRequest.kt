/*
 * Result of SourceResolver: a raw magnet string or a network source.
 */
package films.hapbox.media

sealed interface SourceRequest {
    data class Magnet(val uri: String) : SourceRequest
    data class Network(val source: PlaybackSource.Network) : SourceRequest
}
