/*
 * Pairs each permission case with a title and a description string resource id, which
 * PermissionOverlayView reads through titleRes and descriptionRes to build the text it shows.
 */
package io.trtc.tuikit.atomicx.elnetia.view.common

import androidx.annotation.StringRes
import io.trtc.tuikit.atomicx.elnetia.R

/**
 * Permission overlay type enum
 */
enum class PermissionOverlayType(
    @StringRes val titleRes: Int,
    @StringRes val descriptionRes: Int
) {
    MEDIA(
        titleRes = R.string.album_picker_permission_media_title,
        descriptionRes = R.string.album_picker_permission_media_description
    ),
    STORAGE(
        titleRes = R.string.album_picker_permission_storage_title,
        descriptionRes = R.string.album_picker_permission_storage_description
    ),
    CAMERA(
        titleRes = R.string.album_picker_permission_camera_title,
        descriptionRes = R.string.album_picker_permission_camera_description
    )
}
