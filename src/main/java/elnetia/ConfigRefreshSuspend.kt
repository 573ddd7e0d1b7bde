package elnetia

import kotlinx.coroutines.CoroutineScope

/** 调用仓库的 loadMedia(forceReload, silentRefresh) 并返回其结果 */
class ConfigRefreshSuspend(
    private val owner: ConfigHolder,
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
