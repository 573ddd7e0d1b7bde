package elnetia

import io.trtc.tuikit.albumpickercore.api.AlbumMediaModel
import kotlinx.coroutines.CoroutineScope

/** 调用仓库的 loadMedia(forceReload, silentRefresh) 并返回其结果 */
class ConfigRefreshSuspend(
    private val owner: ElneTiaViewModel,
    private val forceReload: Boolean,
    private val silentRefresh: Boolean,
) : suspend (CoroutineScope) -> Any? {
    /**
     * The repository is resolved from the lazy holder at call time, not when this object is built.
     */
    override suspend operator fun invoke(scope: CoroutineScope): Any? {
        val repo = owner.repositoryLazy.value
        return repo.loadMedia(forceReload, silentRefresh)
    }
}

@Suppress("UNCHECKED_CAST")
internal suspend fun CoroutineScope.configRefreshSuspend(
    viewModel: ElneTiaViewModel,
    includeImages: Boolean,
    includeVideos: Boolean
): List<AlbumMediaModel> =
    ConfigRefreshSuspend(viewModel, includeVideos, includeImages)(this) as? List<AlbumMediaModel> ?: emptyList()
