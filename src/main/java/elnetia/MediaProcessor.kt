package elnetia

import android.content.Context
import android.util.Log
import io.trtc.tuikit.albumpickercore.api.AlbumMediaModel
import io.trtc.tuikit.albumpickercore.api.ElneTiaMediaProcessListener
import io.trtc.tuikit.albumpickercore.api.CompressQuality
import io.trtc.tuikit.albumpickercore.api.SelectedMediaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext

/**
 * Media processor that coordinates the compression pipeline.
 *
 * This class is responsible for:
 * - Receiving media models to process
 * - Delegating each media model to AlbumMediaProcessor
 * - Ensuring all media processing completes before notifying the listener
 *
 * @param context Context passed to AlbumMediaProcessor
 */
class MediaProcessor(context: Context) {

    private val compressor = AlbumMediaProcessor(context)

    /**
     * Consumes the closed channel until it is drained; each media is awaited before the next
     * starts, so processing is strictly sequential.
     */
    internal suspend fun processChannel(
        channel: Channel<AlbumMediaModel>,
        transcodeQuality: CompressQuality?,
        videoMaxSizeMb: Int,
        processListener: ElneTiaMediaProcessListener
    ) {
        for (media in channel) {
            try {
                compressor.processMedia(
                    model = media,
                    quality = transcodeQuality,
                    maxFileSizeMB = videoMaxSizeMb,
                    listener = processListener
                )
            } catch (e: Throwable) {
                // Per-media error isolation
                Log.e("ElneTia", "processSelectedMedias: media processing failed, id=${media.id}, name=${media.mediaName}: ${e.message}")
                // A failed media still reports full progress with the error flag on the main thread,
                // so listeners counting finished items are not left waiting for it.
                withContext(Dispatchers.Main) {
                    ProcessNotifyLambda(processListener, media)(this)
                }
            }
        }
    }

    /**
     * Process selectedMediaItemList and notify progress via processListener.
     *
     * Main thread behavior:
     * - Listener callbacks from this class are invoked on the main thread.
     *
     * Processing:
     * - Medias are queued in a Channel and consumed one by one.
     * - Errors are isolated so one media failure does not stop other processing.
     *
     * @param selectedMediaItemList List of selected media items.
     * @param transcodeQuality Transcode quality; null sends the medias as they are (copied).
     * @param videoMaxSizeMb Maximum video file size in MB.
     * @param processListener Process progress listener.
     */
    suspend fun processSelectedMedias(
        selectedMediaItemList: List<SelectedMediaItem>,
        transcodeQuality: CompressQuality?,
        videoMaxSizeMb: Int,
        processListener: ElneTiaMediaProcessListener
    ) {
        // Only the media models are used; an empty list still reaches onMediaProcessed below.
        val medias = selectedMediaItemList.map { it.media }
        Log.i("ElneTia", "Process selected medias started: mediaCount=${medias.size}, transcodeQuality=$transcodeQuality")

        val channel = sendMediasToChannel(medias)
        // coroutineScope returns only after processChannel and any children it starts complete, so
        // the final callback follows all work.
        coroutineScope {
            CompressLauncherLambda(
                this@MediaProcessor,
                channel,
                transcodeQuality,
                videoMaxSizeMb,
                processListener
            )(this)
        }

        Log.i("ElneTia", "All medias processed: count=${medias.size}")
        // Runs after every media has either finished or failed; a cancellation thrown out of
        // processing skips this call.
        withContext(Dispatchers.Main) {
            ProcessedNotifyLambda(processListener)()
        }
    }

    private suspend fun sendMediasToChannel(
        medias: List<AlbumMediaModel>
    ): Channel<AlbumMediaModel> {
        // UNLIMITED capacity means send never suspends here, so filling the whole list before any
        // consumer runs cannot deadlock.
        val channel = Channel<AlbumMediaModel>(Channel.UNLIMITED)
        medias.forEach { channel.send(it) }
        // Closing lets the consuming for-loop end once the queued items are drained.
        channel.close()
        return channel
    }

}
