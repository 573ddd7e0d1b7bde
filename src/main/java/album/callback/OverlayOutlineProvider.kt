package album.callback

/**
 * Clips the delete overlay of a thumbnail to the thumbnail's rounded shape.
 */
class OverlayOutlineProvider(cornerRadius: Float) : ThumbnailOutlineProvider(cornerRadius)
