/*
 * Defines the recording contract; outcomes reach callers through the RecorderListener passed to
 * setListener.
 */
package io.trtc.tuikit.atomicx.audiorecorder.audiorecordercore

import io.trtc.tuikit.atomicx.audiorecorder.audiorecorderimpl.RecorderListener

interface AudioRecorderInternalInterface {
    /**
     * Only filePath has a default, so callers must always pass both duration bounds.
     */
    fun startRecord(
        filePath: String? = null,
        minRecordDurationMs: Int,
        maxRecordDurationMs: Int,
    )

    fun stopRecord()

    fun setListener(listener: RecorderListener)

    fun enableAIDeNoise(enable: Boolean)
}
