package brush

/**
 * Points are untyped; stroke width is a ratio, not pixels.
 */
data class BrushPathToken(
    val points: ArrayList<*>,
    val color: Int,
    val strokeWidthRatio: Float,
    val mode: BrushMode,
    val mosaicShape: MosaicShape
)
