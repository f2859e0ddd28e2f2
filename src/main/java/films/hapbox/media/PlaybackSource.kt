/*
 * Describes what the player should open: a network stream with optional headers, subtitles,
 * preferred audio language and MIME type, or a torrent served through a streaming engine with a
 * display label and file name.
 */
package films.hapbox.media

import android.net.Uri

import androidx.media3.common.MediaItem

import films.hapbox.torrent.TorrentStreamingEngine

sealed interface PlaybackSource {
    data class Network(
        val uri: Uri,
        val headers: Map<String, String> = emptyMap(),
        val subtitles: List<MediaItem.SubtitleConfiguration> = emptyList(),
        val preferredAudioLanguage: String? = null,
        // Optional explicit MIME type of the stream.
        val mimeType: String? = null,
    ) : PlaybackSource
    data class Torrent(
        val engine: TorrentStreamingEngine,
        val label: String = "Торрент",
        // The torrent's file name.
        val filename: String = "video",
    ) : PlaybackSource
}
