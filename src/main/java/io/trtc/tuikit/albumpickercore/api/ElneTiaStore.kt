package io.trtc.tuikit.albumpickercore.api

import elnetia.ElneTiaViewModel

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.lifecycle.ViewModel

/**
 * Public facade that passes each call to ElneTiaViewModel, so it survives configuration
 * changes.
 */
class ElneTiaStore(context: Context) : ViewModel() {

    /**
     * Uses the application context so this long-lived ViewModel never keeps an Activity alive.
     */
    internal val impl = ElneTiaViewModel(context.applicationContext)

    /**
     * Writes the list straight into state, so none of the limit checks that toggleMediaSelection
     * reports are applied here.
     */
    fun updateSelectedMedias(medias: List<SelectedMediaItem>) {
        impl.state.updateSelectedMedias(medias)
    }

    fun updatePreviewMedias(medias: List<AlbumMediaModel>) {
        impl.state.updatePreviewMedias(medias)
    }

    /**
     * Shows the given album in the grid; the album list itself is left as loaded.
     */
    fun switchToAlbum(album: AlbumModel) {
        impl.state.updateCurrentAlbum(album)
    }

    /**
     * Returns the impl's own state, so changes made here and inside the impl appear on the same
     * flows.
     */
    val state: ElneTiaState
        get() = impl.state

    var config: ElneTiaStoreConfig
        get() = impl.storeConfig
        set(value) {
            impl.storeConfig = value
        }


    fun loadAllAlbums(isWithVideo: Boolean = true, isWithImage: Boolean = true) {
        impl.loadAllAlbums(isWithVideo, isWithImage)
    }

    /**
     * Get thumbnail bitmap for the given media URI
     * @param uri The URI of the media
     * @param size The target size for the thumbnail (default: 100)
     * @return The thumbnail bitmap, or null if failed
     */
    fun loadMediaThumbnail(uri: Uri?, size: Int = 100): Bitmap? {
        return impl.getMediaThumbnail(uri, size)
    }

    /**
     * Process selected media with compression and file size limits
     * @param listener Progress callback listener
     */
    suspend fun processSelectedMedias(listener: ElneTiaMediaProcessListener) {
        impl.processSelectedMedias(listener)
    }

    /**
     * Toggle media selection - add or remove from selected medias
     * @param media The media to toggle
     * @return MediaSelectionResult indicating success or the type of failure
     */
    fun toggleMediaSelection(media: AlbumMediaModel): MediaSelectionResult {
        return impl.toggleMediaSelection(media)
    }

    /**
     * Toggle original selection
     * @return true if toggle was successful
     */
    fun toggleOriginalSelection(): Boolean {
        return impl.toggleOriginalSelection()
    }

    /**
     * Update current preview media
     * @param media The media to set as current preview
     */
    fun updateCurrentPreviewMedia(media: AlbumMediaModel?) {
        // Goes straight to state rather than through the impl, like updateSelectedMedias.
        state.updateCurrentPreviewMedia(media)
    }

    /**
     * Update edited bitmap for a media item
     * @param media The original media item
     * @param editedBitmap The edited bitmap result, or null to keep the original media
     */
    fun updateEditedBitmap(media: AlbumMediaModel, editedBitmap: Bitmap?) {
        impl.updateEditedBitmap(media, editedBitmap)
    }
}
