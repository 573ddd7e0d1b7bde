/*
 * Clears the layout's animator reference when an animation ends or is cancelled, then runs the end
 * action.
 */
package editor.controls

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

internal class AnimatorEndListener(
    private val zoomLayout: ZoomLayout,
    private val onEnd: () -> Unit
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        zoomLayout.animator = null
        onEnd()
    }
}
