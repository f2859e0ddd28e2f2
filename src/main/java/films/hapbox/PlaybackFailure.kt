/*
 * Turns a Media3 PlaybackException into a Russian message for the user. message checks the decoder
 * error codes first, then looks for a socket timeout in the cause chain, and otherwise falls back
 * to the error code name.
 */
package films.hapbox

import android.os.Build
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlaybackException
import java.net.SocketTimeoutException

object PlaybackFailure {
    /**
     * Only the four decoder codes listed count; network and source errors return false.
     */
    fun codec(error: PlaybackException): Boolean =
        error.errorCode in setOf(
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
        )

    /**
     * The codec name gets " 10-bit" only when luma bit depth is exactly 10, so 3840×2160 10-bit
     * HEVC gives "… 4K HEVC (H.265) 10-bit (3840×2160)…".
     */
    fun unsupported(format: Format): String {
        val codec = when (format.sampleMimeType) {
            MimeTypes.VIDEO_H265 -> "HEVC (H.265)"
            MimeTypes.VIDEO_AV1 -> "AV1"
            MimeTypes.VIDEO_H264 -> "H.264"
            MimeTypes.VIDEO_DOLBY_VISION -> "Dolby Vision"
            else -> "видеоформат"
        } + if (format.colorInfo?.lumaBitdepth == 10) " 10-bit" else ""
        val resolution = QualityLabel.resolution(format.width, format.height)
        val emulator = Build.HARDWARE in setOf("goldfish", "ranchu")
        val scope = if (emulator) "Этот эмулятор" else "Декодер этого устройства"
        return "$scope не поддерживает $resolution $codec " +
            "(${format.width}×${format.height}). Выберите совместимый источник; " +
            "качество автоматически не понижается."
    }

    fun message(error: PlaybackException): String {
        // The safe cast leaves this null for any other exception subclass, and then the generic
        // decoder message is used.
        val format = (error as? ExoPlaybackException)?.rendererFormat
        if (codec(error)) {
            return if (format != null) {
                unsupported(format)
            } else {
                "Не удалось запустить декодер. Выберите другую раздачу или формат."
            }
        }
        // The sequence ends when cause is null, so the check covers the exception itself and every
        // cause below it.
        val timeout = generateSequence<Throwable>(error) { it.cause }
            .any { it is SocketTimeoutException }
        return if (timeout) {
            "Нужный фрагмент не поступает от пиров. Можно повторить загрузку или выбрать другую раздачу."
        } else {
            "Не удалось открыть видео (${error.errorCodeName}). Повторите или выберите другой источник."
        }
    }
}
