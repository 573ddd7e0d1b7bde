package elnetia

import io.trtc.tuikit.albumpickercore.api.AlbumMediaModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ConfigLoadSuspend(
    private val owner: ElneTiaViewModel,
    private val includeVideos: Boolean,
    private val includeImages: Boolean,
) : suspend (CoroutineScope) -> List<AlbumMediaModel> {
    override suspend operator fun invoke(scope: CoroutineScope): List<AlbumMediaModel> {
        // The load runs the ConfigLoadComputation on Dispatchers.Default with a 120 s timeout. A null
        // result becomes an empty list, so callers never receive null.
        return withContext(Dispatchers.Default, ConfigLoadComputation(includeImages, owner.repositoryLazy.value, 120, includeVideos)) ?: emptyList()
    }
}

internal suspend fun CoroutineScope.configLoadSuspend(
    viewModel: ElneTiaViewModel,
    includeImages: Boolean,
    includeVideos: Boolean
): List<AlbumMediaModel> = ConfigLoadSuspend(viewModel, includeVideos, includeImages)(this)
