/*
 * Encodes frames drawn with OpenGL ES into AVC through a MediaCodec fed by an EGL window surface.
 * configure must come first: it builds and configures the codec, binds its input surface to the
 * EglCore, makes that context current on the calling thread and starts the codec. drawFrame then
 * renders textures onto the surface, and drainOutput is polled for at most one result per call.
 */
package app.transcode

import elnetia.EncodedFrame
import elnetia.TrackType
import android.media.MediaCodec
import android.media.MediaFormat
import android.opengl.EGL14
import android.opengl.GLES20
import android.util.Log
import java.nio.ByteBuffer

/** H.264 video encoder with GLES surface input. */
internal class VideoEncoder {
  private lateinit var eglCore: EglCore
  lateinit var textureRenderer: GlUtil

  lateinit var encoder: MediaCodec

  private val bufferInfo = MediaCodec.BufferInfo()
  /**
   * Latches on the end-of-stream flag; afterwards drainOutput returns null without touching the
   * codec.
   */
  private var endOfStream = false

  fun configure(params: EncoderParams, eglCore: EglCore) {
    this.eglCore = eglCore
    encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)

    val mediaFormat = MediaFormatBuilder(encoder, params).build()
      ?: throw IllegalStateException("MediaFormatBuilder.build() returned null")
    encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)

    // Created after configure and before start, the order MediaCodec requires for surface input.
    val inputSurface = encoder.createInputSurface()
    eglCore.createWindowSurface(inputSurface)

    val makeCurrent = EGL14.eglMakeCurrent(
      eglCore.display,
      eglCore.eglSurface,
      eglCore.eglSurface,
      eglCore.context
    )
    EglCore.checkEglError("eglMakeCurrent")
    check(makeCurrent) { "eglMakeCurrent failed" }

    textureRenderer = GlUtil()
    encoder.start()
  }

  fun drawFrame(frame: TextureFrame) {
    if (frame.textureId != 0) {
      textureRenderer.drawFrame(frame.textureId, frame.transformMatrix)
      // Milliseconds times 1,000,000 gives nanoseconds, e.g. 40 ms becomes 40,000,000 ns.
      eglCore.setPresentationTime(frame.presentationTimeMs * 1_000_000)
      val swapped = eglCore.swapBuffers()
      check(swapped) { "eglSwapBuffers failed" }
    }
    // A texture-0 frame draws nothing but still passes end of stream on, which pump's frame
    // dropping relies on.
    if (frame.isEndOfStream) {
      encoder.signalEndOfInputStream()
    }
  }

  fun drainOutput(): EncoderOutput? {
    if (endOfStream) return null
    val outputIndex = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC)

    when {
      outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> {
        return null
      }

      outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
        return FormatChanged(encoder.outputFormat)
      }

      outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> {
        return null
      }

      outputIndex >= 0 -> {
        val outputBuffer = encoder.getOutputBuffer(outputIndex)
        if (outputBuffer == null) {
          encoder.releaseOutputBuffer(outputIndex, false)
          return null
        }

        val size = bufferInfo.size
        endOfStream = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
        val encodedFrame = when {
          // An empty buffer becomes the end-of-stream marker only when flagged; otherwise takeIf
          // gives null.
          size <= 0 -> EncodedFrame.END_OF_STREAM_VIDEO.takeIf { endOfStream }
          else -> {
            outputBuffer.position(bufferInfo.offset)
            outputBuffer.limit(bufferInfo.offset + bufferInfo.size)

            // Copied out because the codec buffer goes back to the codec at releaseOutputBuffer
            // below.
            val buffer = ByteBuffer.allocateDirect(bufferInfo.size)
            buffer.put(outputBuffer)
            buffer.flip()

            // The copy starts at offset 0; microseconds divide by 1000, e.g. 33,366 µs becomes 33
            // ms.
            EncodedFrame(
              buffer,
              with(MediaCodec.BufferInfo()) {
                set(0, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags)
                this
              },
              endOfStream,
              TrackType.VIDEO,
              bufferInfo.presentationTimeUs / 1000
            )
          }
        }

        encoder.releaseOutputBuffer(outputIndex, false)

        if (endOfStream) {
          Log.i(TAG, "Video encoder drained to end of stream")
        }
        if (encodedFrame != null) {
          return FrameEncoded(encodedFrame)
        }
      }
    }

    return null
  }

  fun release() {
    if (::encoder.isInitialized) {
      // Wrapped so a failing stop does not prevent release or the GL cleanup.
      runCatching { encoder.stop() }
      runCatching { encoder.release() }
    }
    if (::textureRenderer.isInitialized) {
      val r = textureRenderer
      if (r.program != 0) {
        GLES20.glDeleteProgram(r.program)
        r.program = 0
      }
    }
  }

  companion object {
    private const val TAG = "ElneTia"
    private const val TIMEOUT_USEC = 1000L
  }
}
