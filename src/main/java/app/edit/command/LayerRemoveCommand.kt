/*
 * Records removing one layer, the inverse of the add: attaching removes it from the container, and
 * detaching restores it.
 */
package app.edit.command

import app.edit.layer.LayerView

class LayerRemoveCommand(
    val layer: LayerView
) : EditorAttachment {

    override fun attachEditor(editorHost: EditorHost) {
        editorHost.floatLayerContainer.removeLayer(layer)
    }

    override fun detachEditor(editorHost: EditorHost) {
        editorHost.floatLayerContainer.restoreLayer(layer)
    }
}
