/*
 * Groups an album's name with its media items and an optional cover item.
 */
package io.trtc.tuikit.albumpickercore.api

data class AlbumModel(
    val name: String,
    val mediaModels: List<AlbumMediaModel> = emptyList(),
    val coverModel: AlbumMediaModel? = null
)
