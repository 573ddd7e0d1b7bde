/*
 * Sends early progress 0.1 with the flag false, and a null listener turns it into a no-op.
 */
package elnetia

import io.trtc.tuikit.albumpickercore.api.AlbumMediaModel
import io.trtc.tuikit.albumpickercore.api.ElneTiaMediaProcessListener

fun reportProgressTenth(listener: ElneTiaMediaProcessListener?, model: AlbumMediaModel) {
    listener?.onMediaProcessing(model, 0.1f, false)
}
