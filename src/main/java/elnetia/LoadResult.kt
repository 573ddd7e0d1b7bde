package elnetia

/**
 * Outcome of one thumbnail load: a BitmapResult, or one of the two objects below.
 */
internal sealed class LoadResult

internal object FailedResult : LoadResult()

internal object CancelledResult : LoadResult()
