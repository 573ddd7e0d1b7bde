package elnetia

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Returns a loadSemaphore permit one second later unless the shared flag shows it was already
 * returned.
 */
internal class ReleaseDelayedLambda(
    private val released: Ref.BooleanRef,
    private val loader: ImageLoader
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(1000L)
        // Release only once, even if another path already released it
        if (!released.element) {
            // Flag is set before release so a second path sees it and does not release twice.
            released.element = true
            loader.loadPermits.release()
        }
    }
}
