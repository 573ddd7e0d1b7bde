/*
 * Reloads media for the view model as a callable suspend object. Invoking it reads the lazily
 * created repository and returns loadMedia's list directly, on the caller's dispatcher.
 */
package elnetia

import io.trtc.tuikit.albumpickercore.api.AlbumMediaModel
import kotlinx.coroutines.CoroutineScope

/** 调用仓库的 loadMedia(includeVideos, includeImages) 并返回其结果 */
class ConfigRefreshSuspend(
    private val owner: ElneTiaViewModel,
    private val includeVideos: Boolean,
    private val includeImages: Boolean,
) : suspend (CoroutineScope) -> List<AlbumMediaModel> {
    override suspend operator fun invoke(scope: CoroutineScope): List<AlbumMediaModel> {
        val repo = owner.repositoryLazy.value
        return repo.loadMedia(includeVideos, includeImages)
    }
}

/**
 * The extension takes images before videos, while the constructor takes videos first, so the
 * arguments are swapped when passed.
 */
internal suspend fun CoroutineScope.configRefreshSuspend(
    viewModel: ElneTiaViewModel,
    includeImages: Boolean,
    includeVideos: Boolean
): List<AlbumMediaModel> =
    ConfigRefreshSuspend(viewModel, includeVideos, includeImages)(this)
