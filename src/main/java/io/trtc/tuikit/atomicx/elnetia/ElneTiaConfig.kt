/*
 * Holds a media picker's settings: media filter, selection and grid limits, camera item, style,
 * language, compression quality, and caps on video duration and output size.
 */
package io.trtc.tuikit.atomicx.elnetia

import io.trtc.tuikit.albumpickercore.api.ElneTiaCoreLanguage
import io.trtc.tuikit.albumpickercore.api.CompressQuality

/**
 * All properties are var, so equality and hash code change when a setting changes; the video cap
 * defaults to 600 seconds.
 */
data class ElneTiaConfig(
    var mediaFilter: ElneTiaMediaFilter = ElneTiaMediaFilter.ALL,
    var maxSelectionCount: Int? = null,
    var itemsPerRow: Int? = null,
    var showsCameraItem: Boolean = false,
    var style: ElneTiaStyle = ElneTiaStyle.LIKE_WECHAT,
    var language: ElneTiaCoreLanguage.Language? = null,
    var compressQuality: CompressQuality = CompressQuality.STANDARD,
    var maxVideoDurationInSeconds: Int = 10 * 60,
    var maxOutputFileSizeInMB: Int = 100,
)
