/*
 * Builds a Media3 MediaSource for a PlaybackSource, choosing the path by variant. Network sources
 * get an HTTP-backed data source with the source's headers, fixed timeouts, subtitles and an
 * optional MIME type. Torrent sources are read through TorrentDataSource over the source's engine,
 * wrapped in a progressive media source. For torrents, the extractor set is chosen from the
 * filename.
 */
package films.hapbox.media

import android.content.Context
import android.net.Uri

import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ExtractorsFactory

import films.hapbox.TorrentDataSource

@OptIn(UnstableApi::class)
class PlaybackSourceFactory(context: Context) {
    /**
     * Only the application context is kept, so the factory never holds a shorter-lived Activity.
     */
    private val app = context.applicationContext

    fun create(source: PlaybackSource): MediaSource = when (source) {
        is PlaybackSource.Network -> {
            // The set match is case-sensitive, so "HTTP" fails unless the scheme was lowercased
            // earlier, as SourceResolver does.
            require(source.uri.scheme in setOf("http", "https"))
            val http = DefaultHttpDataSource.Factory()
                .setUserAgent("HapBoxFilms/0.8")
                .setConnectTimeoutMs(15_000)
                .setReadTimeoutMs(30_000)
                .setDefaultRequestProperties(source.headers)
            val dataSourceFactory = DefaultDataSource.Factory(app, http)
            val item = MediaItem.Builder().setUri(source.uri).setSubtitleConfigurations(source.subtitles)
            // MIME type is set only when known; otherwise DefaultMediaSourceFactory infers the
            // format from the URI.
            source.mimeType?.let(item::setMimeType)
            DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(item.build())
        }

        is PlaybackSource.Torrent -> {
            val factory = TorrentDataSource.Factory(source.engine)
            // AVI files go through the framed extractor; everything else uses the defaults
            val extractors = if (source.filename.endsWith(".avi", true)) {
                // The suffix check ignores case, so "Movie.AVI" also takes this branch.
                ExtractorsFactory { arrayOf(FramedAviExtractor()) }
            } else {
                DefaultExtractorsFactory()
            }
            val progressiveMediaSourceFactory = ProgressiveMediaSource.Factory(factory, extractors)
            val mediaItem = MediaItem.fromUri(
                Uri.Builder()
                    .scheme("torrent")
                    .authority("selected")
                    .appendPath(source.filename.substringAfterLast('/'))
                    .build(),
            )
            progressiveMediaSourceFactory.createMediaSource(mediaItem)
        }
    }
}
