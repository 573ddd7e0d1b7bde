package elnetia

import io.trtc.tuikit.albumpickercore.api.AlbumMediaModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The first media load: null when the repository does not answer within timeoutSeconds.
 */
class ConfigLoadComputation(
    private val includeImages: Boolean,
    private val repo: MediaLoader,
    private val timeoutSeconds: Int,
    private val includeVideos: Boolean,
) : suspend (CoroutineScope) -> List<AlbumMediaModel>? {
    override suspend fun invoke(scope: CoroutineScope): List<AlbumMediaModel>? {
        return withTimeoutOrNull(timeoutSeconds * 1000L) {
            repo.loadMedia(includeVideos, includeImages)
        }
    }
}
