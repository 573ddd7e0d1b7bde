package app.edit.command

import app.edit.layer.LayerTransform
import app.edit.layer.LayerView

/**
 * Attaching applies after, detaching applies before, directly on the held layer.
 */
class LayerTransformCommand(
    val layer: LayerView,
    val before: LayerTransform,
    val after: LayerTransform,
) : EditorAttachment {

    override fun attachEditor(context: EditorHost) {
        layer.applyTransform(after)
    }

    override fun detachEditor(context: EditorHost) {
        layer.applyTransform(before)
    }
}
