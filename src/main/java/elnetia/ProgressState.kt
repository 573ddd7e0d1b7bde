package elnetia

import io.trtc.tuikit.albumpickercore.api.AlbumMediaModel
import io.trtc.tuikit.albumpickercore.api.ElneTiaMediaProcessListener
import kotlin.coroutines.Continuation

/**
 * What a running transcode reports to: progress of model to listener, the result to continuation.
 */
class ProgressState(
    val listener: ElneTiaMediaProcessListener?,
    val model: AlbumMediaModel,
    val continuation: Continuation<CompressResult>
)
