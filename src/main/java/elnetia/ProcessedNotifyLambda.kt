/*
 * Calling the object tells the listener, if one is set, that media processing has finished.
 */
package elnetia

import io.trtc.tuikit.albumpickercore.api.ElneTiaMediaProcessListener

class ProcessedNotifyLambda(private val listener: ElneTiaMediaProcessListener?) {
    operator fun invoke() {
        listener?.onMediaProcessed()
    }
}
