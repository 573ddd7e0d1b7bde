/*
 * Builds the image editor's horizontal bottom bar. Four icon buttons pass their taps to the
 * listener, and a rounded confirm label sits pushed to the far end. Each icon's ColorStateList
 * draws it in the primary colour while it is selected, so marking a button selected needs no
 * further code here. Properties and the init block run in declaration order, so the theme and
 * buttons must stay above init.
 */
package editor.controls

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.trtc.tuikit.albumpickercore.R
import io.trtc.tuikit.albumpickercore.api.DimensionUtils
import io.trtc.tuikit.albumpickercore.api.ElneTiaCoreTheme

/**
 * Bottom bar of the image editor: the graffiti, text, crop and mosaic tools, drawn in the theme's
 * primary colour while selected, and the confirm button at the end.
 */
internal class EditFeatureBar(context: Context, private val listener: EditToolbarListener) : LinearLayout(context) {

    /**
     * This is declared before the buttons because createToolButton reads it while they initialise;
     * moved below them, it would still be unset at that point.
     */
    private val theme = ElneTiaCoreTheme.getInstance(context)

    /**
     * Each tool button only calls its listener method, and nothing in this class sets isSelected
     * on it.
     */
    val graffitiButton = createToolButton(R.drawable.album_picker_ic_edit_graffiti) { listener.onGraffitiClicked() }
    val textButton = createToolButton(R.drawable.album_picker_ic_edit_text) { listener.onTextClicked() }
    val cropButton = createToolButton(R.drawable.album_picker_ic_edit_crop) { listener.onCropClicked() }
    val mosaicButton = createToolButton(R.drawable.album_picker_ic_edit_mosaic) { listener.onMosaicClicked() }
    val confirmButton = TextView(context).apply {
        text = context.getString(R.string.album_picker_confirm)
        setTextColor(Color.WHITE)
        textSize = theme.normalFontSize
        gravity = Gravity.CENTER
        // The spacing_16 padding on both sides sets the label's width around its text; its height
        // comes from the 32 dp layout params in init.
        val padding = resources.getDimensionPixelSize(R.dimen.spacing_16)
        setPadding(padding, 0, padding, 0)
        background = GradientDrawable().apply {
            setColor(theme.currentPrimaryColor)
            // smallRadius is converted as dp, the default unit of toPixels.
            cornerRadius = DimensionUtils.toPixels(context, dimension = theme.smallRadius)
        }
        setOnClickListener { listener.onConfirmClicked() }
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val side = resources.getDimensionPixelSize(R.dimen.spacing_8)
        // The end padding is doubled, e.g. spacing_8 of 16 px gives 16 px at the start and 32 px
        // at the end.
        setPadding(side, 0, side * 2, 0)
        addView(graffitiButton)
        addView(textButton)
        addView(cropButton)
        addView(mosaicButton)
        // A zero-size view with weight 1 takes all leftover width, which pushes the confirm button
        // to the end.
        addView(View(context), LayoutParams(0, 0, 1f))
        addView(confirmButton, LayoutParams(LayoutParams.WRAP_CONTENT, DimensionUtils.toPixels(context, dimension = 32).toInt()))
    }

    private fun createToolButton(iconRes: Int, onClick: () -> Unit): ImageView {
        // The square is the 24 dp icon plus spacing_12 on every side, e.g. at density 2 with
        // spacing_12 as 24 px, 48 + 48 = 96 px.
        val iconSize = DimensionUtils.toPixels(context, dimension = 24).toInt()
        val padding = resources.getDimensionPixelSize(R.dimen.spacing_12)
        return ImageView(context).apply {
            setImageResource(iconRes)
            // The selected state set comes first because the first matching set wins; the empty
            // set matches anything, so every other state gives white.
            imageTintList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()),
                intArrayOf(theme.currentPrimaryColor, Color.WHITE)
            )
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPadding(padding, padding, padding, padding)
            layoutParams = LayoutParams(iconSize + padding * 2, iconSize + padding * 2)
            setOnClickListener { onClick() }
        }
    }
}
