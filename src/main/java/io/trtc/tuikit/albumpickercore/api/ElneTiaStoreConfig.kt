/*
 * Selection and output limits plus compression quality, each a mutable field with a default.
 */
package io.trtc.tuikit.albumpickercore.api

data class ElneTiaStoreConfig(
    var maxSelectionCount: Int = 9,
    var maxVideoDurationInSeconds: Int = 600,
    var maxOutputFileSizeInMB: Int = 100,
    var compressQuality: CompressQuality = CompressQuality.STANDARD
)
