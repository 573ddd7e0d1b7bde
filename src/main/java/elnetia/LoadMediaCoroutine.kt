package elnetia

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Loads the media once unless a load is already running, then rescans after a short delay
 * and rebuilds the albums. Any failure is logged.
 */
internal suspend fun loadMediaCoroutine(
    viewModel: ElneTiaViewModel,
    includeImages: Boolean,
    includeVideos: Boolean
) {
    try {
        // The flag is only set here and never cleared in this function, so after the first call
        // later calls skip straight to the rescan.
        if (!viewModel.loading) {
            viewModel.loading = true
            val mediaList = withContext(Dispatchers.IO) {
                configLoadSuspend(viewModel, includeImages, includeVideos)
            }
            withContext(Dispatchers.Default) {
                buildAlbumsCoroutine(viewModel, mediaList, includeImages, includeVideos)
            }
        }
        // Rescan after a short delay
        delay(500)
        val freshList = withContext(Dispatchers.IO) {
            configRefreshSuspend(viewModel, includeImages, includeVideos)
        }
        withContext(Dispatchers.Default) {
            buildAlbumsCoroutine(viewModel, freshList, includeImages, includeVideos)
        }
    } catch (e: Throwable) {
        Log.e("ElneTiaStoreImpl", "Load media failed: ${e.message}")
    }
}
