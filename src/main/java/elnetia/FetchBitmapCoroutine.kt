/*
 * Decodes one thumbnail and records the outcome in the loader. It returns CancelledResult without
 * decoding when the scope is already inactive. A successful bitmap goes into memoryCache, and the
 * key of a FailedResult goes into failedKeys.
 */
package elnetia

import android.net.Uri
import android.os.CancellationSignal
import io.trtc.tuikit.albumpickercore.api.ElneTiaMediaType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal class FetchBitmapCoroutine(
    private val loader: ImageLoader,
    private val key: String,
    private val uri: Uri,
    private val mediaType: ElneTiaMediaType,
    private val signal: CancellationSignal
) : suspend (CoroutineScope) -> LoadResult {
    override suspend fun invoke(scope: CoroutineScope): LoadResult {
        if (!scope.isActive) {
            return CancelledResult
        }
        val result = try {
            loader.decodeThumbnail(uri, mediaType, signal)
        } catch (throwable: Throwable) {
            // A throw after the signal was cancelled counts as cancelled, so its key is not added
            // to failedKeys.
            if (signal.isCanceled) CancelledResult else FailedResult
        }
        if (result is BitmapResult) {
            loader.memoryCache.put(key, result.bitmap)
        } else if (result === FailedResult) {
            loader.failedKeys.add(key)
        }
        return result
    }
}
