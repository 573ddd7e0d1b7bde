package brush

/**
 * What a stroke paints: colour lines, or the pixelated image.
 */
enum class BrushMode {
    GRAFFITI,
    MOSAIC
}
