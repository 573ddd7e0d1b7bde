/*
 * Tests the shared AudioPlayer singleton over Robolectric's ShadowMediaPlayer, recording each
 * listener callback as a string in events. setListener returns the shared player, so each test
 * instance installs its own recording listener on that one object. The first test plays a 1000 ms
 * clip through pause, resume, completion and stop, advancing the main looper by hand. The second
 * makes opening the file throw and expects a single error.
 */
package io.trtc.tuikit.atomicx.audioplayer

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.FileNotFoundException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AudioPlayerTest {
    private val events = mutableListOf<String>()
    private val player = AudioPlayer.shared.setListener(object : AudioPlayerListener {
        override fun onPlay() { events.add("play") }
        override fun onPause() { events.add("pause") }
        override fun onResume() { events.add("resume") }
        override fun onCompletion() { events.add("completion") }
        override fun onError(errorMessage: String) { events.add("error") }
        override fun onProgressUpdate(currentPosition: Int, duration: Int) {
            // Progress ticks arrive repeatedly. A run of them is collapsed into one "progress"
            // entry so the expected list does not depend on how many ticks fire.
            if (events.last() != "progress") events.add("progress")
        }
    })

    /**
     * ShadowMediaPlayer's clock moves with the main looper, so playback only advances when this is
     * called.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun playsPausesResumesCompletesAndStops() {
        // Registers a 1000 ms duration with no preparation delay; play then starts at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/a.m4a"), ShadowMediaPlayer.MediaInfo(1000, 0))
        player.play("/sdcard/a.m4a")
        assertTrue(player.isPlaying())
        assertEquals(1000, player.getDuration())
        advance(400)
        player.pause()
        val pausedAt = player.getCurrentPosition()
        // After 400 ms the position may be off by one tick, hence the range 300..500.
        assertTrue(player.isPaused() && pausedAt in 300..500)
        advance(1000)
        // While paused, a further 1000 ms leaves the position unchanged.
        assertEquals(pausedAt, player.getCurrentPosition())
        player.resume()
        // The remaining roughly 600 ms fit inside 1000 ms, so completion fires.
        advance(1000)
        assertEquals(listOf("play", "progress", "pause", "resume", "progress", "completion"), events)
        assertFalse(player.isPlaying())

        player.play("/sdcard/a.m4a")
        player.stop()
        assertFalse(player.isPlaying())
        // stop resets the position to 0 rather than keeping it, as pause does.
        assertEquals(0, player.getCurrentPosition())
    }

    @Test
    fun missingFileGivesOnError() {
        // addException makes setting this path as the data source throw, which play reports
        // through onError.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/none.m4a"), FileNotFoundException("none"))
        player.play("/sdcard/none.m4a")
        assertEquals(listOf("error"), events)
        assertFalse(player.isPlaying())
    }
}
