/*
 * Exercises the album picker store's processing of selected media under Robolectric: images are
 * compressed, saved from an edit or copied as original, videos are copied or handed to the
 * transcoder, and audio is resampled for the AAC encoder. Each test installs the fake media store,
 * inserts rows, marks them selected and runs processSelectedMedias off the main thread while the
 * test thread pumps the main looper. Results are read from output files, model flags and the
 * listener's event strings. Codec, extractor and retriever behaviour comes from Robolectric
 * shadows fed with tracks, metadata and codec configs.
 */
package elnetia

import android.graphics.Bitmap
import android.media.MediaExtractor
import android.graphics.BitmapFactory
import android.media.MediaCrypto
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.os.Looper
import android.view.Surface
import app.transcode.AudioTranscoder
import app.transcode.AvSyncClock
import app.transcode.TaskHandler
import elnetia.MediaStoreFixture.context
import io.trtc.tuikit.albumpickercore.api.AlbumMediaModel
import io.trtc.tuikit.albumpickercore.api.CompressQuality
import io.trtc.tuikit.albumpickercore.api.ElneTiaMediaProcessListener
import io.trtc.tuikit.albumpickercore.api.ElneTiaMediaType
import io.trtc.tuikit.albumpickercore.api.ElneTiaStore
import io.trtc.tuikit.albumpickercore.api.ElneTiaStoreConfig
import io.trtc.tuikit.albumpickercore.api.SelectedMediaItem
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class MediaProcessingTest {
    private lateinit var store: ElneTiaStore
    /**
     * Each entry is the media name and progress, with error appended on failure, or done once at
     * the end; tests compare the whole list in order.
     */
    private val events = mutableListOf<String>()
    private val listener = object : ElneTiaMediaProcessListener {
        override fun onMediaProcessing(media: AlbumMediaModel, progress: Float, error: Boolean) {
            events += "${media.mediaName} $progress${if (error) " error" else ""}"
        }

        override fun onMediaProcessed() {
            events += "done"
        }
    }

    @Before
    fun setUp() {
        // The provider is installed before the store is built, so every media query goes to the
        // fake rows.
        MediaStoreFixture.install()
        store = ElneTiaStore(context)
    }

    /**
     * The model id is the row id the fake provider appended to the uri; name and size come from
     * the file.
     */
    private fun model(uri: Uri, file: File, type: ElneTiaMediaType = ElneTiaMediaType.PHOTO) =
        AlbumMediaModel(uri.lastPathSegment!!, uri, mediaName = file.name, size = file.length(), type = type)

    private fun process(vararg medias: AlbumMediaModel) {
        // The selection is replaced by these medias, kept in the given order.
        store.updateSelectedMedias(medias.map { SelectedMediaItem(it) })
        // Processing runs off the main thread while this thread keeps running the main looper, so
        // work it posts there can finish.
        MediaStoreFixture.runWithMainLooper { store.processSelectedMedias(listener) }
    }

    /**
     * Decodes only the bounds, returning width to height without loading pixels.
     */
    private fun size(path: String?) = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        .also { BitmapFactory.decodeFile(path, it) }.let { it.outWidth to it.outHeight }

    @Test
    fun imagesAreCompressedOrSavedFromTheEditAndAFailureDoesNotStopTheRest() {
        // 2000 by 1000 is expected to come out 1080 by 540: width brought to 1080 with the 2:1
        // ratio kept.
        val wideFile = MediaStoreFixture.writeImage("wide.png", 2000, 1000)
        val wide = model(MediaStoreFixture.insert(false, wideFile, "Camera", 3), wideFile)
        val editedFile = MediaStoreFixture.writeImage("edited.png", 50, 50)
        // The file is 50 by 50 but the edited bitmap is 300 by 200, and the output is expected to
        // follow the bitmap.
        val edited = model(MediaStoreFixture.insert(false, editedFile, "Camera", 2), editedFile)
            .apply { editedBitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888) }
        val goneFile = MediaStoreFixture.writeImage("gone.png", 10, 10)
        val gone = model(MediaStoreFixture.insert(false, goneFile, "Camera", 1), goneFile)
        // The row stays but its file is gone, so opening it through the provider fails.
        goneFile.delete()

        // gone comes first, so the later events show its failure does not stop wide or edited.
        process(gone, wide, edited)

        assertEquals(1080 to 540, size(wide.mediaPath))
        assertFalse(wide.isOrigin)
        assertEquals(300 to 200, size(edited.mediaPath))
        assertFalse(edited.isOrigin)
        assertEquals(null, gone.mediaPath)
        // The edited image has no 0.1 step, and done arrives once, after all three.
        assertEquals(
            listOf(
                "gone.png 0.1", "gone.png 1.0 error",
                "wide.png 0.1", "wide.png 0.5", "wide.png 1.0",
                "edited.png 0.5", "edited.png 1.0",
                "done",
            ),
            events,
        )
    }

    @Test
    fun withOriginalOnTheImageIsCopiedAsItIs() {
        store.config = ElneTiaStoreConfig(compressQuality = CompressQuality.HIGH)
        // HIGH quality with the original toggled on still copies the file byte for byte and
        // reports only 1.0.
        store.toggleOriginalSelection()
        val file = MediaStoreFixture.writeImage("original.png", 2000, 1000)
        val photo = model(MediaStoreFixture.insert(false, file, "Camera", 1), file)

        process(photo)

        assertArrayEquals(file.readBytes(), File(photo.mediaPath!!).readBytes())
        assertTrue(photo.isOrigin)
        assertEquals(listOf("original.png 1.0", "done"), events)
    }

    private fun insertVideo(bytes: Int, mime: String = "video/mp4", durationMs: Int = 10_000): AlbumMediaModel {
        // Every call writes the same clip.mp4, so the copy checks compare against the file of the
        // latest insert.
        val file = File(context.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(bytes) { it.toByte() }) }
        // The row's duration is 0, so a duration on the model afterwards has to come from the
        // retriever metadata.
        val uri = MediaStoreFixture.insert(true, file, "Camera", 1, 1920, 1080, durationMs = 0, mime = mime)
        val source = DataSource.toDataSource(context, uri)
        // Metadata, frame and track are keyed by a DataSource built from the row uri, the uri the
        // store opens.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "$durationMs")
        ShadowMediaMetadataRetriever.addFrame(source, 0, Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888))
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 1920, 1080).apply {
            // KEY_DURATION is in microseconds: 10 000 ms becomes 10 000 000.
            setLong(MediaFormat.KEY_DURATION, durationMs * 1000L)
            setInteger(MediaFormat.KEY_FRAME_RATE, 30)
        }, ByteArray(1000))
        return model(uri, file, ElneTiaMediaType.VIDEO)
    }

    @Test
    fun aVideoThatNeedsNoCompressionIsCopiedWithItsDurationAndThumbnail() {
        // 1 MB over 10 s is 0.8 Mbps, under the 1.2 Mbps target: no transcode.
        val video = insertVideo(1_000_000)

        process(video)

        // 10 000 is the retriever's duration and 32 by 18 the size of its frame.
        assertEquals(10_000, video.duration)
        assertEquals(32 to 18, size(video.videoThumbnailPath))
        assertArrayEquals(File(context.cacheDir, "clip.mp4").readBytes(), File(video.mediaPath!!).readBytes())
        assertTrue(video.isOrigin)
        assertEquals(listOf("clip.mp4 0.0", "clip.mp4 1.0", "done"), events)
    }

    /**
     * Robolectric has no EGL window surface, so a transcode stops after the encoder is configured:
     * the configured format shows the decision, and the failed transcode falls back to the copy.
     */
    @Test
    fun aVideoThatNeedsCompressionIsTranscodedWithinTheSizeLimitElseCopied() {
        // Builds an EGL handle through the class's private long constructor.
        fun <T> handle(type: Class<T>) = type.getDeclaredConstructor(Long::class.javaPrimitiveType)
            .apply { isAccessible = true }.newInstance(Long.MIN_VALUE)
        // The EGL14 no-display, no-context and no-surface fields get these handles.
        EGL14.EGL_NO_DISPLAY = handle(EGLDisplay::class.java)
        EGL14.EGL_NO_CONTEXT = handle(EGLContext::class.java)
        EGL14.EGL_NO_SURFACE = handle(EGLSurface::class.java)
        val configured = mutableListOf<MediaFormat>()
        // The decoder copies input straight to output; the encoder produces nothing and records
        // each format it is configured with, one per transcode attempt.
        ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(1024, 1024) { i, o -> o.put(i) })
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(1024, 1024, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) {}
            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                configured += format
            }
        }))

        // 4 MB over 10 s is 3.2 Mbps: the STANDARD preset, 720p at 1.2 Mbps.
        val highBitrate = insertVideo(4_000_000)
        process(highBitrate)
        // single fails unless exactly one encoder configuration happened.
        assertEquals(listOf(1280, 720, 1_200_000), configured.single().let {
            listOf(it.getInteger(MediaFormat.KEY_WIDTH), it.getInteger(MediaFormat.KEY_HEIGHT), it.getInteger(MediaFormat.KEY_BIT_RATE))
        })
        assertTrue(highBitrate.isOrigin)
        assertArrayEquals(File(context.cacheDir, "clip.mp4").readBytes(), File(highBitrate.mediaPath!!).readBytes())

        // 1 MB for 20 s leaves (1 MiB * 8 / 20 s - 64 kbps) * 0.8 = 284 kbps: 360p.
        store.config = ElneTiaStoreConfig(maxOutputFileSizeInMB = 1)
        configured.clear()
        // Only the duration differs from the clip above; 4 000 000 bytes exceed the 1 MB limit.
        process(insertVideo(4_000_000, durationMs = 20_000))
        val limited = configured.single()
        assertEquals(640 to 360, limited.getInteger(MediaFormat.KEY_WIDTH) to limited.getInteger(MediaFormat.KEY_HEIGHT))
        val bitrate = limited.getInteger(MediaFormat.KEY_BIT_RATE)
        // The upper bound is 8 388 608 / 20 - 64 000 = 355 430 bps, the budget before the 0.8
        // factor; 284 344 after it also lies in the range.
        assertTrue(bitrate in 280_000..(1 shl 20) * 8 / 20 - 64_000)

        // Not mp4: converted whatever its bitrate.
        configured.clear()
        // 100 000 bytes over 10 s is 0.08 Mbps, far under the target, yet a format is still
        // configured.
        process(insertVideo(100_000, mime = "video/quicktime"))
        assertNotNull(configured.singleOrNull())
    }

    /** PCM bytes fed to the AAC encoder for 0.1 s of source: at 44.1 kHz stereo 16 bit, what it must receive. */
    private fun pcmBytesFedToEncoder(sampleRate: Int, channels: Int): Int {
        // A uri per rate and channel count gives each call its own registered track.
        val source = Uri.parse("content://test/audio/$sampleRate/$channels")
        // A tenth of a second: 4800 frames at 48 kHz, 4410 at 44.1 kHz.
        val frames = sampleRate / 10
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, source),
            MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, channels).apply { setLong(MediaFormat.KEY_DURATION, 100_000) },
            ByteArray(frames * channels * 2) { (it % 7).toByte() })
        var fed = 0
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(4096, 4096) { i, o -> o.put(i) })
        // fed adds up the bytes of every buffer the encoder is given.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(4096, 4096) { i, o -> fed += i.remaining(); o.put(i) })
        // The task handler runs on the main looper, which waitUntil keeps idling.
        val transcoder = VideoTranscoder(context).apply { taskHandler = TaskHandler(Looper.getMainLooper()) }
        val audio = AudioTranscoder(MediaExtractor().apply { setDataSource(context, source, null) }, AvSyncClock())
        audio.startThread()
        audio.start(AudioTrackCallback(transcoder))
        // Waits for the end-of-stream log line under the ElneTia tag before releasing.
        MediaStoreFixture.waitUntil {
            ShadowLog.getLogsForTag("ElneTia").any { it.msg == "Reached end of encoded audio stream" }
        }
        audio.release()
        return fed
    }

    @Test
    fun audioIsResampledTo44100AndMixedToStereo() {
        // 4410 frames of 4 bytes; linear resampling may give one frame more or less per buffer.
        assertTrue(pcmBytesFedToEncoder(48_000, 2) in 17_640 - 16..17_640 + 16)
        // Clearing the log keeps the first run's end-of-stream line from ending the second wait at
        // once.
        ShadowLog.clear()
        // 44.1 kHz mono in: 4410 frames of 2 bytes, 8820 bytes, doubled to stereo give exactly 17
        // 640.
        assertEquals(17_640, pcmBytesFedToEncoder(44_100, 1))
    }
}
