/*
 * Decodes one video track from a MediaExtractor with MediaCodec into a SurfaceTexture, exposing
 * each frame as an external OES texture plus its transform and time in milliseconds. startDecoder
 * creates a GL texture, so it needs a current GL context on its thread; the caller then alternates
 * feedDecoderInput and decodeNextFrame and ends with release. Frame-available callbacks arrive on
 * a separate FrameCallback thread and only set an atomic flag. decodeNextFrame consumes that flag
 * to latch the image with updateTexImage.
 */
package app.transcode

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import java.util.concurrent.atomic.AtomicBoolean

class VideoFrameDecoder : SurfaceTexture.OnFrameAvailableListener {
    lateinit var extractor: MediaExtractor
    private var textureId = 0
    private lateinit var surfaceTexture: SurfaceTexture
    private lateinit var outputSurface: Surface
    private lateinit var decoder: MediaCodec
    private lateinit var frameAvailableCallbackHandler: Handler
    private var inputEnded = false
    private var outputEnded = false
    /**
     * True between releasing a buffer for rendering and latching its image. While it is set, no
     * further output buffer is dequeued, so the latched image matches presentationTimeMs.
     */
    private var hasPendingFrame = false
    private var presentationTimeMs: Long = 0
    /**
     * Shared with every returned TextureFrame, so a frame's matrix changes when the next one is
     * latched.
     */
    private val transformMatrix = FloatArray(16)
    private val frameAvailable = AtomicBoolean(false)
    private val bufferInfo = MediaCodec.BufferInfo()

    fun startDecoder(extractor: MediaExtractor, videoTrackIndex: Int) {
        this.extractor = extractor
        // Callbacks run on their own looper thread rather than the caller's, and they touch only
        // the atomic flag.
        val callbackHandlerThread = HandlerThread("FrameCallback").apply { start() }
        frameAvailableCallbackHandler = Handler(callbackHandlerThread.looper)

        // 创建 OpenGL 纹理
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0])
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        // External textures accept only clamp-to-edge wrapping; linear filtering smooths scaling
        // when the frame is drawn.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        textureId = textures[0]

        surfaceTexture = SurfaceTexture(textureId).apply {
            setOnFrameAvailableListener(this@VideoFrameDecoder, frameAvailableCallbackHandler)
        }
        outputSurface = Surface(surfaceTexture)

        val format = extractor.getTrackFormat(videoTrackIndex)
        val sourceVideoMime = format.getString(MediaFormat.KEY_MIME)
            ?: error("Source video has no MIME type")

        // Configured with outputSurface, so decoded frames reach the texture through the
        // SurfaceTexture rather than as byte buffers.
        decoder = MediaCodec.createDecoderByType(sourceVideoMime).apply {
            configure(format, outputSurface, null, 0)
            start()
        }

        Log.i("ElneTia", "Start decoding video: sourceMime=$sourceVideoMime")
    }

    fun feedDecoderInput(): Boolean {
        if (inputEnded) return false

        // Waits up to 3 ms for an input buffer; false means nothing was queued this time and the
        // caller can retry.
        val inputBufferIndex = decoder.dequeueInputBuffer(3000L)
        if (inputBufferIndex < 0) return false

        val inputBuffer = decoder.getInputBuffer(inputBufferIndex) ?: return false

        val sampleSize = extractor.readSampleData(inputBuffer, 0)
        // A negative size means the extractor is exhausted, so an empty buffer flagged
        // end-of-stream is queued instead, and inputEnded stops further feeding.
        if (sampleSize < 0) {
            decoder.queueInputBuffer(
                inputBufferIndex,
                0,
                0,
                0,
                MediaCodec.BUFFER_FLAG_END_OF_STREAM,
            )
            inputEnded = true
            Log.i("ElneTia", "Reached end of source stream, send EOS to video decoder")
            return true
        }

        val sampleTimeUs = extractor.sampleTime
        decoder.queueInputBuffer(inputBufferIndex, 0, sampleSize, sampleTimeUs, 0)
        extractor.advance()
        return true
    }

    /**
     * Returns null when nothing is ready yet, otherwise a rendered frame, or a final end-of-stream
     * frame once no image is left.
     */
    fun decodeNextFrame(): TextureFrame? {
        if (outputEnded && !hasPendingFrame) return null

        if (!hasPendingFrame) {
            // Waits up to 1 ms. Negative indices, such as try-again or format changes, match no
            // branch and leave state unchanged.
            val outputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, 1000L)
            when {
                outputBufferIndex >= 0 -> {
                    val isEndOfStream = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                    val shouldRender = bufferInfo.size > 0
                    // Example: presentationTimeUs 33_366 becomes 33 ms, because integer division
                    // truncates.
                    val frameTimeMs = bufferInfo.presentationTimeUs / 1_000

                    // With shouldRender true the buffer is sent to the surface; an empty buffer is
                    // just returned to the codec.
                    decoder.releaseOutputBuffer(outputBufferIndex, shouldRender)

                    if (isEndOfStream) {
                        outputEnded = true
                        Log.i("ElneTia", "Video decoder drained to end of stream")
                    }

                    if (shouldRender) {
                        presentationTimeMs = frameTimeMs
                        hasPendingFrame = true
                    } else if (isEndOfStream) {
                        presentationTimeMs = frameTimeMs
                    }
                }
            }

            // With end of stream reached and no image pending, the result carries texture id 0 and
            // the last known time.
            if (outputEnded && !hasPendingFrame) return TextureFrame(0, transformMatrix, presentationTimeMs, true)
        }

        // The image is latched only after onFrameAvailable has fired; otherwise null is returned,
        // and the next call checks again without dequeuing.
        if (frameAvailable.getAndSet(false)) {
            surfaceTexture.updateTexImage()
            surfaceTexture.getTransformMatrix(transformMatrix)
            hasPendingFrame = false
            // If the end-of-stream buffer itself carried an image, this frame is both the last
            // image and the end marker.
            return TextureFrame(
                textureId = textureId,
                transformMatrix = transformMatrix,
                presentationTimeMs = presentationTimeMs,
                isEndOfStream = outputEnded,
            )
        }

        return null
    }

    /**
     * Each step is guarded, so release also runs after a partial startDecoder. Deleting the
     * texture needs the GL context current on this thread.
     */
    fun release() {
        if (::decoder.isInitialized) {
            runCatching { decoder.stop() }
            runCatching { decoder.release() }
        }
        if (::outputSurface.isInitialized) {
            outputSurface.release()
        }
        if (::surfaceTexture.isInitialized) {
            surfaceTexture.release()
        }
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
            textureId = 0
        }
        if (::frameAvailableCallbackHandler.isInitialized) {
            // quitSafely ends the callback thread after callbacks already due have run.
            frameAvailableCallbackHandler.looper.quitSafely()
        }
    }

    /**
     * Runs on the FrameCallback thread, so it only sets the flag and leaves all GL work to
     * decodeNextFrame.
     */
    override fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
        frameAvailable.set(true)
    }
}
