/*
 * Signals failure by sending progress 1.0 with the flag true, and a null listener makes no call.
 */
package elnetia

import io.trtc.tuikit.albumpickercore.api.AlbumMediaModel
import io.trtc.tuikit.albumpickercore.api.ElneTiaMediaProcessListener

fun reportProgressFailed(listener: ElneTiaMediaProcessListener?, model: AlbumMediaModel) {
    listener?.onMediaProcessing(model, 1.0f, true)
}
