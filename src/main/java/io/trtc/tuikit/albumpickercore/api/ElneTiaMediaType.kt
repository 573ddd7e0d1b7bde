package io.trtc.tuikit.albumpickercore.api

/**
 * Type of media item.
 */
enum class ElneTiaMediaType {
    PHOTO,
    LIVE_PHOTO,
    /**
     * Live photo is a separate type from plain photo.
     */
    VIDEO,
    UNKNOWN
}
