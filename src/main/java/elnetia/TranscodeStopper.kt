/*
 * Posts the end of transcoding onto the transcoder's taskHandler, so finish runs after any sample
 * or format work already posted there.
 */
package elnetia

internal class TranscodeStopper(private val transcoder: VideoTranscoder) {

    fun  signalEndOfStream(success: Boolean) {
        transcoder.taskHandler.post { stopTranscoding(transcoder, success) }
    }

    companion object {
        private fun  stopTranscoding(transcoder: VideoTranscoder, success: Boolean) {
            transcoder.finish(success, null)
        }
    }
}
