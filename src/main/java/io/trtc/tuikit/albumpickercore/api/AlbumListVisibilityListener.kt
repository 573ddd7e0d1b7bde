package io.trtc.tuikit.albumpickercore.api

/**
 * Told when the album list popup starts to show (true) or to hide (false).
 */
interface AlbumListVisibilityListener {
    fun onVisibilityChanged(visible: Boolean)
}
