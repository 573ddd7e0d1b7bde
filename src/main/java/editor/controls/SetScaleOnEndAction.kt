/*
 * End action that stores the target scale once an animation finishes.
 */
package editor.controls

internal class SetScaleOnEndAction(
    private val zoomLayout: ZoomLayout,
    private val targetScale: Float
) : () -> Unit {
    override fun invoke() {
        zoomLayout.scale = targetScale
    }
}
