/*
 * Logs chosen Media3 analytics events under the HapBoxStream tag: load errors, audio underruns and
 * dropped frames as warnings, decoder start-up as info, and audio sink errors as errors. It keeps
 * no state and changes nothing in playback, so it can be attached or removed freely.
 */
package films.hapbox

import androidx.media3.exoplayer.analytics.AnalyticsListener
import java.io.IOException

internal class PlaybackLogListener : AnalyticsListener {
    override fun onLoadError(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: androidx.media3.exoplayer.source.LoadEventInfo,
        mediaLoadData: androidx.media3.exoplayer.source.MediaLoadData,
        error: IOException,
        wasCanceled: Boolean,
    ) {
        // Records the byte offset where the failed load began and how many bytes arrived before
        // the error, plus the exception class and message; canceled loads are logged in the same
        // form.
        android.util.Log.w(
            "HapBoxStream",
            "load_error position=${loadEventInfo.dataSpec.position} bytes=${loadEventInfo.bytesLoaded} type=${error.javaClass.simpleName} detail=${error.message}",
        )
    }

    override fun onAudioDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long,
    ) {
        android.util.Log.i(
            "HapBoxStream",
            "audio_decoder=$decoderName initMs=$initializationDurationMs",
        )
    }

    override fun onAudioUnderrun(
        eventTime: AnalyticsListener.EventTime,
        bufferSize: Int,
        bufferSizeMs: Long,
        elapsedSinceLastFeedMs: Long,
    ) {
        android.util.Log.w(
            "HapBoxStream",
            "audio_underrun bufferMs=$bufferSizeMs feedGapMs=$elapsedSinceLastFeedMs",
        )
    }

    override fun onDroppedVideoFrames(
        eventTime: AnalyticsListener.EventTime,
        droppedFrames: Int,
        elapsedMs: Long,
    ) {
        android.util.Log.w(
            "HapBoxStream",
            "dropped_frames count=$droppedFrames elapsedMs=$elapsedMs",
        )
    }

    override fun onAudioSinkError(
        eventTime: AnalyticsListener.EventTime,
        audioSinkError: Exception,
    ) {
        // The exception is passed as the throwable, so Logcat prints its stack trace.
        android.util.Log.e("HapBoxStream", "audio_sink_error", audioSinkError)
    }

}
