/*
 * Records adding one layer: attaching puts it back into the float layer container, and detaching
 * removes it again.
 */
package app.edit.command

import app.edit.layer.LayerView

class LayerAddCommand(
    val layer: LayerView
) : EditorAttachment {

    override fun attachEditor(editorHost: EditorHost) {
        editorHost.floatLayerContainer.restoreLayer(layer)
    }

    override fun detachEditor(editorHost: EditorHost) {
        editorHost.floatLayerContainer.removeLayer(layer)
    }
}
