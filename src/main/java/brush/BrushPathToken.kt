package brush

import android.graphics.PointF

/**
 * Points are normalized to the image rect; stroke width is a ratio, not pixels.
 */
data class BrushPathToken(
    val points: List<PointF>,
    val color: Int,
    val strokeWidthRatio: Float,
    val mode: BrushMode,
    val mosaicShape: MosaicShape
)
