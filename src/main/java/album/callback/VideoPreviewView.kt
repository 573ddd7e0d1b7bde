/*
 * Plays one video inside a black frame that stacks a playback surface, a cover image and a
 * centered play button. Each click moves through start, pause and resume, driven by isPlaying,
 * isPaused and the player field. Starting creates a MediaPlayer, hides the cover and registers a
 * SurfaceCallback, so preparePlayer runs once the surface exists, or at once if it already does.
 * On prepare, looping playback starts and the surface is resized to the video's aspect ratio.
 * Surface destruction, detaching from the window and player errors all go through stopPlayer,
 * which releases the player, and resetState, which restores the cover, the button and the
 * full-size surface.
 */
package album.callback

import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewParent
import android.widget.FrameLayout
import android.widget.ImageView
import io.trtc.tuikit.albumpickercore.R
import io.trtc.tuikit.albumpickercore.api.ElneTiaPreviewPagerView
import io.trtc.tuikit.albumpickercore.api.DimensionUtils

/**
 * Video preview view containing thumbnail cover and surface view
 *
 * Layout structure:
 * ```
 * VideoPreviewView (FrameLayout)
 * ├── SurfaceView (video playback surface, aspect ratio adjusted)
 * ├── thumbnailCover (thumbnail as cover)
 * └── playButton (play button)
 * ```
 */
class VideoPreviewView(context: Context) : FrameLayout(context) {

    /**
     * Created when playback starts, then released and nulled by stopPlayer. The pause and resume
     * branches return early while it is null.
     */
    var player: MediaPlayer? = null
    /**
     * Works together with isPaused to pick the branch in togglePlayback. isPlaying is checked
     * first, so pause wins when both are true.
     */
    var isPlaying = false
    var isPaused = false
    /**
     * Starting playback returns early while this is null.
     */
    var currentUri: Uri? = null

    val surfaceView: SurfaceView
    val thumbnailCover: ImageView
    val playButton: ImageView

    init {
        setBackgroundColor(Color.BLACK)

        // SurfaceView for video playback
        surfaceView = SurfaceView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
        }
        // Added first so the cover and the play button draw over it.
        addView(surfaceView)

        // Thumbnail cover (initially visible)
        thumbnailCover = ImageView(context).apply {
            // Covers the surface until playback starts. FIT_CENTER keeps the whole picture visible
            // on the black background.
            scaleType = ImageView.ScaleType.FIT_CENTER
            setBackgroundColor(Color.BLACK)
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
        }
        addView(thumbnailCover)

        // Play button
        val buttonSize = DimensionUtils.toPixels(context, dimension = 80f).toInt()
        playButton = ImageView(context).apply {
            setImageResource(R.drawable.album_picker_ic_play)
            layoutParams = FrameLayout.LayoutParams(buttonSize, buttonSize).apply {
                gravity = Gravity.CENTER
            }
        }
        addView(playButton)

