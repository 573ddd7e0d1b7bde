package elnetia

import io.trtc.tuikit.albumpickercore.api.AlbumMediaModel
import io.trtc.tuikit.albumpickercore.api.ElneTiaMediaProcessListener

/**
 * Posts one progress step of a media that is still processing; a null listener gets nothing.
 */
class ProgressRunnable(
    private val listener: ElneTiaMediaProcessListener?,
    private val model: AlbumMediaModel,
    private val progress: Float
) : Runnable {
    override fun run() {
        listener?.onMediaProcessing(model, progress, false)
    }
}
