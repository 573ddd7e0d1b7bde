package album.callback

import android.media.MediaPlayer
import android.net.Uri
import android.view.SurfaceHolder

/**
 * SurfaceHolder.Callback that prepares the player when the surface is created
 * and releases it when the surface is destroyed.
 *
 * Usage:
 * ```
 * SurfaceCallback(previewView, player, mediaUri)
 * ```
 */
class SurfaceCallback(
    val previewView: VideoPreviewView,
    val player: MediaPlayer,
    val uri: Uri,
) : SurfaceHolder.Callback {

    /**
     * Preparation waits for the surface because setDisplay needs a live holder.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        previewView.preparePlayer(player, uri, holder)
    }

    override fun surfaceChanged(
        holder: SurfaceHolder,
        format: Int,
        width: Int,
        height: Int,
    ) {
        // No handling required
    }

    /**
     * Destroying the surface releases the player and restores the cover and play button, so the
     * next click starts playback again from the beginning.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        previewView.stopPlayer()
        previewView.resetState()
    }
}
