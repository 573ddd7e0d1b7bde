/*
 * Loads one thumbnail into an ImageView, through loader.fetchThumbnail when fromCache is true and
 * otherwise through FetchBitmapCoroutine on decodeDispatcher. Both paths share one
 * CancellationSignal. The bitmap is set only if the scope is still active afterwards, and a result
 * that is not a bitmap leaves the view unchanged.
 */
package elnetia

import android.net.Uri
import android.widget.ImageView
import io.trtc.tuikit.albumpickercore.api.ElneTiaMediaType
import android.os.CancellationSignal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal class ImageLoadCoroutine(
    private val fromCache: Boolean,
    private val loader: ImageLoader,
    private val key: String,
    private val uri: Uri,
    private val mediaType: ElneTiaMediaType,
    private val imageView: ImageView
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val signal = CancellationSignal()
        // Cancels the signal once this job completes or is cancelled, so the decode sees the
        // cancellation.
        scope.coroutineContext[Job]?.invokeOnCompletion(CancelSignalHandler(signal))
        val result = if (fromCache) {
            loader.fetchThumbnail(key, uri, mediaType, signal)
        } else {
            withContext(loader.decodeDispatcher, FetchBitmapCoroutine(loader, key, uri, mediaType, signal))
        }
        if (!scope.isActive) {
            return
        }
        if (result is BitmapResult) {
            imageView.setImageBitmap(result.bitmap)
        }
    }
}
