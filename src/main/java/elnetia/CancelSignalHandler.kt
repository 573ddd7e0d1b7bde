/*
 * Cancels the wrapped CancellationSignal on every invocation and ignores the throwable passed in.
 */
package elnetia

import android.os.CancellationSignal

internal class CancelSignalHandler(
    private val signal: CancellationSignal
) : (Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {
        signal.cancel()
    }
}
