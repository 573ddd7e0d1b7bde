package app.edit.command

import brush.BrushPathToken

class TokenListCommand(
    val tokens: List<BrushPathToken>
) : EditorAttachment {

    /**
     * Attaching removes every token from strokes and detaching adds them back, the reverse of
     * TokenCommand.
     */
    override fun attachEditor(context: EditorHost) {
        tokens.forEach {
            val brushDrawView = context.brushDrawView
            brushDrawView.strokes.remove(it)
            brushDrawView.invalidate()
        }
    }

    override fun detachEditor(context: EditorHost) {
        tokens.forEach {
            val brushDrawView = context.brushDrawView
            brushDrawView.strokes.add(it)
            brushDrawView.invalidate()
        }
    }
}
