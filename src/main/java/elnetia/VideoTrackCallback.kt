/*
 * Receives video-track encoder events and posts each one onto the transcoder's taskHandler, where
 * a format change registers a video track with the muxer, samples are queued and errors cancel the
 * muxer. Each sample that is not the final one can also turn its timestamp into a fraction of
 * durationMs. Throttled by lastProgressTimeMs, that fraction goes to the listener as progress
 * through mainHandler.
 */
package elnetia

import android.media.MediaFormat
import android.os.SystemClock
import android.util.Log

internal class VideoTrackCallback(private val transcoder: VideoTranscoder) {

    companion object {
        private fun handleVideoSample(sample: EncodedFrame, transcoder: VideoTranscoder) {
            if (sample.isEndOfStream) {
                Log.i("ElneTia", "Reached end of encoded video stream")
            }
            transcoder.muxer?.queueSample(sample)
            val totalDurationMs = transcoder.durationMs
            // Without a positive duration the ratio is undefined, so no progress is computed; the
            // end-of-stream sample reports none either.
            if (totalDurationMs > 0 && !sample.isEndOfStream) {
                // Example: a sample at 5000 ms of 10000 ms gives 0.5 × 0.99 = 0.495; timestamps
                // past the duration are held at 0.99.
                val progressInComposition = (sample.timestampMs.toFloat() / totalDurationMs.toFloat() * 0.99f).coerceIn(0f, 0.99f)
                val nowMs = SystemClock.elapsedRealtime()
                // Report progress at most every 100 ms
                if (nowMs - transcoder.lastProgressTimeMs.get() >= 100L) {
                    transcoder.lastProgressTimeMs.set(nowMs)
                    val listener = transcoder.listener
                    if (listener != null) {
                        // Continuing the example, 0.01 + 0.495 × 0.99 ≈ 0.500; a sample at the
                        // full duration gives 0.9901, capped to 0.99.
                        val overallProgress = (0.01f + progressInComposition * 0.99f).coerceAtMost(0.99f)
                        VideoMediaProcessor.mainHandler.post(
                            ProgressRunnable(listener.listener, listener.model, overallProgress),
                        )
                    }
                }
            }
        }

        private fun handleVideoFormat(transcoder: VideoTranscoder, format: MediaFormat) {
            transcoder.muxer?.queueTrack(format, TrackType.VIDEO)
        }

        private fun handleVideoError(errorMessage: String, transcoder: VideoTranscoder) {
            Log.e("ElneTia", "Video track transcoder error: $errorMessage")
            transcoder.muxer?.cancel()
        }
    }

    fun onVideoFormatChanged(format: MediaFormat) {
        transcoder.taskHandler.post{
            handleVideoFormat(transcoder, format)
        }
    }

    fun onVideoSample(sample: EncodedFrame) {
        transcoder.taskHandler.post{
            handleVideoSample(sample, transcoder)
        }
    }

    fun onVideoError(errorMessage: String) {
        transcoder.taskHandler.post{
            handleVideoError(errorMessage, transcoder)
        }
    }
}
