/*
 * Supplies Media3 renderers as DefaultRenderersFactory does, except that video renderers are
 * always built with extension mode off; audio and other renderer types still get the mode the
 * factory was configured with.
 */
package films.hapbox

import android.content.Context
import android.os.Handler

import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.VideoRendererEventListener

class TvRenderersFactory(
    context: Context,
) : DefaultRenderersFactory(context) {
    /**
     * Only the mode argument is replaced; the selector, fallback flag, listeners and joining time
     * pass through unchanged, and super appends the built renderers to out.
     */
    override fun buildVideoRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        eventHandler: Handler,
        eventListener: VideoRendererEventListener,
        allowedVideoJoiningTimeMs: Long,
        out: ArrayList<Renderer>,
    ) {
        // Video always uses the platform decoders; extension video decoders are never added.
        super.buildVideoRenderers(
            context,
            EXTENSION_RENDERER_MODE_OFF,
            mediaCodecSelector,
            enableDecoderFallback,
            eventHandler,
            eventListener,
            allowedVideoJoiningTimeMs,
            out,
        )
    }
}
