/*
 * Replays a crop edit: attaching applies the after state to the editor host, and detaching
 * restores the before state.
 */
package app.edit.command

import crop.CropState

class CropCommand(
    val beforeState: CropState,
    val afterState: CropState,
) : EditorAttachment {
    override fun attachEditor(editorHost: EditorHost) {
        editorHost.applyCropState(afterState)
    }

    override fun detachEditor(editorHost: EditorHost) {
        editorHost.applyCropState(beforeState)
    }
}