        // Click event handling
        setOnClickListener { togglePlayback() }
        // A long press is passed on to the nearest ElneTiaPreviewPagerView ancestor. It
        // returns true even if no such ancestor is found.
        setOnLongClickListener {
            var pagerParent: ViewParent? = parent
            while (pagerParent != null && pagerParent !is ElneTiaPreviewPagerView) {
                pagerParent = pagerParent.parent
            }
            (pagerParent as? ElneTiaPreviewPagerView)?.performLongClick()
            // Returning true consumes the long press in every case.
            true
        }
    }

    /**
     * Start playback
     *
     * Called after surface created, initializes MediaPlayer and begins playing
     */
    fun preparePlayer(mediaPlayer: MediaPlayer, uri: Uri, surfaceHolder: SurfaceHolder) {
        // Any throw from setDataSource, setDisplay or prepareAsync is caught below, and the view
        // falls back to its idle state.
        try {
            mediaPlayer.setDataSource(context, uri)
            mediaPlayer.setDisplay(surfaceHolder)
            mediaPlayer.isLooping = true
            // prepareAsync returns at once, so starting playback and resizing the surface wait for
            // this listener.
            mediaPlayer.setOnPreparedListener { mp ->
                mp.start()
                // Adjust SurfaceView aspect ratio when video preparation completes to avoid being stretched by MATCH_PARENT
                val videoWidth = mp.videoWidth
                val videoHeight = mp.videoHeight
                val viewWidth = width
                val viewHeight = height
                // Guards the divisions below; if any size is zero, the surface stays full-size.
                if (videoWidth != 0 && videoHeight != 0 && viewWidth != 0 && viewHeight != 0) {
                    val videoAspect = videoWidth.toFloat() / videoHeight.toFloat()
                    val viewAspect = viewWidth.toFloat() / viewHeight.toFloat()
                    val newWidth: Int
                    val newHeight: Int
                    // Fits the video inside the view. A 1920x1080 video (aspect 1.778) in a
                    // 1080x1920 view (aspect 0.5625) is relatively wider, so its width becomes
                    // 1080 and its height 1080 / 1.778 = 607. A 720x1280 video (aspect 0.5625) in
                    // a 1080x1080 view takes height 1080 and width 607.
                    if (videoAspect > viewAspect) {
                        newWidth = viewWidth
                        newHeight = (viewWidth / videoAspect).toInt()
                    } else {
                        newHeight = viewHeight
                        newWidth = (viewHeight * videoAspect).toInt()
                    }
                    // Centered, so the leftover space forms even black bars.
                    val lp = FrameLayout.LayoutParams(newWidth, newHeight).apply {
                        gravity = Gravity.CENTER
                    }
                    surfaceView.layoutParams = lp
                }
            }
            mediaPlayer.prepareAsync()
        } catch (th: Throwable) {
            Log.e(TAG, "preparePlayer failed: ${th.message}")
            // stopPlayer releases whatever the player field holds. When called from
            // togglePlayback, that is this same mediaPlayer.
            stopPlayer()
            resetState()
        }
    }

    /**
     * Release player resources
     */
    fun stopPlayer() {
        try {
            // A failing release is only logged. The field is still cleared below, so a later start
            // builds a new MediaPlayer.
            player?.release()
        } catch (th: Throwable) {
            Log.e(TAG, "MediaPlayer release failed: ${th.message}")
        }
        player = null
        isPlaying = false
        isPaused = false
        thumbnailCover.visibility = View.VISIBLE
        playButton.visibility = View.VISIBLE
    }

    /**
     * Reset state, restore UI to initial state
     */
    fun resetState() {
        isPlaying = false
        isPaused = false
        thumbnailCover.visibility = View.VISIBLE
        playButton.visibility = View.VISIBLE
        // Restoring MATCH_PARENT undoes the aspect-fit size, so the next video is measured against
        // the full view.
        surfaceView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        )
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Leaving the window releases the player and shows the cover and the play button again.
        stopPlayer()
    }

    private fun togglePlayback() {
        // Forward the click to the enclosing pager
        var pagerParent: ViewParent? = parent
        // The pager receives the click before the local toggle runs.
        while (pagerParent != null && pagerParent !is ElneTiaPreviewPagerView) {
            pagerParent = pagerParent.parent
        }
        (pagerParent as? ElneTiaPreviewPagerView)?.performClick()

        // Start sets both flags true, so the next click takes this branch. It clears only
        // isPlaying, leaving isPaused true, so the click after that resumes playback.
        if (isPlaying) {
            // Pause playback
            val mediaPlayer = player ?: return
            try {
                mediaPlayer.pause()
                isPlaying = false
                playButton.visibility = View.VISIBLE
            } catch (th: Throwable) {
                Log.e(TAG, "pausePlayback failed: ${th.message}")
                stopPlayer()
                resetState()
            }
        } else if (isPaused) {
            // Resume playback
            val mediaPlayer = player ?: return
            try {
                mediaPlayer.start()
                isPlaying = true
                playButton.visibility = View.GONE
            } catch (th: Throwable) {
                Log.e(TAG, "resumePlayback failed: ${th.message}")
                stopPlayer()
                resetState()
            }
        } else {
            // Start playback
            val mediaUri = currentUri ?: return
            thumbnailCover.visibility = View.GONE
            playButton.visibility = View.GONE
            isPlaying = true
            isPaused = true
            val mediaPlayer = MediaPlayer()
            // Stored before preparing, so stopPlayer can release it if preparation fails.
            player = mediaPlayer
            // Prepare the player whenever the surface is created
            surfaceView.holder.addCallback(
                SurfaceCallback(
                    previewView = this@VideoPreviewView,
                    player = mediaPlayer,
                    uri = mediaUri,
                )
            )
            // addCallback does not report a surface that already exists, so a valid surface is
            // prepared directly here. Otherwise surfaceCreated does it.
            if (surfaceView.holder.surface.isValid) {
                preparePlayer(mediaPlayer, mediaUri, surfaceView.holder)
            }
        }
    }

    private companion object {
        private const val TAG = "VideoPreviewView"
    }
}
