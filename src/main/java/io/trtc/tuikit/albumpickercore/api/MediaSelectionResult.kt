package io.trtc.tuikit.albumpickercore.api

/**
 * Result of media selection operation
 */
enum class MediaSelectionResult {
    /**
     * Every value other than SUCCESS names the limit that blocked the toggle.
     */
    SUCCESS,
    VIDEO_DURATION_EXCEEDED,
    FILE_SIZE_EXCEEDED,
    MAX_SELECTION_COUNT_EXCEEDED,
}
