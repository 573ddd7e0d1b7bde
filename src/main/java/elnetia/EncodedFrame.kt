/*
 * Holds one encoded sample with its codec buffer info, track type and timestamp, and the companion
 * provides shared end-of-stream markers for each track.
 */
package elnetia

import android.media.MediaCodec
import java.nio.ByteBuffer

data class EncodedFrame(
    val data: ByteBuffer,
    val bufferInfo: MediaCodec.BufferInfo,
    val isEndOfStream: Boolean,
    val trackType: TrackType,
    val timestampMs: Long
) {
    companion object {
        /**
         * The markers carry an empty buffer and Long.MAX_VALUE as the timestamp, so no real frame
         * has a later time.
         */
        val END_OF_STREAM_VIDEO = EncodedFrame(ByteBuffer.allocate(0), MediaCodec.BufferInfo(), true, TrackType.VIDEO, Long.MAX_VALUE)
        val END_OF_STREAM_AUDIO = EncodedFrame(ByteBuffer.allocate(0), MediaCodec.BufferInfo(), true, TrackType.AUDIO, Long.MAX_VALUE)
    }
}
