package io.trtc.tuikit.albumpickercore.api

/**
 * One entry of the selection; isPendingRemoval keeps an entry shown (dimmed) until it is dropped.
 */
data class SelectedMediaItem(
    val media: AlbumMediaModel,
    val isPendingRemoval: Boolean = false
)
