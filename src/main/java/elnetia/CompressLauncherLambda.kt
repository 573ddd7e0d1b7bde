/*
 * Each call starts one background job that drains the channel of album media through the
 * processor, using the stored quality, size limit and listener.
 */
package elnetia

import io.trtc.tuikit.albumpickercore.api.AlbumMediaModel
import io.trtc.tuikit.albumpickercore.api.ElneTiaMediaProcessListener
import io.trtc.tuikit.albumpickercore.api.CompressQuality
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class CompressLauncherLambda(
    private val processor: MediaProcessor,
    private val channel: Channel<AlbumMediaModel>,
    private val quality: CompressQuality?,
    private val maxFileSizeMB: Int,
    private val listener: ElneTiaMediaProcessListener
) {
    operator fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        // Every invoke launches a new coroutine on the IO dispatcher, so two calls run two
        // consumers of the same channel.
        scope.launch(Dispatchers.IO) {
            processor.processChannel(channel, quality, maxFileSizeMB, listener)
        }
    }
}
