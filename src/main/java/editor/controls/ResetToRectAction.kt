/*
 * End action that returns the layout to scale 1 and lays the content into the given rect.
 */
package editor.controls

import android.graphics.Rect

internal class ResetToRectAction(
    private val zoomLayout: ZoomLayout,
    private val rect: Rect
) : () -> Unit {
    override fun invoke() {
        zoomLayout.scale = 1.0f
        zoomLayout.setContentLayout(rect)
    }
}
