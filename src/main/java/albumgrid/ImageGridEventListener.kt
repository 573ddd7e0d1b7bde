package albumgrid

import io.trtc.tuikit.albumpickercore.api.AlbumMediaModel

/**
 * Taps on the grid's cells: the camera cell, a media cell's body and its selection badge.
 */
interface ImageGridEventListener {
    fun onCameraClick()
    fun onImageClick(mediaModel: AlbumMediaModel)
    fun onSelectClick(mediaModel: AlbumMediaModel)
}
