/*
 * Builds a horizontal bar of brush controls for an image editor and reports the user's picks to a
 * BrushToolListener. In GRAFFITI mode the bar holds an eraser button, a thin divider and a
 * scrollable row of round palette buttons; in MOSAIC mode it holds an eraser, a divider and two
 * shape buttons. The companion-object click handlers change the bar's shared state (selected color
 * index, current shape, eraser flag), redraw the affected views and then notify the listener. The
 * init block reports the starting color or shape, so the listener has a selection before any
 * click. Any other mode leaves the bar empty.
 */
package brush

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout

import io.trtc.tuikit.albumpickercore.R

// Converts a dp value to pixels.
private fun Context.dimension(value: Float): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)

/**
 * The constructor needs a mode and a listener besides the Context, so the bar can only be built in
 * code, not inflated from XML.
 */
@SuppressLint("ViewConstructor")
internal class BrushToolBar(
    context: Context,
    private val brushMode: BrushMode,
    private val listener: BrushToolListener,
) : LinearLayout(context) {

    // Holds the color buttons in the same order as paletteColors, so index i in one list matches
    // index i in the other; the click handlers depend on this when they redraw.
    private val paletteViews = mutableListOf<View>()
    private val paletteColors: IntArray = context.resources.getIntArray(R.array.album_picker_edit_palette_colors)
    // One view created with the bar and placed inside the eraser button by createEraserButton; it
    // is shown only while the eraser is active.
    private val eraserBackground = View(context)
    // Starts at 0, so the first palette color is selected at startup and the palette array needs
    // at least one entry for the init block's read.
    private var selectedIndex = 0
    // In GRAFFITI mode only a color tap clears this flag; in MOSAIC mode each eraser tap flips it.
    private var eraserActive = false

    private var currentShape: MosaicShape = MosaicShape.BRUSH
    // Maps each shape to its highlight view, not to the whole button, so selection changes only
    // toggle that highlight's visibility.
    private val shapeViews = mutableMapOf<MosaicShape, View>()

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        when (brushMode) {
            BrushMode.GRAFFITI -> {
                val eraserStartMargin = resources.getDimensionPixelSize(R.dimen.spacing_16)
                val eraserSize = context.dimension(32f).toInt()
                val divWidth = context.dimension(1f).toInt()
                val divGap = context.dimension(10f).toInt()
                val divHeight = context.dimension(20f).toInt()
                // An alpha of 102 out of 255 makes the divider white at about 40% opacity.
                val divColor = Color.argb(102, 255, 255, 255)
                addView(
                    createEraserButton(),
                    LayoutParams(eraserSize, eraserSize).apply { marginStart = eraserStartMargin },
                )
                addView(
                    View(context).apply { setBackgroundColor(divColor) },
                    LayoutParams(divWidth, divHeight).apply {
                        marginStart = divGap
                        marginEnd = divGap
                    },
                )
                val scrollEndPadding = resources.getDimensionPixelSize(R.dimen.spacing_16)
                val scrollVerticalPadding = resources.getDimensionPixelSize(R.dimen.spacing_12)
                val scrollStartPadding = context.dimension(6f).toInt()
                val scrollView = HorizontalScrollView(context).apply {
                    isHorizontalScrollBarEnabled = false
                    setPadding(scrollStartPadding, scrollVerticalPadding, scrollEndPadding, scrollVerticalPadding)
                }
                val paletteContainer = LinearLayout(context).apply {
                    orientation = HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    for (i in paletteColors.indices) {
                        val colorView = createColorButton(paletteColors[i], i)
                        addView(colorView)
                        paletteViews.add(colorView)
                    }
                }
                scrollView.addView(paletteContainer)
                // A width of 0 with weight 1 lets the scroll view fill whatever width the eraser
                // and divider leave.
                addView(
                    scrollView, LayoutParams(
                        0,
                        LayoutParams.MATCH_PARENT,
                        1f,
                    ),
                )
                // Reports the default color once, so drawing has a color before the user taps
                // anything.
                listener.onColorSelected(paletteColors[selectedIndex])
            }

            BrushMode.MOSAIC -> {
                val eraserStartMargin = resources.getDimensionPixelSize(R.dimen.spacing_16)
                val eraserSize = context.dimension(32f).toInt()
                val divWidth = context.dimension(1f).toInt()
                val divGap = context.dimension(10f).toInt()
                val divHeight = context.dimension(20f).toInt()
                val divColor = Color.argb(102, 255, 255, 255)
                addView(
                    createEraserButton(),
                    LayoutParams(eraserSize, eraserSize).apply { marginStart = eraserStartMargin },
                )
                addView(
                    View(context).apply { setBackgroundColor(divColor) },
                    LayoutParams(divWidth, divHeight).apply {
                        marginStart = divGap
                        marginEnd = divGap
                    },
                )
                // currentShape is still BRUSH here, so the first button is the brush shape and the
                // second is the rectangle.
                addView(createShapeButton(currentShape), LayoutParams(eraserSize, eraserSize))
                addView(
                    createShapeButton(MosaicShape.RECTANGLE),
                    LayoutParams(eraserSize, eraserSize).apply { marginStart = divGap },
                )
                // Shows the highlight on the starting shape; the eraser is off at this point.
                updateShapeSelection()
                listener.onMosaicShapeSelected(currentShape)
            }

            else -> Unit
        }
    }

    private fun createShapeButton(shape: MosaicShape): FrameLayout {
        val buttonSize = context.dimension(32f).toInt()
        val iconSize = context.dimension(28f).toInt()
        val container = FrameLayout(context).apply {
            // The shape is captured when the button is built, so each button always reports its
            // own shape.
            setOnClickListener { onShapeButtonClick(this@BrushToolBar, shape, it) }
        }
        val selectionBg = View(context).apply {
            background = GradientDrawable().apply {
                setShape(GradientDrawable.RECTANGLE)
                // The radius is rounded down to whole pixels before it is passed as a float.
                cornerRadius = context.dimension(6f).toInt().toFloat()
                setColor(Color.argb(64, 255, 255, 255))
            }
        }
        container.addView(selectionBg, FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.CENTER))
        val iconView = ImageView(context).apply {
            // Every shape except RECTANGLE gets the brush icon.
            val iconRes = if (shape == MosaicShape.RECTANGLE) {
                R.drawable.album_picker_ic_edit_mosaic_rect
            } else {
                R.drawable.album_picker_ic_edit_mosaic_brush
            }
            setImageResource(iconRes)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        container.addView(iconView, FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER))
        // Registers the highlight for updateShapeSelection; building a second button for the same
        // shape would replace the first entry.
        shapeViews[shape] = selectionBg
        return container
    }

    private fun updateShapeSelection() {
        for ((shape, bgView) in shapeViews) {
            // While the eraser is active, no shape shows a highlight.
            bgView.visibility = if (!eraserActive && shape == currentShape) VISIBLE else GONE
        }
    }

    private fun createEraserButton(): FrameLayout {
        val buttonSize = context.dimension(32f).toInt()
        // The icon fills the whole button, unlike the shape buttons, which use a smaller icon.
        val iconSize = buttonSize
        val container = FrameLayout(context).apply {
            setOnClickListener { onEraserButtonClick(this@BrushToolBar) }
        }
        eraserBackground.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.argb(64, 255, 255, 255))
        }
        // Hidden at creation because the eraser starts inactive.
        eraserBackground.visibility = GONE
        container.addView(eraserBackground, FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.CENTER))
        val iconView = ImageView(context).apply {
            setImageResource(R.drawable.album_picker_ic_edit_eraser)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        container.addView(iconView, FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER))
        return container
    }

    private fun createColorButton(color: Int, index: Int): View {
        val buttonSize = context.dimension(28f).toInt()
        val margin = context.dimension(6f).toInt()
        return View(context).apply {
            layoutParams = LayoutParams(buttonSize, buttonSize).apply {
                setMargins(margin, 0, margin, 0)
            }
            // The selected flag is tested against selectedIndex when the button is built; during
            // init that is 0, so only the first color starts large.
            background = createColorDrawable(color, index == selectedIndex)
            setOnClickListener { onColorButtonClick(index, this@BrushToolBar) }
        }
    }

    private fun createColorDrawable(color: Int, selected: Boolean): InsetDrawable {
        val strokeWidth = context.dimension(2f).toInt()
        val buttonSize = context.dimension(28f).toInt()
        val innerSize = context.dimension(20f).toInt()
        // A selected color uses no inset and fills the button; an unselected one is inset by half
        // the size difference. At density 2 that is (56 - 40) / 2 = 8 px per side, which leaves a
        // 40 px circle.
        val inset = (buttonSize - if (selected) buttonSize else innerSize) / 2
        val circle = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
            setStroke(strokeWidth, Color.WHITE)
        }
        return InsetDrawable(circle, inset)
    }

    companion object {
        /**
         * A tap on the current shape with the eraser off does nothing. A tap on the current shape
         * while erasing only turns the eraser off and sends onEraserDeselected, with no shape
         * event. A tap on another shape also reports the new shape.
         */
        private fun onShapeButtonClick(toolBar: BrushToolBar, targetShape: MosaicShape, @Suppress("UNUSED_PARAMETER") view: View) {
            val isDifferentShape = toolBar.currentShape != targetShape
            if (isDifferentShape || toolBar.eraserActive) {
                if (toolBar.eraserActive) {
                    toolBar.eraserActive = false
                    toolBar.eraserBackground.visibility = GONE
                    toolBar.listener.onEraserDeselected()
                }
                toolBar.currentShape = targetShape
                toolBar.updateShapeSelection()
                if (isDifferentShape) {
                    toolBar.listener.onMosaicShapeSelected(toolBar.currentShape)
                }
            }
        }

        private fun onColorButtonClick(index: Int, toolBar: BrushToolBar) {
            // Ignores indices outside the palette.
            if (index < 0 || index >= toolBar.paletteViews.size) return
            // Tapping the selected color again is a no-op unless the eraser is on; in that case it
            // reselects the same color to leave eraser mode.
            if (!toolBar.eraserActive && index == toolBar.selectedIndex) return
            toolBar.eraserActive = false
            toolBar.selectedIndex = index
            // Redraws every button so that only the new selection is drawn full size.
            toolBar.paletteViews.forEachIndexed { i, colorView ->
                colorView.background = toolBar.createColorDrawable(toolBar.paletteColors[i], !toolBar.eraserActive && i == toolBar.selectedIndex)
            }
            // eraserActive was just cleared, so this always hides the eraser highlight.
            toolBar.eraserBackground.visibility = if (toolBar.eraserActive) VISIBLE else GONE
            toolBar.listener.onColorSelected(toolBar.paletteColors[index])
        }

        private fun onEraserButtonClick(toolBar: BrushToolBar) {
            // In MOSAIC mode the eraser toggles. Shape highlights hide while it is on and return
            // when it is off, and the listener gets the matching event.
            if (toolBar.brushMode == BrushMode.MOSAIC) {
                toolBar.eraserActive = !toolBar.eraserActive
                toolBar.eraserBackground.visibility = if (toolBar.eraserActive) VISIBLE else GONE
                toolBar.updateShapeSelection()
                if (toolBar.eraserActive) {
                    toolBar.listener.onEraserSelected()
                } else {
                    toolBar.listener.onEraserDeselected()
                }
                return
            }
            // In GRAFFITI mode, tapping the eraser again has no effect; only a color tap leaves
            // eraser mode.
            if (toolBar.eraserActive) return
            toolBar.eraserActive = true
            // With eraserActive now true, every color is drawn unselected. selectedIndex is kept,
            // so a later tap on that same color still passes the check above.
            toolBar.paletteViews.forEachIndexed { i, colorView ->
                colorView.background = toolBar.createColorDrawable(toolBar.paletteColors[i], !toolBar.eraserActive && i == toolBar.selectedIndex)
            }
            toolBar.eraserBackground.visibility = if (toolBar.eraserActive) VISIBLE else GONE
            toolBar.listener.onEraserSelected()
        }
    }
}
