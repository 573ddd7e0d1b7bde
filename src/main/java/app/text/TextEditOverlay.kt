package app.text

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.trtc.tuikit.albumpickercore.R
import io.trtc.tuikit.albumpickercore.api.DimensionUtils
import io.trtc.tuikit.albumpickercore.api.ElneTiaCoreTheme

/**
 * 文字输入面板：输入框、调色板、背景开关，以及取消与完成。
 *
 * The chosen palette colour colours the text, or with the background on, the bubble behind it
 * (the text then turns white, or black on a white bubble).
 */
class TextEditOverlay(context: Context, private val listener: TextInputListener) : FrameLayout(context) {

    private val theme = ElneTiaCoreTheme.getInstance(context)
    private val paletteColors: IntArray = context.resources.getIntArray(R.array.album_picker_edit_palette_colors)
    private val paletteViews = mutableListOf<View>()
    private var selectedColor = paletteColors[0]
    private var backgroundEnabled = false
    private val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

    private val editText = EditText(context).apply {
        hint = context.getString(R.string.album_picker_text_hint)
        setHintTextColor(Color.argb(128, 255, 255, 255))
        textSize = 22f
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        background = null
        val padding = resources.getDimensionPixelSize(R.dimen.spacing_8)
        setPadding(padding, padding, padding, padding)
    }
    private val backgroundToggle = ImageView(context).apply {
        setImageResource(R.drawable.album_picker_ic_edit_text)
        val padding = resources.getDimensionPixelSize(R.dimen.spacing_4)
        setPadding(padding, padding, padding, padding)
        setOnClickListener {
            backgroundEnabled = !backgroundEnabled
            updateBubble()
        }
    }
    val cancelButton = createTextButton(R.string.album_picker_cancel) { listener.onTextInputCancelled() }
    val confirmButton = createTextButton(R.string.album_picker_confirm) {
        val text = editText.text.toString()
        // Nothing typed leaves the layers as they are.
        if (text.isBlank()) listener.onTextInputCancelled() else listener.onTextInputConfirmed(
            TextLayerInfo(text.lines(), if (backgroundEnabled) bubbleTextColor() else selectedColor, if (backgroundEnabled) selectedColor else null)
        )
    }

    init {
        setBackgroundColor(Color.argb(178, 0, 0, 0))
        // The panel takes every touch so nothing under it reacts while typing.
        isClickable = true
        val spacing = resources.getDimensionPixelSize(R.dimen.spacing_16)
        val barHeight = DimensionUtils.toPixels(context, dimension = 56).toInt()
        addView(cancelButton, LayoutParams(LayoutParams.WRAP_CONTENT, barHeight, Gravity.TOP or Gravity.START).apply { marginStart = spacing })
        addView(confirmButton, LayoutParams(LayoutParams.WRAP_CONTENT, barHeight, Gravity.TOP or Gravity.END).apply { marginEnd = spacing })
        editText.addTextChangedListener(EditTextWatcher(editText, this))
        addView(editText, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER).apply {
            leftMargin = spacing
            rightMargin = spacing
        })

        val swatchSize = DimensionUtils.toPixels(context, dimension = 28).toInt()
        val tools = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(backgroundToggle, LinearLayout.LayoutParams(swatchSize + 8, swatchSize + 8))
            paletteColors.forEach { color ->
                val swatch = View(context).apply { setOnClickListener { selectedColor = color; updatePalette(); updateBubble() } }
                paletteViews.add(swatch)
                addView(swatch, LinearLayout.LayoutParams(swatchSize, swatchSize).apply { marginStart = spacing / 2 })
            }
        }
        // Scrolls as the graffiti palette does, so every colour can be reached on a narrow screen.
        val scrollView = HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            setPadding(spacing, 0, spacing, 0)
            addView(tools)
        }
        addView(scrollView, LayoutParams(LayoutParams.WRAP_CONTENT, barHeight, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = spacing })
        updatePalette()
        updateBubble()
    }

    /**
     * Opens the panel filled from an existing layer, or empty with the first palette colour and no
     * background for a new one.
     */
    fun showEditor(info: TextLayerInfo?) {
        backgroundEnabled = info?.backgroundColor != null
        selectedColor = info?.backgroundColor ?: info?.textColor ?: paletteColors[0]
        editText.setText(info?.textLines?.joinToString("\n") ?: "")
        editText.setSelection(editText.length())
        updatePalette()
        updateBubble()
        visibility = VISIBLE
        editText.requestFocus()
        inputManager?.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideEditor() {
        inputManager?.hideSoftInputFromWindow(editText.windowToken, 0)
        editText.clearFocus()
        visibility = GONE
    }

    /**
     * Redraws the input as the layer will look: the bubble shows only behind some text.
     */
    fun updateBubble() {
        editText.setTextColor(if (backgroundEnabled) bubbleTextColor() else selectedColor)
        editText.background = if (backgroundEnabled && editText.text.isNotEmpty()) {
            GradientDrawable().apply {
                setColor(selectedColor)
                cornerRadius = DimensionUtils.toPixels(context, dimension = theme.normalRadius)
            }
        } else null
        backgroundToggle.background = if (backgroundEnabled) GradientDrawable().apply {
            cornerRadius = DimensionUtils.toPixels(context, dimension = theme.smallRadius)
            setColor(Color.argb(64, 255, 255, 255))
        } else null
    }

    private fun bubbleTextColor() = if (selectedColor == Color.WHITE) Color.BLACK else Color.WHITE

    private fun updatePalette() {
        val stroke = DimensionUtils.toPixels(context, dimension = 2).toInt()
        paletteViews.forEachIndexed { index, view ->
            view.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(paletteColors[index])
                setStroke(if (paletteColors[index] == selectedColor) stroke * 2 else stroke, Color.WHITE)
            }
        }
    }

    private fun createTextButton(textRes: Int, onClick: () -> Unit) = TextView(context).apply {
        text = context.getString(textRes)
        setTextColor(Color.WHITE)
        textSize = theme.bigFontSize
        gravity = Gravity.CENTER
        setOnClickListener { onClick() }
    }
}
