/*
 * Prepares one picked video for sending: it fills in a missing duration, saves a thumbnail, then
 * either copies the source into the cache or transcodes it to MP4. processVideo picks the path.
 * With no quality it copies. Otherwise it builds a TranscodeConfig from the quality and the size
 * limit, probes the video track and MIME type, and transcodes only when that probe asks for it.
 * The transcode suspends until ProgressState resumes it, and a failed transcode deletes its
 * partial output and falls back to the copy. Results are written back into the AlbumMediaModel,
 * and listener calls are switched to the main dispatcher.
 */
package elnetia

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.transcode.AudioTranscoder
import app.transcode.MediaTracks
import io.trtc.tuikit.albumpickercore.api.AlbumMediaModel
import io.trtc.tuikit.albumpickercore.api.ElneTiaMediaProcessListener
import io.trtc.tuikit.albumpickercore.api.CompressQuality
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class VideoMediaProcessor(private val context: Context) {

    companion object {
        /**
         * Main-looper handler shared by all instances through the companion, for posting work to
         * the main thread.
         */
        internal val mainHandler = Handler(Looper.getMainLooper())
    }

    /**
     * Each branch ends in copyMediaToCache or reportProgressDone, after the thumbnail is saved and
     * progress 0 is reported.
     */
    suspend fun processVideo(
        model: AlbumMediaModel,
        quality: CompressQuality?,
        maxFileSizeMB: Int,
        listener: ElneTiaMediaProcessListener?
    ) {
        Log.i("ElneTia", "Video processing started: name=${model.mediaName}, duration = ${model.duration}")
        // A non-positive duration is read from the file metadata. An unreadable or unparsable
        // value leaves 0, and 0 later turns off the size-based bitrate cap.
        if (model.duration <= 0) {
            val uri = model.uri
            Log.i("ElneTia", "retrieveVideoDuration: uri=$uri")
            val retriever = MediaMetadataRetriever()
            val duration = try {
                retriever.setDataSource(context, uri)
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toIntOrNull() ?: 0
            } catch (t: Throwable) {
                Log.w("ElneTia", "retrieveVideoDuration failed: ${t.message}")
                0
            } finally {
                // Release is wrapped so that an error while releasing cannot replace the duration
                // result.
                runCatching { retriever.release() }
            }
            model.duration = duration
            Log.i("ElneTia", "Video duration updated: name=${model.mediaName}, duration=${model.duration}")
        }
        val uri = model.uri
        val mediaName = model.mediaName
        // The thumbnail is saved before the start progress (0), so listeners can already see
        // videoThumbnailPath. The bitmap is recycled once it is written.
        val thumbBitmap = MediaFileUtils.loadVideoThumbnail(context, uri, 0)
        val thumbPath = thumbBitmap?.let {
            MediaFileUtils.saveBitmapToFile(it, mediaName, context, 90, "_thumb.jpg").also { _ ->
                it.recycle()
            }
        }
        // When no thumbnail can be loaded, the path is set to null and overwrites any earlier
        // value.
        model.videoThumbnailPath = thumbPath
        // Only the listener call runs on the main dispatcher; the rest runs on the caller's
        // dispatcher.
        withContext(Dispatchers.Main) {
            listener?.onMediaProcessing(model, 0f, false)
        }

        // Without a quality nothing is probed or transcoded, and the model ends up pointing at a
        // plain cached copy.
        if (quality == null) {
            Log.i("ElneTia", "No compress quality provided, fallback to copy: ${model.mediaName}")
            copyMediaToCache(model, listener)
            return
        }

        val sourceDurationMs = model.duration

        // STANDARD starts at 720 lines and 1.2 Mbps and HIGH at 1080 lines and 2.5 Mbps. The size
        // limit below can only lower these values.
        val baseConfig = when (quality) {
            CompressQuality.STANDARD -> TranscodeConfig(
                maxHeight = 720,
                bitrate = 1_200_000
            )
            CompressQuality.HIGH -> TranscodeConfig(
                maxHeight = 1080,
                bitrate = 2_500_000
            )
        }

        // Lower the target bitrate (and height) so the output fits the size limit, keeping 64 kbps for audio
        val config = if (maxFileSizeMB > 0 && sourceDurationMs > 0) {
            val maxFileSizeBytes = maxFileSizeMB * 1024L * 1024L
            // The byte limit spread over the duration gives the total bits per second. For
            // example, 10 MB over 60,000 ms gives 83,886,080 bits / 60 s = 1,398,101 bps.
            val maxTotalBitrate = (maxFileSizeBytes * 8.0) / (sourceDurationMs / 1000.0)
            // The audio rate is taken off, 80% of the rest is kept as the video budget, and the
            // result is held at 0 or above.
            val maxVideoBitrate = ((maxTotalBitrate - AudioTranscoder.AacBitRate) * 0.8).coerceAtLeast(0.0)
            if (maxVideoBitrate < baseConfig.bitrate) {
                val maxHeight = when {
                    // For example, a video budget of 900,000 bps gives 720 lines, and anything
                    // under 600,000 bps drops to 360.
                    maxVideoBitrate < 600_000 -> 360
                    maxVideoBitrate < 1_200_000 -> 720
                    else -> 1080
                }
                // toInt drops the fractional bits per second.
                baseConfig.copy(maxHeight = maxHeight, bitrate = maxVideoBitrate.toInt())
            } else baseConfig
        } else baseConfig

        // Any exception in the probe counts as needing compression, so the source still goes to
        // the transcoder and can fall back to copying from there.
        val needCompress = runCatching {
            val extractor = MediaExtractor()
            try {
                extractor.setDataSource(context, uri, null)
                val videoTrackIndex = MediaTracks.findTrack(extractor, "video/")
                // A file without a video track is copied as it is.
                if (videoTrackIndex < 0) {
                    Log.i("ElneTia", "No video track found, skip transcoding")
                    false
                } else {
                    // A null MIME type becomes an empty string, which does not match video/mp4 and
                    // so forces a transcode to MP4.
                    val mimeType = context.contentResolver.getType(uri) ?: ""
                    if (mimeType != "video/mp4") {
                        Log.i("ElneTia", "Format conversion needed: mime=$mimeType")
                        true
                    } else {
                        // Only MP4 sources that have a video track reach the bitrate and size
                        // check.
                        needsCompression(extractor, videoTrackIndex, uri, config, maxFileSizeMB)
                    }
                }
            } finally {
                runCatching { extractor.release() }
            }
        }.getOrElse {
            Log.w("ElneTia", "needCompress check failed: ${it.message}")
            true
        }

        if (!needCompress) {
            Log.i("ElneTia", "Video transcoding not needed, fallback to copy: ${model.mediaName}")
            copyMediaToCache(model, listener)
            return
        } else {
            val transcoder = VideoTranscoder(context)
            val outputFile = MediaFileUtils.buildCachedFile(mediaName, ".mp4", context)
            // Suspends until the transcoder reports back. The transcoder resumes exactly once, and
            // posts the progress to the main looper without waiting, so it may arrive after the
            // final progress.
            val result = suspendCoroutine<CompressResult> { continuation ->
                transcoder.transcode(
                    inputUri = model.uri,
                    outputFile = outputFile,
                    config = config,
                    listener = ProgressState(listener, model, continuation)
                )
            }
            // On success only mediaPath and isOrigin change; the thumbnail and duration set
            // earlier stay as they are.
            if (result.success) {
                // origin=false marks the path as transcoded output.
                model.mediaPath = result.outputFile.absolutePath
                model.isOrigin = false
                Log.i("ElneTia", "Video compress succeeded: outputPath=${model.mediaPath}, name=${model.mediaName}")
                withContext(Dispatchers.Main) {
                    reportProgressDone(listener, model)
                }
            } else {
                Log.w("ElneTia", "Video compress failed: ${result.errorMessage}, fallback to copy, name=${model.mediaName}")
                val cacheDir = MediaFileUtils.getCacheDir(context)
                val cacheRoot = cacheDir.absolutePath
                val outPath = outputFile.absolutePath
                // The output is deleted only when its path starts with the cache directory path,
                // so no file outside that directory is removed.
                if (outPath.startsWith(cacheRoot)) {
                    outputFile.delete()
                }
                // After the cleanup the source is copied just as on the no-quality path.
                copyMediaToCache(model, listener)
            }
        }
        Log.i("ElneTia", "Video processing completed: name=${model.mediaName}")
    }

    /**
     * Shared fallback for the no-quality, no-compression and failed-transcode paths. A successful
     * copy sets mediaPath to the cached file and isOrigin to true.
     */
    private suspend fun copyMediaToCache(
        model: AlbumMediaModel,
        listener: ElneTiaMediaProcessListener?
    ) {
        val uri = model.uri
        val mediaName = model.mediaName
        val file = MediaFileUtils.copyToCache(uri, mediaName, context)
        // When the copy fails, full progress with the error flag is sent, and mediaPath stays
        // unchanged.
        if (file == null) {
            Log.e("ElneTia", "Copy media to cache failed, name=${model.mediaName}")
            withContext(Dispatchers.Main) {
                reportProgressFailed(listener, model)
            }
            return
        }
        model.mediaPath = file.absolutePath
        model.isOrigin = true
        withContext(Dispatchers.Main) {
            reportProgressDone(listener, model)
        }
    }

    /**
     * Returns true when the source bitrate is over 1.2 times the target plus the audio rate, or
     * when the file is larger than the size limit.
     */
    private fun needsCompression(
        extractor: MediaExtractor,
        videoTrackIndex: Int,
        uri: android.net.Uri,
        config: TranscodeConfig,
        maxFileSizeMB: Int
    ): Boolean {
        val format = extractor.getTrackFormat(videoTrackIndex)
        // The duration comes from the track format, not from model.duration. A missing key gives
        // 0, and 0 turns off the bitrate test.
        val durationUs = if (format.containsKey(MediaFormat.KEY_DURATION)) {
            format.getLong(MediaFormat.KEY_DURATION)
        } else 0L
        val durationMs = durationUs / 1000

        // A failed or null descriptor gives size 0, which makes both tests false, so the source is
        // copied.
        val fileSize = runCatching {
            context.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize }
        }.getOrNull() ?: 0L

        // Long arithmetic keeps large files from overflowing. For example, 30 MB over 60,000 ms
        // gives 31,457,280 × 8 × 1000 / 60,000 = 4,194,304 bps.
        val sourceBitrate = if (durationMs > 0 && fileSize > 0) {
            (fileSize * 8 * 1000 / durationMs).toInt()
        } else 0

        val targetBitrateWithMargin = config.bitrate + AudioTranscoder.AacBitRate
        val exceedsBitRate = sourceBitrate > 0 && targetBitrateWithMargin * 1.2 < sourceBitrate
        // The limit is counted in units of 1024 × 1024 bytes, the same as in the bitrate cap.
        val exceedsFileSize = maxFileSizeMB > 0 && fileSize > maxFileSizeMB * 1024L * 1024L
        val needCompress = exceedsBitRate || exceedsFileSize

        Log.i(
            "ElneTia",
            "Evaluate compress need: " +
                    "bitrate=${sourceBitrate}, " +
                    "targetBitrate=${targetBitrateWithMargin}, " +
                    "fileSize=${fileSize / 1024}KB, " +
                    "maxFileSize=${maxFileSizeMB}MB " +
                    "→ exceedsBitRate=$exceedsBitRate, exceedsFileSize=$exceedsFileSize → needCompress=$needCompress"
        )
        return needCompress
    }
}
