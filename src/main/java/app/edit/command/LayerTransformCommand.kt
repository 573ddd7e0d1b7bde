package app.edit.command

import app.edit.layer.FloatLayerContainer
import app.edit.layer.LayerTransform
import app.edit.layer.LayerView

/**
 * Attaching applies after, detaching applies before, directly on the held layer; the container
 * keeps the applied transform as the layer's saved state.
 */
class LayerTransformCommand(
    val layer: LayerView,
    val before: LayerTransform,
    val after: LayerTransform,
) : EditorAttachment {

    override fun attachEditor(editorHost: EditorHost) {
        layer.applyTransform(after)
        (layer.layerListener as FloatLayerContainer).saveLayerState(layer)
    }

    override fun detachEditor(editorHost: EditorHost) {
        layer.applyTransform(before)
        (layer.layerListener as FloatLayerContainer).saveLayerState(layer)
    }
}
