/*
 * Runs the given callback whenever an animation ends, which on Android also follows a cancel.
 */
package app.elnetia.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class AnimatorEndAdapter(
    private val callback: () -> Unit
) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        callback()
    }
}
