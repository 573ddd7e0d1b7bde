package elnetia

import io.trtc.tuikit.albumpickercore.api.AlbumMediaModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ConfigLoadSuspend(
    private val owner: ElneTiaViewModel,
    private val forceReload: Boolean,
    private val sourceFilter: Boolean,
) : suspend (CoroutineScope) -> List<AlbumMediaModel> {
    override suspend operator fun invoke(scope: CoroutineScope): List<AlbumMediaModel> {
        // The load runs on Dispatchers.Default with a ConfigLoadComputation element, passing 120
        // as given. A null result becomes an empty list, so callers never receive null.
        return withContext(Dispatchers.Default, ConfigLoadComputation(sourceFilter, owner.repositoryLazy.value, 120, forceReload)) ?: emptyList()
    }
}

internal suspend fun CoroutineScope.configLoadSuspend(
    viewModel: ElneTiaViewModel,
    includeImages: Boolean,
    includeVideos: Boolean
): List<AlbumMediaModel> = ConfigLoadSuspend(viewModel, includeVideos, includeImages)(this)
