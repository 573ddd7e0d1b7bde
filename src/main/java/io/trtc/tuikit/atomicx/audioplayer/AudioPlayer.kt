/*
 * Playback contract: play a file path, then pause, resume or stop it, query state and position,
 * and register a listener for events.
 */
package io.trtc.tuikit.atomicx.audioplayer

import io.trtc.tuikit.atomicx.audioplayer.impl.MediaAudioPlayer

abstract class AudioPlayer {

    companion object {
        /**
         * Built on first access, then the same instance is returned to every caller.
         */
        val shared: AudioPlayer by lazy { MediaAudioPlayer() }
    }

    abstract fun play(filePath: String)
    abstract fun pause()
    abstract fun resume()
    abstract fun stop()
    abstract fun setListener(listener: AudioPlayerListener): AudioPlayer
    abstract fun isPlaying(): Boolean
    abstract fun isPaused(): Boolean
    abstract fun getCurrentPosition(): Int
    abstract fun getDuration(): Int
}
