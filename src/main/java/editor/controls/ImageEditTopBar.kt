/*
 * Builds the editor's top bar: a white cancel label at the start edge and an undo and redo pair at
 * the end edge, each forwarding its click to the UndoRedoListener. The two icon buttons share one
 * return drawable, the redo copy turned half a turn. They sit in a horizontal LinearLayout with a
 * small gap between them. Both start disabled, and the owner switches them through
 * setUndoRedoEnabled as its edit history changes.
 */
package editor.controls

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.trtc.tuikit.albumpickercore.R
import io.trtc.tuikit.albumpickercore.api.DimensionUtils

internal class ImageEditTopBar(context: Context, private val listener: UndoRedoListener) :
    FrameLayout(context) {

    private val undoButton: ImageView
    private val redoButton: ImageView

    init {
        addView(createCancelButton(), LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT).apply {
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
        })

        undoButton = createIconButton(false) { listener.onUndoClicked() }
        redoButton = createIconButton(true) { listener.onRedoClicked() }

        val spacing = DimensionUtils.toPixels(context, dimension = 4).toInt()
        val rightContainer = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(undoButton)
            (redoButton.layoutParams as LinearLayout.LayoutParams).leftMargin = spacing
            // The cast on the line above works because createIconButton already gave the button
            // LinearLayout params, so the left margin takes effect as the button is added here.
            addView(redoButton)
        }
        addView(rightContainer, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT).apply {
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
        })

        setUndoRedoEnabled(false, false)
    }

    fun setUndoRedoEnabled(
        undoEnabled: Boolean,
        redoEnabled: Boolean
    ) {
        // A disabled button both ignores clicks and drops to 30% opacity, so its state shows.
        undoButton.isEnabled = undoEnabled
        undoButton.alpha = if (undoEnabled) 1.0f else 0.3f

        redoButton.isEnabled = redoEnabled
        redoButton.alpha = if (redoEnabled) 1.0f else 0.3f
    }

    private fun createCancelButton(): TextView {
        val horizontalPadding = resources.getDimensionPixelSize(R.dimen.spacing_8)
        return TextView(context).apply {
            text = context.getString(R.string.album_picker_cancel)
            setTextColor(Color.WHITE)
            textSize = 16f
            gravity = Gravity.CENTER
            setPadding(horizontalPadding, 0, horizontalPadding, 0)
            setOnClickListener { listener.onCancelClicked() }
        }
    }

    private fun createIconButton(rotated: Boolean, onClick: () -> Unit): ImageView {
        val iconSize = DimensionUtils.toPixels(context, dimension = 24).toInt()
        val padding = resources.getDimensionPixelSize(R.dimen.spacing_8)
        return ImageView(context).apply {
            setImageResource(R.drawable.album_picker_ic_edit_return)
            imageTintList = ColorStateList.valueOf(Color.WHITE)
            // SRC_IN keeps the drawable's shape and fills it with the white tint.
            imageTintMode = PorterDuff.Mode.SRC_IN
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPadding(padding, padding, padding, padding)
            // Each side is the icon size plus padding on both edges, so the padding enlarges the
            // touch target without shrinking the icon.
            layoutParams = LinearLayout.LayoutParams(iconSize + padding * 2, iconSize + padding * 2)
            if (rotated) {
                rotation = 180f
            }
            setOnClickListener { onClick() }
        }
    }
}
