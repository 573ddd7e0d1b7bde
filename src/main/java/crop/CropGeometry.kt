/*
 * Computes where the whole unit image should be drawn so that a normalized cropRect fills the
 * view. The available space swaps width and height at 90 or 270 degrees and is centred. It returns
 * null when any size is zero or negative.
 */
package crop

import android.graphics.RectF

internal object CropGeometry {
    fun fitRectForRotation(
        viewWidth: Float,
        viewHeight: Float,
        cropRect: RectF,
        rotation: Int,
    ): RectF? {
        if (viewWidth <= 0f || viewHeight <= 0f || cropRect.width() <= 0f || cropRect.height() <= 0f) return null
        val normalizedRotation = ((rotation % 360) + 360) % 360
        val isQuarterTurn = normalizedRotation == 90 || normalizedRotation == 270
        val targetWidth = if (isQuarterTurn) viewHeight else viewWidth
        val targetHeight = if (isQuarterTurn) viewWidth else viewHeight
        val scaleX = targetWidth / cropRect.width()
        val scaleY = targetHeight / cropRect.height()
        val dx = (viewWidth - targetWidth) / 2f - cropRect.left * scaleX
        val dy = (viewHeight - targetHeight) / 2f - cropRect.top * scaleY
        // Example: a 1000x2000 view with crop (0.25,0.25,0.75,0.75) at 0 degrees scales by 2000
        // and 4000, giving (-500,-1000,1500,3000).
        return RectF(dx, dy, dx + scaleX, dy + scaleY)
    }
}
