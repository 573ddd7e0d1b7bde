/*
 * Turns one picked album item into a local file whose path is written to the model. Videos go to
 * VideoMediaProcessor. An edited image is saved as JPEG. Other images are either re-encoded at a
 * size tier or copied unchanged, depending on quality. Image results are written to
 * model.mediaPath and model.isOrigin, and progress is reported to the listener on
 * Dispatchers.Main. The image branches end with a done or failed call, and compression falls back
 * to a plain copy when any step fails.
 */
package elnetia

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import io.trtc.tuikit.albumpickercore.api.AlbumMediaModel
import io.trtc.tuikit.albumpickercore.api.ElneTiaMediaProcessListener
import io.trtc.tuikit.albumpickercore.api.ElneTiaMediaType
import io.trtc.tuikit.albumpickercore.api.CompressQuality
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 媒体处理工具类 / Media Processing Utility
 */
class AlbumMediaProcessor(
    private val appContext: Context,
) {

    /** 处理单个媒体：视频交给视频处理器；图片优先保存编辑结果，其次按质量压缩，质量为空时复制原文件 */
    suspend fun processMedia(
        model: AlbumMediaModel,
        quality: CompressQuality?,
        maxFileSizeMB: Int,
        listener: ElneTiaMediaProcessListener,
    ) {
        val isVideo = model.type == ElneTiaMediaType.VIDEO
        Log.i(TAG, "Process media started: id=${model.id}, name=${model.mediaName}, isVideo=$isVideo, uri=${model.uri}")

        // Videos are handed off completely; maxFileSizeMB is only passed on here, and the image
        // branches below never run for them.
        if (isVideo) {
            val videoProcessor = VideoMediaProcessor(appContext)
            videoProcessor.processVideo(model, quality, maxFileSizeMB, listener)
            return
        }

        val edited = model.editedBitmap
        if (edited != null) {
            processEditedImage(model, edited, quality, listener)
        } else if (quality == null) {
            copyMediaToCache(model, listener)
        } else {
            // The tier value is the edge bound given to decodeSampledBitmap: 1080 for STANDARD and
            // 1440 for HIGH.
            val tier = when (quality) {
                CompressQuality.STANDARD -> ImageSizeTarget(1080)
                CompressQuality.HIGH -> ImageSizeTarget(1440)
            }
            compressAndSaveImage(model, tier, listener)
        }
    }

    private suspend fun processEditedImage(
        model: AlbumMediaModel,
        bitmap: Bitmap,
        quality: CompressQuality?,
        listener: ElneTiaMediaProcessListener,
    ) {
        val startTime = System.currentTimeMillis()

        withContext(Dispatchers.Main) {
            reportProgressHalf(listener, model)
        }

        // With no quality, the edited bitmap is saved at its own size. Otherwise it is scaled to
        // the same 1080 or 1440 bound used for unedited images.
        val bitmapToSave = if (quality == null) {
            bitmap
        } else {
            val sizeTarget = when (quality) {
                CompressQuality.STANDARD -> ImageSizeTarget(1080)
                CompressQuality.HIGH -> ImageSizeTarget(1440)
            }
            MediaFileUtils.scaleBitmap(bitmap, sizeTarget.size)
        }

        val saveFile = MediaFileUtils.saveBitmapToFile(
            bitmap = bitmapToSave,
            fileName = model.mediaName,
            context = appContext,
            quality = 90,
            fileExtension = ".jpg",
        )

        // Only a new bitmap made by scaleBitmap is recycled here. The edited bitmap passed in
        // stays with the model, and it is kept when scaling returns the same instance.
        if (bitmapToSave != bitmap) {
            bitmapToSave.recycle()
        }

        if (saveFile == null) {
            Log.e(TAG, "Save edited image failed: name=${model.mediaName}")
            withContext(Dispatchers.Main) {
                reportProgressFailed(listener, model)
            }
            return
        }

        // isOrigin false marks the path as a re-encoded JPEG rather than the original file.
        model.mediaPath = saveFile
        model.isOrigin = false

        val costTime = System.currentTimeMillis() - startTime
        Log.i(TAG, "processEditedImage cost time $costTime")
        // Done is never reported sooner than 100 ms after start. For example, a cost of 30 ms adds
        // a 70 ms delay before reportProgressDone.
        if (costTime < 100) {
            delay(100 - costTime)
        }
        withContext(Dispatchers.Main) {
            reportProgressDone(listener, model)
        }

        Log.i(TAG, "Edited image saved: name=${model.mediaName}, path=$saveFile")
    }

    private suspend fun compressAndSaveImage(
        model: AlbumMediaModel,
        sizeTarget: ImageSizeTarget,
        listener: ElneTiaMediaProcessListener,
    ) {
        // Progress is reported in steps: a tenth before decoding, half after a successful decode,
        // then done after saving.
        withContext(Dispatchers.Main) {
            reportProgressTenth(listener, model)
        }

        // Every failure in decoding or saving falls back to copying the original file, so the
        // listener still gets exactly one completion call; cancellation is passed on.
        try {
            val compressedBitmap = decodeSampledBitmap(model.uri, sizeTarget.size)
            if (compressedBitmap == null) {
                Log.w(TAG, "Image decode failed, fallback to copy: name=${model.mediaName}")
                copyMediaToCache(model, listener)
                return
            }

            withContext(Dispatchers.Main) {
                reportProgressHalf(listener, model)
            }

            val saveFile = MediaFileUtils.saveBitmapToFile(
                bitmap = compressedBitmap,
                fileName = model.mediaName,
                context = appContext,
                quality = 90,
                fileExtension = ".jpg",
            )
            // The decoded bitmap is recycled whether or not the save succeeded, because only the
            // file path is kept.
            compressedBitmap.recycle()

            if (saveFile == null) {
                Log.e(TAG, "Save compressed image failed, fallback to copy: name=${model.mediaName}")
                copyMediaToCache(model, listener)
                return
            }

            model.mediaPath = saveFile
            model.isOrigin = false

            withContext(Dispatchers.Main) {
                reportProgressDone(listener, model)
            }
        } catch (error: Throwable) {
            // Cancellation is rethrown so that a cancelled coroutine stops here instead of
            // starting a copy.
            if (error is CancellationException) throw error
            Log.e(
                TAG,
                "Image compression failed: ${error.message}, fallback to copy, name=${model.mediaName}"
            )
            copyMediaToCache(model, listener)
        }
    }

    private suspend fun copyMediaToCache(
        model: AlbumMediaModel,
        listener: ElneTiaMediaProcessListener,
    ) {
        val copiedFile = MediaFileUtils.copyToCache(
            uri = model.uri,
            fileName = model.mediaName,
            context = appContext,
        )

        if (copiedFile == null) {
            Log.e(TAG, "Copy media to cache failed, name=${model.mediaName}")
            withContext(Dispatchers.Main) {
                reportProgressFailed(listener, model)
            }
            return
        }

        // isOrigin true marks the cached file as an unchanged copy of the source.
        model.mediaPath = copiedFile.absolutePath
        model.isOrigin = true

        withContext(Dispatchers.Main) {
            reportProgressDone(listener, model)
        }

        Log.i(TAG, "Media copy completed: name=${model.mediaName}")
    }

    /** 按采样率解码，再按 [maxEdge] 缩放；[maxEdge] 不大于 0 时按原尺寸解码 */
    private fun decodeSampledBitmap(uri: Uri, maxEdge: Int): Bitmap? {
        val boundsOptions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The bounds pass reads only the dimensions. If the stream cannot be opened or decoded,
        // outWidth and outHeight stay non-positive and the method returns null.
        appContext.contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, boundsOptions)
        }

        val rawWidth = boundsOptions.outWidth
        val rawHeight = boundsOptions.outHeight
        if (rawWidth <= 0 || rawHeight <= 0) return null
        if (maxEdge <= 0) {
            return MediaFileUtils.decodeBitmap(context = appContext, uri = uri, options = null)
        }

        val minEdge = minOf(rawWidth, rawHeight)
        var sampleSize = 1
        // The sample size doubles while the shorter side still stays at or above maxEdge after
        // sampling, so scaling never has to enlarge. For 4000×3000 and 1080: 3000/2 = 1500 ≥ 1080
        // gives 2, then 3000/4 = 750 stops. The decode is about 2000×1500, which is then scaled.
        if (minEdge > maxEdge) {
            while (minEdge / (sampleSize * 2) >= maxEdge) {
                sampleSize *= 2
            }
        }

        val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        val decoded = MediaFileUtils.decodeBitmap(context = appContext, uri = uri, options = decodeOptions)
        if (decoded == null) return null

        // The sampled bitmap is recycled once scaling has made a new one.
        return MediaFileUtils.scaleBitmap(decoded, maxEdge).also { if (it !== decoded) decoded.recycle() }
    }

    companion object {
        private const val TAG = "ElneTia-Processor"
    }

}
