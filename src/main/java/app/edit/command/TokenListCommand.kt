/*
 * Records a group of strokes that were removed together: attaching removes each listed token from
 * the draw view again, and detaching adds them all back. The view is invalidated once per token.
 */
package app.edit.command

import brush.BrushPathToken

class TokenListCommand(
    val tokens: List<BrushPathToken>
) : EditorAttachment {

    override fun attachEditor(editorHost: EditorHost) {
        tokens.forEach {
            val brushDrawView = editorHost.brushDrawView
            brushDrawView.strokes.remove(it)
            brushDrawView.invalidate()
        }
    }

    override fun detachEditor(editorHost: EditorHost) {
        tokens.forEach {
            val brushDrawView = editorHost.brushDrawView
            brushDrawView.strokes.add(it)
            brushDrawView.invalidate()
        }
    }
}
