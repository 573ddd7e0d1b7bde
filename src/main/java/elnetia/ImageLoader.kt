/*
 * Loads 256-pixel thumbnails for media content URIs into ImageViews, first from an in-memory
 * bitmap cache and otherwise from a coroutine launched on the main thread. That coroutine goes
 * through fetchThumbnail, which waits for one of a few load permits and runs decodeThumbnail on a
 * bounded IO dispatcher. decodeThumbnail tries the platform thumbnail service first and, for
 * images only, falls back to decoding the stream itself. pendingKeys stops a second load of a key
 * already in flight, and the view's tag stops a finished load from drawing into a view that has
 * since been bound to another key.
 */
package elnetia

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.provider.MediaStore
import android.util.Size
import android.widget.ImageView
import io.trtc.tuikit.albumpickercore.api.ElneTiaMediaType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

class ImageLoader(
    context: Context,
) {
    private val contentResolver = context.applicationContext.contentResolver
    /**
     * SupervisorJob keeps one failed load from cancelling the others, and Main.immediate lets a
     * launched load start at once when the caller is already on the main thread.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val threadCount = Runtime.getRuntime().availableProcessors()
    /**
     * Clamped to 4..8 threads: 2 cores gives 4 and 12 cores gives 8.
     */
    private val loadDispatcher = Dispatchers.IO.limitedParallelism(threadCount.coerceIn(4, 8))
    internal val decodeDispatcher = Dispatchers.IO.limitedParallelism(threadCount.coerceIn(4, 8))
    /**
     * Half the cores, clamped to 2..4: 6 cores gives 3 concurrent decodes and 16 cores gives 4.
     */
    internal val loadPermits = Semaphore((threadCount / 2).coerceIn(2, 4))
    private val pendingKeys = ConcurrentHashMap.newKeySet<String>()
    /**
     * An eighth of the max heap counted in KiB: a 256 MiB heap gives 262144 / 8 = 32768.
     */
    internal val memoryCache = BitmapLruCache(
        ((Runtime.getRuntime().maxMemory() / 1024).toInt()) / 8,
    )
    internal val failedKeys = ConcurrentHashMap.newKeySet<String>()

    /**
     * Returns CancelledResult only when the signal was cancelled during the Q+ platform call, and
     * FailedResult when every available path yields no bitmap.
     */
    internal fun decodeThumbnail(
        uri: Uri,
        type: ElneTiaMediaType,
        signal: CancellationSignal,
    ): LoadResult {
        val isVideo = type == ElneTiaMediaType.VIDEO
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                val thumbnail = contentResolver.loadThumbnail(uri, Size(256, 256), signal)
                return BitmapResult(thumbnail)
            } catch (_: Exception) {
                // A video that the platform call cannot thumbnail gives up here, because
                // BitmapFactory cannot decode a video stream.
                if (signal.isCanceled) return CancelledResult
                if (isVideo) return FailedResult
            }
        } else {
            // A URI whose last path segment is not a numeric id gives null, and so no legacy
            // thumbnail lookup.
            val id = runCatching { ContentUris.parseId(uri) }.getOrNull()
            val thumbnail = if (id != null) {
                val options = BitmapFactory.Options().apply {
                    inPreferredConfig = Bitmap.Config.RGB_565
                }
                if (type == ElneTiaMediaType.VIDEO) {
                    MediaStore.Video.Thumbnails.getThumbnail(contentResolver, id, MediaStore.Video.Thumbnails.MINI_KIND, options)
                } else {
                    MediaStore.Images.Thumbnails.getThumbnail(contentResolver, id, MediaStore.Images.Thumbnails.MINI_KIND, options)
                }
            } else {
                null
            }
            if (thumbnail != null) return BitmapResult(thumbnail)
            if (isVideo) return FailedResult
        }

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // Only the bounds are read first; the sides stay non-positive when the stream cannot be
        // opened or decoded.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return FailedResult
        // Largest power-of-two sample size that keeps both sides at least 256px.
        var sample = 1
        var width = bounds.outWidth
        var height = bounds.outHeight
        // For 4000x3000, the loop halves to 2000x1500, 1000x750 and 500x375, then stops because
        // 250 < 256, giving sample 8.
        while (width / 2 >= 256 && height / 2 >= 256) {
            sample *= 2
            width /= 2
            height /= 2
        }
        val options = BitmapFactory.Options().apply {
            inSampleSize = sample
            // RGB_565 uses half the memory of ARGB_8888 but has no alpha.
            inPreferredConfig = Bitmap.Config.RGB_565
        }
        val bitmap = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        return bitmap?.let { BitmapResult(it) } ?: FailedResult
    }

    internal suspend fun fetchThumbnail(
        key: String,
        uri: Uri,
        type: ElneTiaMediaType,
        signal: CancellationSignal,
    ): LoadResult {
        // Suspends until a permit is free, so at most the permit count of decodes start together.
        loadPermits.acquire()
        // Atomic, as the timeout on the main thread and the decode's end may race to release.
        val released = AtomicBoolean(false)
        // Frees the permit if decoding holds it for too long.
        val releaseJob = scope.launch {
            delay(MAX_LOAD_PERMIT_HOLD_MILLIS)
            if (released.compareAndSet(false, true)) {
                loadPermits.release()
            }
        }
        return try {
            withContext(decodeDispatcher) {
                decodeThumbnail(uri, type, signal)
            }
        } finally {
            // Cancelling the timer stops it from releasing a permit that this call no longer
            // holds.
            releaseJob.cancel()
            if (released.compareAndSet(false, true)) {
                loadPermits.release()
            }
        }
    }

    /**
     * Returns null when the cache hit or an in-flight load of the same key meant no new job was
     * launched.
     */
    fun bindThumbnail(
        imageView: ImageView,
        key: String,
        uri: Uri,
        type: ElneTiaMediaType,
        placeholderRes: Int,
    ): Job? {
        imageView.tag = key
        val cached = memoryCache[key]
        if (cached != null) {
            imageView.setImageBitmap(cached)
            return null
        }
        // No second load starts, so this view keeps the placeholder until a later bind finds the
        // bitmap in the cache.
        if (pendingKeys.contains(key)) {
            imageView.setImageResource(placeholderRes)
            return null
        }
        imageView.setImageResource(placeholderRes)
        val isVideo = type == ElneTiaMediaType.VIDEO
        return scope.launch {
            val signal = CancellationSignal()
            // Cancelling the returned job also cancels the signal, which aborts loadThumbnail.
            coroutineContext.job.invokeOnCompletion { signal.cancel() }
            pendingKeys.add(key)
            val result = try {
                // Image loads run on loadDispatcher, while video loads stay on the main context;
                // fetchThumbnail itself moves the decode onto decodeDispatcher in both cases.
                val loaded = if (isVideo) {
                    fetchThumbnail(key, uri, type, signal)
                } else {
                    withContext(loadDispatcher) { fetchThumbnail(key, uri, type, signal) }
                }
                // Only bitmaps are cached, so a failed or cancelled key is tried again on the next
                // bind.
                if (loaded is BitmapResult) memoryCache.put(key, loaded.bitmap)
                loaded
            } catch (_: CancellationException) {
                CancelledResult
            } catch (_: Exception) {
                FailedResult
            } finally {
                pendingKeys.remove(key)
            }
            // The tag is compared by reference, so binding the view with any other String object,
            // even an equal one, counts as a rebind and drops this result.
            if (imageView.tag !== key || !currentCoroutineContext().isActive) return@launch
            when (result) {
                is BitmapResult -> imageView.setImageBitmap(result.bitmap)
                FailedResult, CancelledResult -> Unit
            }
        }
    }

    companion object {
        private const val MAX_LOAD_PERMIT_HOLD_MILLIS = 1000L
    }
}
