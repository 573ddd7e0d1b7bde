package app.edit.command

import brush.BrushPathToken

class TokenCommand(
        val token: BrushPathToken
    ) : EditorAttachment {

        /**
         * Attaching adds the stroke and detaching removes it; each change invalidates the view so
         * it redraws.
         */
        override fun attachEditor(context: EditorHost) {
            val brushDrawView = context.brushDrawView
            brushDrawView.strokes.add(token)
            brushDrawView.invalidate()
        }

        override fun detachEditor(context: EditorHost) {
            val brushDrawView = context.brushDrawView
            brushDrawView.strokes.remove(token)
            brushDrawView.invalidate()
        }
    }
