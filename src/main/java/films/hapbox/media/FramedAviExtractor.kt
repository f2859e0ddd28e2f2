/*
 * Wraps Media3's AviExtractor, passing sniffing, reading and release straight through, but
 * intercepts track creation in init so each audio track output is wrapped in MpegOutput.
 * MpegOutput stays transparent until an MPEG audio format arrives; from then on it collects each
 * chunk's bytes and, at the chunk's metadata call, hands the whole chunk to an MpegAudioReader
 * that writes frames to the real track. seek resets every wrapper before the delegate seeks, so no
 * partial chunk or reader state survives a jump.
 */
package films.hapbox.media

import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.avi.AviExtractor
import androidx.media3.extractor.ts.MpegAudioReader
import androidx.media3.extractor.ts.TsPayloadReader

import java.io.ByteArrayOutputStream
import java.io.EOFException
import kotlin.math.min

/**
 * Demultiplexes AVI files whose audio chunks carry MPEG audio frames. Uses Media3's AVI parser
 * for headers and video, and routes MPEG audio chunks through its MPEG-audio reader.
 */
@UnstableApi
class FramedAviExtractor : Extractor {
    private val delegate = AviExtractor()
    /**
     * Every audio wrapper created in init, kept so seek can reset them.
     */
    private val audio = mutableListOf<MpegOutput>()

    override fun sniff(input: ExtractorInput): Boolean = delegate.sniff(input)

    override fun read(input: ExtractorInput, seek: PositionHolder): Int = delegate.read(input, seek)

    override fun release() = delegate.release()

    override fun seek(position: Long, timeUs: Long) {
        audio.forEach { it.reset() }
        delegate.seek(position, timeUs)
    }

    override fun init(output: ExtractorOutput) {
        delegate.init(object : ExtractorOutput {
            override fun track(id: Int, type: Int): TrackOutput {
                val target = output.track(id, type)
                // Non-audio tracks get the real output directly.
                if (type != C.TRACK_TYPE_AUDIO) return target
                return MpegOutput(id, target).also(audio::add)
            }

            override fun endTracks() = output.endTracks()

            override fun seekMap(seekMap: SeekMap) = output.seekMap(seekMap)
        })
    }

    /** Buffers each AVI audio chunk and feeds it to the MPEG-audio reader once its metadata arrives. */
    private class MpegOutput(
        val id: Int,
        val target: TrackOutput,
    ) : TrackOutput {
        private var reader: MpegAudioReader? = null
        private val pending = ByteArrayOutputStream()
        private var started = false

        fun reset() {
            pending.reset()
            reader?.seek()
            started = false
        }

        override fun format(format: Format) {
            target.format(format)
            // Only the first MPEG audio format creates a reader; other formats, or repeats, just
            // pass through.
            if (format.sampleMimeType != MimeTypes.AUDIO_MPEG || reader != null) return
            reader =
                MpegAudioReader(format.language ?: "und", 0).also {
                    it.createTracks(object : ExtractorOutput {
                        // The reader's single track is the real output, so parsed frames go
                        // straight to it; the reader's track end and seek map calls are dropped
                        // because the delegate reports those itself.
                        override fun track(trackId: Int, type: Int) = target
                        override fun endTracks() = Unit
                        override fun seekMap(seekMap: SeekMap) = Unit
                    }, TsPayloadReader.TrackIdGenerator(id, 1))
                }
        }

        override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int): Int {
            if (reader == null) return target.sampleData(input, length, allowEndOfInput, sampleDataPart)
            // Copies at most 8 KiB per call and returns the count read, so the caller repeats
            // until length bytes are taken.
            val chunk = ByteArray(min(length, 8 * 1024))
            val read = input.read(chunk, 0, chunk.size)
            if (read < 0) {
                if (allowEndOfInput) return C.RESULT_END_OF_INPUT
                throw EOFException()
            }
            // Buffered bytes per chunk are capped at 1 MiB; exceeding that throws
            // IllegalArgumentException.
            require(pending.size() + read <= 1024 * 1024) { "AVI audio chunk too large" }
            pending.write(chunk, 0, read)
            return read
        }

        override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) {
            if (reader == null) {
                target.sampleData(data, length, sampleDataPart)
                return
            }
            require(pending.size() + length <= 1024 * 1024) { "AVI audio chunk too large" }
            val chunk = ByteArray(length)
            data.readBytes(chunk, 0, length)
            pending.write(chunk)
        }

        override fun sampleMetadata(
            timeUs: Long,
            flags: Int,
            size: Int,
            offset: Int,
            cryptoData: TrackOutput.CryptoData?,
        ) {
            val selected = reader ?: return target.sampleMetadata(timeUs, flags, size, offset, cryptoData)
            // Requires the metadata to describe exactly the buffered chunk, starting at offset 0.
            check(offset == 0 && size == pending.size())
            // The packet start time is set only once after creation or reset, so later chunks get
            // timestamps from the reader's own frame-duration counting.
            if (!started) {
                selected.packetStarted(timeUs, 0)
                started = true
            }
            selected.consume(ParsableByteArray(pending.toByteArray()))
            // Clearing the buffer readies it for the next chunk's bytes.
            pending.reset()
        }
    }
}
