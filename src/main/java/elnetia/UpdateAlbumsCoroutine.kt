package elnetia

import io.trtc.tuikit.albumpickercore.api.AlbumModel

/**
 * Publishes the albums and keeps the current album selected by name,
 * or selects the first album when none is selected.
 */
internal suspend fun updateAlbumsCoroutine(
    viewModel: ElneTiaViewModel,
    albums: ArrayList<AlbumModel>
) {
    viewModel.state.updateAllAlbums(albums)
    val currentAlbumName = viewModel.state.currentAlbum.value.name
    // An empty name means nothing is selected yet.
    if (currentAlbumName.isNotEmpty()) {
        // If the selected album no longer exists, the selection is left unchanged.
        albums.find { it.name == currentAlbumName }?.let { album ->
            viewModel.state.updateCurrentAlbum(album)
        }
    } else {
        albums.firstOrNull()?.let { album ->
            viewModel.state.updateCurrentAlbum(album)
        }
    }
}
