/*
 * Names the two playback routes reported through onAudioOutputChanged.
 */
package io.trtc.tuikit.atomicx.audioplayer

enum class AudioOutputDevice {
    SPEAKER,
    EARPIECE
}
