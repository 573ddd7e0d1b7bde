package elnetia

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Size
import androidx.lifecycle.ViewModel
import io.trtc.tuikit.albumpickercore.api.AlbumMediaModel
import io.trtc.tuikit.albumpickercore.api.ElneTiaMediaProcessListener
import io.trtc.tuikit.albumpickercore.api.ElneTiaMediaType
import io.trtc.tuikit.albumpickercore.api.ElneTiaState
import io.trtc.tuikit.albumpickercore.api.ElneTiaStoreConfig
import io.trtc.tuikit.albumpickercore.api.MediaSelectionResult
import io.trtc.tuikit.albumpickercore.api.SelectedMediaItem
import kotlinx.coroutines.launch

/**
 * ViewModel holding the album picker state, the store configuration
 * and lazily created media helpers.
 */
class ElneTiaViewModel(context: Context) : ViewModel() {

    /**
     * Only the application context is kept, so the ViewModel does not hold an Activity past its
     * lifetime.
     */
    val state = ElneTiaState()
    var storeConfig = ElneTiaStoreConfig()
    var loading = false
    private val appContext = context.applicationContext

    /**
     * Created on first access to repository, so media loading costs nothing until used.
     */
    internal val repositoryLazy = lazy { MediaLoader(appContext) }

    val repository: MediaLoader by repositoryLazy

    private val mediaProcessorLazy = lazy { MediaProcessor(appContext) }

    val mediaProcessor: MediaProcessor by mediaProcessorLazy

    /** Loads the albums in the background; the state's flows receive them on the main thread. */
    fun loadAllAlbums(includeVideos: Boolean, includeImages: Boolean) {
        IoScopeHolder.ioScope.launch {
            loadMediaCoroutine(this@ElneTiaViewModel, includeImages, includeVideos)
        }
    }

    fun getMediaThumbnail(uri: Uri?, size: Int): Bitmap? {
        if (uri == null) return null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runCatching { appContext.contentResolver.loadThumbnail(uri, Size(size, size), null) }
                .onSuccess { return it }
        }
        val bitmap = MediaFileUtils.decodeBitmap(appContext, uri, null) ?: return null
        return MediaFileUtils.scaleBitmap(bitmap, size)
    }

    /** With the original toggle on, the medias are sent as they are (no quality: copied). */
    suspend fun processSelectedMedias(listener: ElneTiaMediaProcessListener) {
        val quality = if (state.isOriginalSelected.value) null else storeConfig.compressQuality
        mediaProcessor.processSelectedMedias(state.selectedMedias.value, quality, storeConfig.maxOutputFileSizeInMB, listener)
    }

    /**
     * Removes a selected media, or adds it when no limit blocks it. Videos are not held to the
     * file size limit: processing compresses them to fit it.
     */
    fun toggleMediaSelection(media: AlbumMediaModel): MediaSelectionResult {
        val selected = state.selectedMedias.value
        if (selected.any { it.media.id == media.id }) {
            state.updateSelectedMedias(selected.filter { it.media.id != media.id })
            return MediaSelectionResult.SUCCESS
        }
        val config = storeConfig
        val isVideo = media.type == ElneTiaMediaType.VIDEO
        return when {
            selected.size >= config.maxSelectionCount -> MediaSelectionResult.MAX_SELECTION_COUNT_EXCEEDED
            isVideo && media.duration > config.maxVideoDurationInSeconds * 1000L -> MediaSelectionResult.VIDEO_DURATION_EXCEEDED
            !isVideo && media.size > config.maxOutputFileSizeInMB * 1024L * 1024L -> MediaSelectionResult.FILE_SIZE_EXCEEDED
            else -> {
                state.updateSelectedMedias(selected + SelectedMediaItem(media))
                MediaSelectionResult.SUCCESS
            }
        }
    }

    fun toggleOriginalSelection(): Boolean {
        state.toggleIsOriginalSelected()
        return true
    }

    /**
     * Puts a new model carrying the bitmap into every flow that shows the media: views compare the
     * bitmap by reference, and a model changed in place would compare equal and not be emitted.
     */
    fun updateEditedBitmap(media: AlbumMediaModel, editedBitmap: Bitmap?) {
        val edited = media.copy(editedBitmap = editedBitmap)
        state.updateSelectedMedias(state.selectedMedias.value.map { if (it.media.id == media.id) it.copy(media = edited) else it })
        state.updatePreviewMedias(state.previewMedias.value.map { if (it.id == media.id) edited else it })
        if (state.currentPreviewMedia.value?.id == media.id) {
            state.updateCurrentPreviewMedia(edited)
        }
    }
}
