package elnetia

/**
 * Longest edge, in pixels, that a processed image may keep.
 */
class ImageSizeTarget(val size: Int)
