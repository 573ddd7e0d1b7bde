/*
 * Records one brush stroke: attaching appends the token to the draw view's strokes and detaching
 * removes it, each followed by an invalidate so the view redraws.
 */
package app.edit.command

import brush.BrushPathToken

class TokenCommand(
        val token: BrushPathToken
    ) : EditorAttachment {

        override fun attachEditor(editorHost: EditorHost) {
            val brushDrawView = editorHost.brushDrawView
            brushDrawView.strokes.add(token)
            brushDrawView.invalidate()
        }

        override fun detachEditor(editorHost: EditorHost) {
            val brushDrawView = editorHost.brushDrawView
            brushDrawView.strokes.remove(token)
            brushDrawView.invalidate()
        }
    }
