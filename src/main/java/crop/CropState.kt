/*
 * A crop rectangle plus rotation in degrees, defaulting to the unit rectangle.
 */
package crop

import android.graphics.RectF

data class CropState(
    val cropRect: RectF = RectF(0f, 0f, 1f, 1f),
    val rotation: Int = 0,
)
