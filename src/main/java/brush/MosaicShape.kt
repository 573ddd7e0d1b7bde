package brush

/**
 * A mosaic stroke follows the finger (BRUSH) or fills the rectangle between two corners.
 */
enum class MosaicShape {
    BRUSH,
    RECTANGLE
}
