/*
 * End action that sets the layout's scale to a fixed value.
 */
package editor.controls

internal class SetScaleAction(
    private val zoomLayout: ZoomLayout,
    private val scale: Float
) : () -> Unit {
    override fun invoke() {
        zoomLayout.scale = scale
    }
}
