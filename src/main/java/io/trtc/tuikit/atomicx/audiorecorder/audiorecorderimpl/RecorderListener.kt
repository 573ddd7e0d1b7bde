package io.trtc.tuikit.atomicx.audiorecorder.audiorecorderimpl

import io.trtc.tuikit.atomicx.audiorecorder.ResultCode

/**
 * Callbacks from the recorder: amplitude and elapsed time while recording, then onCompleted with a
 * ResultCode and the local file path when recording finishes.
 */
interface RecorderListener {
    /**
     * Recording finish callback
     *
     * @param resultCode: State during recording
     * @param path: Path of audio file on local storage
     */
    fun onCompleted(resultCode: ResultCode, path: String)

    /**
     * Return recorded amplitude
     *
     * @param db: amplitude return by recorder
     **/
    fun onAmplitudeChanged(db: Int)

    /**
     * Return recorded duration
     *
     * @param time: Recorded duration
     **/
    fun onRecordTime(time: Int)
}
