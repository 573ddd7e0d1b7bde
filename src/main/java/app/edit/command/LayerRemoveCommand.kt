package app.edit.command

import app.edit.layer.LayerView

/**
 * Mirror of LayerAddCommand: attaching removes the layer, detaching restores it.
 */
class LayerRemoveCommand(
    val layer: LayerView
) : EditorAttachment {

    override fun attachEditor(context: EditorHost) {
        context.floatLayerContainer.removeLayer(layer)
    }

    override fun detachEditor(context: EditorHost) {
        context.floatLayerContainer.restoreLayer(layer)
    }
}
