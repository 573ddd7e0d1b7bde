package elnetia

import io.trtc.tuikit.albumpickercore.api.AlbumMediaModel
import io.trtc.tuikit.albumpickercore.api.AlbumModel
import io.trtc.tuikit.albumpickercore.api.ElneTiaMediaType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Groups the media into the combined albums and one album per album name,
 * then publishes them on the main thread.
 */
internal suspend fun buildAlbumsCoroutine(
    viewModel: ElneTiaViewModel,
    mediaList: List<AlbumMediaModel>,
    includeImages: Boolean,
    includeVideos: Boolean
) {
    val imageList = mutableListOf<AlbumMediaModel>()
    val videoList = mutableListOf<AlbumMediaModel>()
    val albumMap = mutableMapOf<String, MutableList<AlbumMediaModel>>()

    mediaList.forEach { media ->
        val albumMedia = albumMap.getOrPut(media.albumName) { mutableListOf() }
        albumMedia.add(media)
        // Anything that is not VIDEO counts as an image.
        if (media.type == ElneTiaMediaType.VIDEO) {
            videoList.add(media)
        } else {
            imageList.add(media)
        }
    }

    val albums: ArrayList<AlbumModel> = arrayListOf()

    if (includeImages && includeVideos) {
        albums.add(AlbumModel("all Photos and Videos", mediaList, mediaList.firstOrNull()))
    }

    // The videos album appears in videos-only mode even when empty, or whenever at least one video
    // exists.
    if (!includeImages && includeVideos || videoList.isNotEmpty()) {
        albums.add(AlbumModel("all Videos", videoList, videoList.firstOrNull()))
    }

    // Mirrors the videos rule: shown in images-only mode even when empty, or whenever an image
    // exists.
    if (includeImages && !includeVideos || imageList.isNotEmpty()) {
        albums.add(AlbumModel("all Photos", imageList, imageList.firstOrNull()))
    }

    // Combined albums stay first, in the order added; only the per-name albums are sorted.
    albums.addAll(
        albumMap.map { (name, list) ->
            AlbumModel(name, list, list.firstOrNull())
        }.sortedWith(AlbumModelComparator())
    )

    // State updates are published on the main thread.
    withContext(Dispatchers.Main) {
        updateAlbumsCoroutine(viewModel, albums)
    }
}
