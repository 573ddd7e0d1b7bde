/*
 * Holds a single MediaPlayer, which play creates afresh each time, plus a Runnable that reposts
 * itself on the main-looper Handler to report position. release is the one teardown path: play,
 * stop, completion, errors and failed starts all call it. It removes the pending progress post,
 * unhooks the player's listeners and clears paused. resume depends on the paused flag, so a resume
 * after a stop or a completion does nothing.
 */
package io.trtc.tuikit.atomicx.audioplayer.impl

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import io.trtc.tuikit.atomicx.audioplayer.AudioPlayer
import io.trtc.tuikit.atomicx.audioplayer.AudioPlayerListener

/**
 * AudioPlayer on android.media.MediaPlayer. One file plays at a time; progress is reported every
 * PROGRESS_INTERVAL_MS on the main thread while playing.
 */
class MediaAudioPlayer : AudioPlayer() {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var mediaPlayer: MediaPlayer? = null
    private var listener: AudioPlayerListener? = null
    /**
     * Only pause sets this, while resume and release clear it; isPlaying alone cannot tell a
     * paused player from a stopped one.
     */
    private var paused = false

    private val progressTask = object : Runnable {
        override fun run() {
            // The loop ends by itself once the player is gone or no longer playing.
            val player = mediaPlayer ?: return
            if (player.isPlaying) {
                listener?.onProgressUpdate(player.currentPosition, player.duration)
                mainHandler.postDelayed(this, PROGRESS_INTERVAL_MS)
            }
        }
    }

    override fun play(filePath: String) {
        // Any earlier player is freed first, so starting a second file stops the first.
        release()
        val player = MediaPlayer()
        mediaPlayer = player
        try {
            player.setDataSource(filePath)
            player.setOnCompletionListener {
                // The player is released before the listener hears, so inside onCompletion
                // isPlaying reads false and getDuration reads 0.
                release()
                listener?.onCompletion()
            }
            player.setOnErrorListener { _, what, extra ->
                release()
                listener?.onError("play error: what=$what, extra=$extra")
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            // prepare is synchronous, so a slow source blocks the calling thread until the player
            // is ready.
            player.prepare()
            player.start()
        } catch (e: Exception) {
            release()
            listener?.onError("play $filePath failed: ${e.message}")
            // onPlay is not sent after a failure.
            return
        }
        listener?.onPlay()
        mainHandler.post(progressTask)
    }

    override fun pause() {
        val player = mediaPlayer ?: return
        // Pausing a player that is not playing leaves paused false, so a later resume is ignored.
        if (!player.isPlaying) return
        player.pause()
        paused = true
        mainHandler.removeCallbacks(progressTask)
        listener?.onPause()
    }

    override fun resume() {
        val player = mediaPlayer ?: return
        if (!paused) return
        player.start()
        paused = false
        listener?.onResume()
        mainHandler.post(progressTask)
    }

    override fun stop() {
        release()
    }

    override fun setListener(listener: AudioPlayerListener): AudioPlayer {
        this.listener = listener
        return this
    }

    override fun isPlaying(): Boolean = mediaPlayer?.isPlaying == true

    override fun isPaused(): Boolean = paused

    /**
     * This reads 0 once the player is released.
     */
    override fun getCurrentPosition(): Int = mediaPlayer?.currentPosition ?: 0

    override fun getDuration(): Int = mediaPlayer?.duration ?: 0

    private fun release() {
        mainHandler.removeCallbacks(progressTask)
        mediaPlayer?.run {
            setOnCompletionListener(null)
            setOnErrorListener(null)
            reset()
            release()
        }
        mediaPlayer = null
        paused = false
    }

    companion object {
        private const val PROGRESS_INTERVAL_MS = 200L
    }
}
