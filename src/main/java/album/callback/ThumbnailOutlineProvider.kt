package album.callback

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/**
 * Clips a thumbnail to its bounds with rounded corners of cornerRadius pixels.
 */
open class ThumbnailOutlineProvider(private val cornerRadius: Float) : ViewOutlineProvider() {

    override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(0, 0, view.width, view.height, cornerRadius)
    }
}
