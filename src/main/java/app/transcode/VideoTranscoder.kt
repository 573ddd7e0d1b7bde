/*
 * Transcodes the extractor's video track on its own HandlerThread. startThread posts initialize,
 * which selects the track, sizes and starts encoder and decoder, and stores any failure in
 * errorMessage. start, queued behind it, reports that error or begins pump, which reposts itself
 * to feed the decoder, draw frames into the encoder, drain output to the listener and publish
 * video timestamps to avSyncer. Running every step on that one thread keeps the EGL context made
 * current in configure valid for drawing.
 */
package app.transcode

import elnetia.TranscodeConfig
import elnetia.VideoTrackCallback
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log

/** Combined decoder/encoder for video track. */
internal class VideoTranscoder(
  private val extractor: MediaExtractor,
  private val config: TranscodeConfig,
  private val avSyncer: AvSyncClock
) {
  private var handler: TaskHandler? = null
  private val videoEncoder = VideoEncoder()
  private val frameDecoder = VideoFrameDecoder()
  private lateinit var eglCore: EglCore

  private lateinit var listener: VideoTrackCallback
  private var trackIndex = -1
  /**
   * Reset at start and on each encoded frame; pump fails if it lags 10 s behind.
   */
  private var lastOutputTime: Long = 0
  private var finished = false
  private var highFrameRate = false
  /**
   * Earliest timestamp at which the next high-frame-rate frame is drawn; null until the first.
   */
  private var nextPtsMs: Long? = null
  private var errorMessage: String? = null

  fun startThread() {
    val thread = HandlerThread("VideoTranscodeThread").apply { start() }
    handler = TaskHandler(thread.looper)
    handler?.post { initialize() }
  }

  private fun initialize() {
    runCatching {
      errorMessage = null
      configureTrack()
    }.onFailure { exception ->
      errorMessage = exception.message ?: "Unknown init error"
      // The error is kept rather than thrown so start can report it to the listener, which is not
      // set yet.
      Log.e(TAG, "Failed to initialize video transcoder: $errorMessage")
      releaseCodecs()
    }
  }

  private fun configureTrack() {
    trackIndex = MediaTracks.findTrack(extractor, "video/")
    if (trackIndex < 0) {
      throw IllegalStateException("No video track found in extractor")
    }

    extractor.selectTrack(trackIndex)

    val inputFormat = extractor.getTrackFormat(trackIndex)
    val width = inputFormat.getInteger(MediaFormat.KEY_WIDTH)
    val height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT)
    val rotation = MediaTracks.intOf(
      inputFormat,
      MediaFormat.KEY_ROTATION,
      0
    )

    // A 90 or 270 degree rotation swaps the sides, e.g. 1920x1080 becomes 1080x1920.
    val hasRotation = rotation == 90 || rotation == 270
    val unscaledWidth = if (hasRotation) height else width
    val unscaledHeight = if (hasRotation) width else height

    // Scale so the shorter side fits maxSize, keeping both sides even.
    val maxSize = config.maxHeight
    // The mask clears the low bit to round down to even, e.g. shortSide 1080 with maxHeight 720
    // scales 1920x1080 to 1280x720.
    val shortSide = minOf(unscaledWidth, unscaledHeight)
    val (scaledWidth, scaledHeight) =
      if (shortSide <= maxSize) {
        (unscaledWidth and 0x7ffffffe) to (unscaledHeight and 0x7ffffffe)
      } else {
        val scale = maxSize.toFloat() / shortSide
        ((unscaledWidth * scale).toInt() and 0x7ffffffe) to
          ((unscaledHeight * scale).toInt() and 0x7ffffffe)
      }

    val params = EncoderParams(scaledWidth, scaledHeight, config.bitrate)
    val frameRate = MediaTracks.intOf(
      inputFormat,
      MediaFormat.KEY_FRAME_RATE,
      0
    )
    // Only rates above 30 turn on frame dropping in pump.
    highFrameRate = frameRate > 30

    eglCore = EglCore()
    videoEncoder.configure(params, eglCore)

    frameDecoder.startDecoder(extractor, trackIndex)
  }

  fun start(listener: VideoTrackCallback) {
    handler?.post {
      this.listener = listener
      errorMessage?.let { message ->
        listener.onVideoError(message)
        // A failed initialize never starts pump, so only the error reaches the listener.
        return@post
      }
      runCatching {
        lastOutputTime = SystemClock.elapsedRealtime()
        pump()
      }.onFailure { e ->
        val msg = e.message ?: "Unknown start error"
        Log.e(TAG, "Video transcoding failed: $msg")
        listener.onVideoError(msg)
      }
    }
  }

  private fun pump() {
    runCatching {
      if (finished) {
        Log.i(TAG, "Video transcoding completed")
        // Returning without reposting ends the loop; any failure below also stops it.
        return
      }

      // Check for stuck encoder (no output for 10s)
      if (lastOutputTime != 0L) {
        val timeSinceOutput = SystemClock.elapsedRealtime() - lastOutputTime
        if (timeSinceOutput > 10_000) {
          throw IllegalStateException("Video encoder stuck: no output for ${timeSinceOutput}ms")
        }
      }

      var sleepDelay: Long = 0
      val videoTime = avSyncer.videoPtsMs.get()
      val audioTime = avSyncer.audioPtsMs.get()

      if (videoTime != Long.MIN_VALUE && audioTime != Long.MIN_VALUE) {
        val videoSyncDeltaMs = videoTime - audioTime
        if (videoSyncDeltaMs > 500) {
          // Video more than 500 ms ahead of audio sleeps 1 ms per extra 100 ms, capped at 50, e.g.
          // 1200 ms ahead sleeps 7 ms.
          sleepDelay = ((videoSyncDeltaMs - 500) / 100).coerceIn(1, 50)
        }
      }

      // Throttle to prevent video racing ahead of audio
      if (sleepDelay > 0) {
        runCatching { Thread.sleep(sleepDelay) }
      }

      var didWork = frameDecoder.feedDecoderInput()

      val frame = frameDecoder.decodeNextFrame()
      if (frame != null) {
        var dispatchFrame = frame
        // For high-frame-rate input, skip drawing frames that come too early to keep about 30 fps.
        if (frame.textureId != 0 && highFrameRate) {
          val now = frame.presentationTimeMs
          if (nextPtsMs == null) {
            nextPtsMs = now
          } else {
            // With nextPtsMs at 100, a frame at 75 (delta -25) is replaced by texture 0 and not
            // drawn; one at 90 is drawn and moves it 33 ms to 133; one at 150 (delta 50) resets it
            // to 150, then 183.
            val delta = now - nextPtsMs!!
            if (delta < -20) {
              dispatchFrame = TextureFrame(0, frame.transformMatrix, frame.presentationTimeMs, frame.isEndOfStream)
            } else {
              if (delta > 20) {
                nextPtsMs = now
              }
              nextPtsMs = nextPtsMs!! + Math.round(1000.0 / 30)
            }
          }
        }

        videoEncoder.drawFrame(dispatchFrame)
        didWork = true
      }

      val drained = drainEncoder()
      didWork = didWork || drained

      val h = handler
      // Idle passes retry after 1 ms; productive ones repost immediately to keep the codecs busy.
      if (!didWork) {
        h?.postDelayed({ pump() }, 1)
      } else {
        h?.post { pump() }
      }
    }.onFailure { e ->
      val msg = e.message ?: "Unknown error"
      Log.e(TAG, "Video transcoding failed: $msg")
      listener.onVideoError(msg)
    }
  }

  private fun drainEncoder(): Boolean {
    var didWork = false
    // At most ten outputs per pass, so decoder feeding is not starved; end of stream stops early.
    for (i in 0 until 10) {
      val output = videoEncoder.drainOutput() ?: break
      if (output is FormatChanged) {
        Log.i(TAG, "Received video encoder output format: ${output.format}")
        listener.onVideoFormatChanged(output.format)
      } else if (output is FrameEncoded) {
        lastOutputTime = SystemClock.elapsedRealtime()
        val frame = output.frame
        if (frame.isEndOfStream) {
          finished = true
        } else {
          avSyncer.videoPtsMs.set(frame.timestampMs)
        }
        listener.onVideoSample(output.frame)
      }
      if (finished) return true
      didWork = true
    }
    return didWork
  }

  fun release() {
    Log.i(TAG, "Releasing video transcoder")
    handler?.let { h: TaskHandler ->
      h.postAndQuit {
        releaseAndQuit(h)
      }
      // Cleared so pump's next repost is skipped and a second release falls through to
      // releaseCodecs.
      handler = null
    } ?: releaseCodecs()
    Log.i(TAG, "Video transcoder released")
  }

  private fun releaseAndQuit(h: TaskHandler) {
    releaseCodecs()
    h.quit()
  }

  private fun releaseCodecs() {
    frameDecoder.release()
    videoEncoder.release()
    if (::eglCore.isInitialized) {
      eglCore.release()
    }
    // Wrapped so an extractor failing to release does not throw from cleanup.
    runCatching { extractor.release() }
  }

  companion object {
    private const val TAG = "ElneTia"
  }
}
