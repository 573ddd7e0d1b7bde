/*
 * Receives audio-track encoder events and posts each one onto the transcoder's taskHandler, so
 * muxer work runs on that handler's thread in the order the events were queued. A format change
 * registers an audio track with the muxer, samples are queued, and errors cancel the muxer. When
 * muxer is null, each step does nothing.
 */
package elnetia

import android.media.MediaFormat
import android.util.Log

internal class AudioTrackCallback(private val transcoder: VideoTranscoder) {

    companion object {
        private fun handleAudioSample(sample: EncodedFrame, transcoder: VideoTranscoder) {
            if (sample.isEndOfStream) {
                // The end-of-stream sample is still queued below, so the muxer receives the end
                // marker as well.
                Log.i("ElneTia", "Reached end of encoded audio stream")
            }
            transcoder.muxer?.queueSample(sample)
        }

        private fun handleAudioFormat(transcoder: VideoTranscoder, format: MediaFormat) {
            transcoder.muxer?.queueTrack(format, TrackType.AUDIO)
        }

        private fun handleAudioError(errorMessage: String, transcoder: VideoTranscoder) {
            Log.e("ElneTia", "Audio track transcoder error: $errorMessage")
            transcoder.muxer?.cancel()
        }
    }

    fun onAudioFormatChanged(format: MediaFormat) {
        transcoder.taskHandler.post{
            handleAudioFormat(transcoder, format)
        }
    }

    fun onAudioSample(sample: EncodedFrame) {
        transcoder.taskHandler.post {
            handleAudioSample(sample, transcoder)
        }
    }

    fun onAudioError(errorMessage: String) {
        transcoder.taskHandler.post {
            handleAudioError(errorMessage, transcoder)
        }
    }
}
