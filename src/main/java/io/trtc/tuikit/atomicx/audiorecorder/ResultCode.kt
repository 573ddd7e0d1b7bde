package io.trtc.tuikit.atomicx.audiorecorder

/**
 * Result of a recording, reported through RecorderListener.onCompleted.
 */
enum class ResultCode {
    SUCCESS,
    ERROR_LESS_THAN_MIN_DURATION,
    ERROR_RECORD_FAILED
}
