/*
 * Reports full progress 1.0 with the flag false to an optional listener, and a null listener makes
 * no call.
 */
package elnetia

import io.trtc.tuikit.albumpickercore.api.AlbumMediaModel
import io.trtc.tuikit.albumpickercore.api.ElneTiaMediaProcessListener

fun reportProgressDone(listener: ElneTiaMediaProcessListener?, model: AlbumMediaModel) {
    listener?.onMediaProcessing(model, 1.0f, false)
}
