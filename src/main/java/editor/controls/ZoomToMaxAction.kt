/*
 * End action that pins the layout's scale to the 3x cap.
 */
package editor.controls

internal class ZoomToMaxAction(
    private val zoomLayout: ZoomLayout
) : () -> Unit {
    override fun invoke() {
        zoomLayout.scale = 3.0f
    }
}
