package app.elnetia.ui

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/**
 * Clips the popup panel to its bounds with rounded corners of radius pixels.
 */
class RoundedOutlineProvider(private val radius: Float) : ViewOutlineProvider() {

    override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(0, 0, view.width, view.height, radius)
    }
}
