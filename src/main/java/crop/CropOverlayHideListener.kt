/*
 * At the end of the overlay's animation, clears its animating flag and animator, then redraws it.
 */
package crop

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

internal class CropOverlayHideListener(private val overlay: CropOverlayView) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        overlay.animating = false
        overlay.animator = null
        overlay.invalidate()
    }
}
