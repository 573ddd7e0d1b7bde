/*
 * Playback callbacks, each with an empty default, so implementers override only the events they
 * need.
 */
package io.trtc.tuikit.atomicx.audioplayer

interface AudioPlayerListener {
    fun onPlay() {}
    fun onPause() {}
    fun onResume() {}
    fun onCompletion() {}
    fun onError(errorMessage: String) {}
    fun onProgressUpdate(currentPosition: Int, duration: Int) {}
    fun onAudioOutputChanged(device: AudioOutputDevice) {}
}
