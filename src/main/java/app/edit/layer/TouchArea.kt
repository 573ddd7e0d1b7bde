package app.edit.layer

/**
 * Part of a layer that a touch lands on.
 */
enum class TouchArea {
    IMAGE,
    OUTSIDE,
    ROTATE,
    DELETE
}
