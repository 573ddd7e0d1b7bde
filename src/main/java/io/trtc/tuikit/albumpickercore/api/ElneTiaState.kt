/*
 * Keeps the album picker's state as read-only StateFlows, each backed by a private
 * MutableStateFlow that only this module's internal update methods write. Collectors observe the
 * public flows, while every update replaces the whole value instead of changing it in place.
 */
package io.trtc.tuikit.albumpickercore.api

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ElneTiaState {
    private val _allAlbums = MutableStateFlow<List<AlbumModel>>(emptyList())
    val allAlbums = _allAlbums.asStateFlow()

    /**
     * Starts with a non-null AlbumModel, so collectors of currentAlbum never see null before an
     * album is chosen.
     */
    private val _currentAlbum = MutableStateFlow(AlbumModel(""))
    val currentAlbum = _currentAlbum.asStateFlow()

    private val _selectedMedias = MutableStateFlow<List<SelectedMediaItem>>(emptyList())
    val selectedMedias = _selectedMedias.asStateFlow()

    private val _previewMedias = MutableStateFlow<List<AlbumMediaModel>>(emptyList())
    val previewMedias = _previewMedias.asStateFlow()

    /**
     * Null until a media is set, and passing null later clears it again.
     */
    private val _currentPreviewMedia = MutableStateFlow<AlbumMediaModel?>(null)
    val currentPreviewMedia = _currentPreviewMedia.asStateFlow()

    private val _isOriginalSelected = MutableStateFlow(false)
    val isOriginalSelected = _isOriginalSelected.asStateFlow()

    internal fun updateAllAlbums(albums: List<AlbumModel>) {
        _allAlbums.value = albums
    }
    internal fun updateCurrentAlbum(album: AlbumModel) {
        _currentAlbum.value = album
    }
    /**
     * StateFlow emits nothing when the new list equals the current one.
     */
    internal fun updateSelectedMedias(medias: List<SelectedMediaItem>) {
        _selectedMedias.value = medias
    }
    internal fun updatePreviewMedias(medias: List<AlbumMediaModel>) {
        _previewMedias.value = medias
    }
    internal fun updateCurrentPreviewMedia(media: AlbumMediaModel?) {
        _currentPreviewMedia.value = media
    }
    /**
     * Inverts the current value, so two calls in a row leave the flag where it started.
     */
    internal fun toggleIsOriginalSelected() {
        _isOriginalSelected.value = !_isOriginalSelected.value
    }
}
