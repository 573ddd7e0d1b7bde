/*
 * Layout options for the media grid: column count, camera cell, tap-to-select.
 */
package io.trtc.tuikit.albumpickercore.api

data class ElneTiaMediaGridConfig(
    val itemsPerRow: Int = 3,
    val showsCameraItem: Boolean = false,
    val tapToSelect: Boolean = false,
)
