/*
 * Pans the content with one-finger drags by offsetting the layout's content bounds and laying it
 * out again. It stays idle while the scaling flag is set during a pinch.
 */
package editor.controls

import android.view.GestureDetector
import android.view.MotionEvent
import kotlin.math.abs

internal class PanGestureListener(
    private val zoomLayout: ZoomLayout
) : GestureDetector.SimpleOnGestureListener() {

    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        if (zoomLayout.scaling) return true
        // A single step over 300 px on either axis is consumed but not applied.
        if (abs(distanceX) > 300f || abs(distanceY) > 300f) return true

        zoomLayout.contentRect?.let {
            zoomLayout.contentBounds.offset(-distanceX, -distanceY)
            zoomLayout.updateContentLayout()
        }
        return false
    }

    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent,
        velocityX: Float,
        velocityY: Float
    ): Boolean = true
}
