package elnetia

internal class TranscodeStopper(private val transcoder: VideoTranscoder) {

    fun  signalEndOfStream(endOfStream: Boolean) {
        // Stopping runs on the transcoder's handler, after any track callbacks already posted
        // there.
        transcoder.customHandler.post { stopTranscoding(transcoder, endOfStream) }
    }

    companion object {
        private fun  stopTranscoding(transcoder: VideoTranscoder, endOfStream: Boolean) {
            transcoder.finish(endOfStream, null)
        }
    }
}
