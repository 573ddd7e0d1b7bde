/*
 * Turns pinch gestures into zoom and pan of the layout's content. onScaleBegin cancels any snap
 * animation, raises the scaling flag and records the focus. Each onScale damps and clamps the
 * factor, scales the bounds around the focus, adds focus movement as a pan and lays out again.
 * When the limit is the initial rect, it then pushes the content back to cover that rect.
 * onScaleEnd lowers the flag only 200 ms later.
 */
package editor.controls

import android.view.ScaleGestureDetector
import kotlin.math.abs

internal class ScaleGestureListener(
    private val zoomLayout: ZoomLayout
) : ScaleGestureDetector.OnScaleGestureListener {

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        val currentScaleFactor = detector.scaleFactor
        if (currentScaleFactor.isNaN() || currentScaleFactor.isInfinite()) return true

        val dampingFactor = 0.85f
        // Damping weakens each step, so a raw factor of 1.2 becomes 1 + 0.2 * 0.85 = 1.17.
        var effectiveScaleFactor = 1.0f + (currentScaleFactor - 1.0f) * dampingFactor

        val projectedScale = zoomLayout.scale * effectiveScaleFactor
        // Zoom stays between this minimum and 4. At scale 0.6 a factor of 0.8 would give 0.48, so
        // it becomes 0.5 / 0.6 ≈ 0.83 to land exactly on 0.5.
        val minScale = if (zoomLayout.limitRect == zoomLayout.initContentLayout) 0.5f else 0.1f
        when {
            projectedScale < minScale -> {
                effectiveScaleFactor = minScale / zoomLayout.scale
            }

            projectedScale > 4f -> {
                effectiveScaleFactor = 4f / zoomLayout.scale
            }
        }

        // Focus movement since the last event becomes a pan, so two fingers can drag while
        // pinching.
        val panDx = detector.focusX - zoomLayout.lastFocusX
        val panDy = detector.focusY - zoomLayout.lastFocusY
        var touchX = detector.focusX
        var touchY = detector.focusY

        if (zoomLayout.contentRect != null) {
            // Each edge x maps to x * f + focus * (1 - f), which keeps the point under the focus
            // fixed.
            if (abs(effectiveScaleFactor - 1.0f) >= 0.0001f) {
                zoomLayout.contentBounds.set(
                    zoomLayout.contentBounds.left * effectiveScaleFactor + touchX - touchX * effectiveScaleFactor,
                    zoomLayout.contentBounds.top * effectiveScaleFactor + touchY - touchY * effectiveScaleFactor,
                    zoomLayout.contentBounds.right * effectiveScaleFactor + touchX - touchX * effectiveScaleFactor,
                    zoomLayout.contentBounds.bottom * effectiveScaleFactor + touchY - touchY * effectiveScaleFactor
                )
                zoomLayout.scale *= effectiveScaleFactor
            }
            if (panDx != 0.0f || panDy != 0.0f) {
                zoomLayout.contentBounds.offset(panDx, panDy)
            }
            zoomLayout.updateContentLayout()
        }

        zoomLayout.lastFocusX = detector.focusX
        zoomLayout.lastFocusY = detector.focusY

        if (zoomLayout.limitRect == zoomLayout.initContentLayout) {
            zoomLayout.initContentLayout?.let { limit ->
                var correctionDx = 0.0f
                var correctionDy = 0.0f

                // On an axis at least as large as the limit, an edge that has moved inside the
                // limit is pulled back onto it. Smaller axes are left free.
                if (zoomLayout.contentBounds.width() >= limit.width()) {
                    correctionDx = when {
                        zoomLayout.contentBounds.left > limit.left -> limit.left - zoomLayout.contentBounds.left
                        zoomLayout.contentBounds.right < limit.right -> limit.right - zoomLayout.contentBounds.right
                        else -> 0f
                    }
                }

                if (zoomLayout.contentBounds.height() >= limit.height()) {
                    correctionDy = when {
                        zoomLayout.contentBounds.top > limit.top -> limit.top - zoomLayout.contentBounds.top
                        zoomLayout.contentBounds.bottom < limit.bottom -> limit.bottom - zoomLayout.contentBounds.bottom
                        else -> 0f
                    }
                }

                if (correctionDx != 0.0f || correctionDy != 0.0f) {
                    zoomLayout.contentBounds.offset(correctionDx, correctionDy)
                    zoomLayout.updateContentLayout()
                }
            }
        }
        // Returning true makes ScaleGestureDetector measure the next factor from this event.
        return true
    }

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        zoomLayout.cancelAnimation()
        zoomLayout.scaling = true
        zoomLayout.lastFocusX = detector.focusX
        zoomLayout.lastFocusY = detector.focusY
        return true
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
        // Delaying the reset keeps one-finger scrolls ignored briefly after the pinch ends.
        zoomLayout.handler?.postDelayed({ resetScaling(zoomLayout) }, 200)
    }

    companion object {
        private fun resetScaling(zoomLayout: ZoomLayout) {
            zoomLayout.scaling = false
        }
    }
}
