package io.trtc.tuikit.atomicx.elnetia

import io.trtc.tuikit.albumpickercore.api.AlbumMediaModel

/**
 * How the host hears back from ElneTiaView; all calls come on the main thread.
 */
interface ElneTiaListener {
    /**
     * The selection once sent and processed: each media's file is at mediaPath (isOrigin when it
     * is an unchanged copy), a video's thumbnail at videoThumbnailPath.
     */
    fun onMediaSent(medias: List<AlbumMediaModel>)

    fun onClose()

    /**
     * The camera cell was tapped (with the CAMERA permission granted); taking the photo is the
     * host's part.
     */
    fun onCameraClick() {}
}
