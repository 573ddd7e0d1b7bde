/*
 * Describes one album photo or video: id, URI, selection flag and metadata are read-only with
 * defaults, while duration, file paths, the origin flag and an edited bitmap stay mutable.
 */
package io.trtc.tuikit.albumpickercore.api

import android.graphics.Bitmap
import android.net.Uri

data class AlbumMediaModel(
    val id: String,
    val uri: Uri,
    val isSelected: Boolean = false,
    val mediaName: String = "",
    val albumName: String = "",
    val dateModified: Long = 0,
    val size: Long = 0,
    val type: ElneTiaMediaType = ElneTiaMediaType.PHOTO,
    var duration: Int = 0,
    var mediaPath: String? = null,
    var videoThumbnailPath: String? = null,
    var isOrigin: Boolean = true,
    var editedBitmap: Bitmap? = null
)
