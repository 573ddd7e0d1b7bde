/*
 * Robolectric tests with native graphics drive a real ImageEditView through EditorHarness. They
 * click its tool and top bar buttons, drag in view coordinates and confirm, then read pixels from
 * the reported bitmap or inspect the view tree. Source points come from src(u, v), which is right
 * only while the image is uncropped, and results are sampled by fraction or mapped back to source
 * coordinates. The cases cover cancel and a plain confirm, graffiti with the eraser, crop and
 * rotate, both mosaic modes, text layers, undo and redo, the zoom layout, and a second crop inside
 * a first.
 */
package io.trtc.tuikit.albumpickercore.api

import android.graphics.Color
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.Rect
import android.view.MotionEvent
import android.widget.EditText
import app.edit.layer.LayerView
import app.text.TextEditOverlay
import app.text.TextLayerInfo
import android.view.View
import android.widget.LinearLayout
import brush.BrushToolBar
import crop.CropControlView
import crop.CropOverlayView
import editor.controls.ZoomLayout
import io.trtc.tuikit.albumpickercore.api.EditorHarness.Companion.at
import io.trtc.tuikit.albumpickercore.api.EditorHarness.Companion.close
import io.trtc.tuikit.albumpickercore.api.EditorHarness.Companion.children
import io.trtc.tuikit.albumpickercore.api.EditorHarness.Companion.descendants
import io.trtc.tuikit.albumpickercore.api.EditorHarness.Companion.p
import io.trtc.tuikit.albumpickercore.api.EditorHarness.Companion.quadrants
import io.trtc.tuikit.albumpickercore.api.EditorHarness.Companion.src
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes canvas drawing produce real pixels, which every pixel assertion here
 * depends on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageEditViewTest {

    /**
     * The colour expected from swatch index 3 in the brush palette and from the same index in the
     * text colour row.
     */
    private val red = 0xFFE53935.toInt()

    @Test
    fun cancelReportsCancelAndConfirmWithoutEditReturnsTheImage() {
        val h = EditorHarness(quadrants())
        h.click(h.cancelButton)
        assertEquals(1, h.cancelled)
        // sameAs compares pixels and configuration, so a confirm with no edit must give back an
        // identical image.
        assertTrue(h.confirm().sameAs(h.source))
    }

    @Test
    fun graffitiStrokesAppearInTheirColourAndTheEraserRemovesOne() {
        val h = EditorHarness(quadrants())
        h.click(h.featureBar.graffitiButton)
        // All clickable views inside the brush bar, in tree order.
        val palette = h.view.descendants().filterIsInstance<BrushToolBar>().single().descendants()
        // Skips the first clickable view, which the test later uses as the eraser, so swatch(i) is
        // the i-th colour after it.
        fun swatch(i: Int) = palette.filter { it.hasOnClickListeners() }[1 + i]
        h.click(swatch(3))
        // A stroke across the red/green band at source row 25.
        h.drag(src(20, 25), src(180, 25))
        h.click(swatch(8))
        h.drag(src(20, 75), src(180, 75))
        h.click(palette.first { it.hasOnClickListeners() })
        // The eraser crosses only the lower stroke, at source column 60.
        h.drag(src(60, 60), src(60, 90))
        val result = h.confirm()
        // With a stroke drawn, the 200 px source comes back 2160 px wide.
        assertEquals(2160, result.width)
        // Fraction (0.3, 0.25) is source (60, 25), on the first stroke. close allows for smoothing
        // at the scaled edges, and the hex of the pixel is the failure message.
        assertTrue(Integer.toHexString(result.at(0.3, 0.25)), close(red, result.at(0.3, 0.25)))
        assertTrue(close(red, result.at(0.7, 0.25)))
        assertEquals(Color.BLUE, result.at(0.3, 0.75))
        // Yellow at source column 140, far from where the eraser touched, shows the whole second
        // stroke was removed, not just the part it crossed.
        assertEquals(Color.YELLOW, result.at(0.7, 0.75))
    }

    /** Crop mode's overlay and its close, rotate, reset and confirm buttons. */
    private class CropControls(h: EditorHarness) {
        /**
         * Looks up the crop control, which exists only while crop mode is open.
         */
        val control = h.view.children().filterIsInstance<CropControlView>().single()
        val overlay = control.getChildAt(0) as CropOverlayView
        private val bar = control.getChildAt(1) as LinearLayout
        /**
         * The bar's buttons sit at indices 0, 2, 4 and 6.
         */
        val close = bar.getChildAt(0)
        val rotate = bar.getChildAt(2)
        val reset = bar.getChildAt(4)
        val check = bar.getChildAt(6)
    }

    /** Enters crop mode, drags the frame's left edge to its middle and turns it a quarter. */
    private fun cropRightHalfAndTurn(h: EditorHarness): CropControls {
        h.click(h.featureBar.cropButton)
        val crop = CropControls(h)
        // The frame covers the whole image at first. Dragging its left edge to its centre keeps
        // the right half: source x 100..200, a 100x100 square.
        val r = crop.overlay.cropRect
        h.drag(p(r.left, r.centerY()), p(r.centerX(), r.centerY()))
        h.click(crop.rotate)
        // Reset becomes enabled once the frame or the turn differs from the start.
        assertTrue(crop.reset.isEnabled)
        return crop
    }

    @Test
    fun cropAndRotateReturnTheTurnedPartAndResetAndBackLeaveTheImage() {
        val h = EditorHarness(quadrants())
        val first = cropRightHalfAndTurn(h)
        // Reset returns the frame and turn to their start and disables itself again.
        h.click(first.reset)
        assertFalse(first.reset.isEnabled)
        // The first back press is consumed while crop mode is open. The second returns false
        // because nothing is left to close, and the confirm shows the crop never reached the
        // image.
        assertTrue(h.view.onBackPressed())
        assertFalse(h.view.onBackPressed())
        assertTrue(h.confirm().sameAs(h.source))

        // The second time, the check button applies the crop.
        h.click(cropRightHalfAndTurn(h).check)
        val result = h.confirm()
        // The right half (green over yellow) turned clockwise: yellow left, green right.
        assertEquals(100.0, result.width.toDouble(), 2.0)
        assertEquals(100.0, result.height.toDouble(), 2.0)
        assertEquals(Color.YELLOW, result.at(0.25, 0.5))
        assertEquals(Color.GREEN, result.at(0.75, 0.5))
    }

    @Test
    fun brushAndRectangleMosaicPixelateTheirArea() {
        // The red channel equals x and green equals 2y, so neighbouring pixels differ unless a
        // mosaic block has merged them.
        val gradient = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply {
            for (y in 0 until 100) for (x in 0 until 200) setPixel(x, y, Color.rgb(x, 2 * y, 128))
        }
        val h = EditorHarness(gradient)
        h.click(h.featureBar.mosaicButton)
        // The default mosaic mode is the brush, dragged along source row 30.
        h.drag(src(10, 30), src(190, 30))
        val shapes = h.view.descendants().filterIsInstance<BrushToolBar>().single().children()
        // The fourth child of the brush bar switches to the rectangle mode, and the next drag
        // gives its corners, source (110, 65) to (190, 95).
        h.click(shapes[3])
        h.drag(src(110, 65), src(190, 95))
        val result = h.confirm()
        // Source x 30 and 40 (or y 66 and 72) fall in one 25x12.5 mosaic block, and so get one colour.
        fun pixel(u: Int, v: Int) = result.getPixel(u * result.width / 200, v * result.height / 100)
        assertEquals(pixel(30, 30), pixel(40, 31))
        // Source (30, 30) lies in the block u 25..50, v 25..37.5, whose mean is about red 37 and
        // green 2 × 31 = 62. A tolerance of 26 allows for the brush's edge and scaling.
        assertTrue(close(Color.rgb(37, 62, 128), pixel(30, 30), 26))
        assertEquals(pixel(130, 66), pixel(140, 72))
        // Row 50 is outside the brush band and the rectangle, so neighbouring pixels keep their
        // own gradient values.
        assertTrue(pixel(30, 50) != pixel(40, 51))
        // Row 85 at columns 30..40 lies left of the rectangle, which starts at column 110.
        assertTrue(pixel(30, 85) != pixel(40, 86))
    }

    @Test
    fun textBecomesALayerThatMovesTurnsEditsAndDeletesAndIsDrawnAtItsPlace() {
        val h = EditorHarness(quadrants())
        val panel = h.view.children().filterIsInstance<TextEditOverlay>().single()
        // Drops the panel's first two clickable views. Among the rest, tools[1 + 3] picks the
        // colour at swatch index 3, and tools[0] is a toggle clicked once here and again later.
        val tools = panel.descendants().filter { it.hasOnClickListeners() }.drop(2)
        h.click(h.featureBar.textButton)
        panel.descendants().filterIsInstance<EditText>().single().setText("Hello")
        h.click(tools[1 + 3])
        h.click(tools[0])
        h.click(panel.confirmButton)
        // Confirming the text panel adds exactly one LayerView.
        val layer = h.view.descendants().filterIsInstance<LayerView>().single()
        val container = layer.parent as View
        // Recomputed on each call, so it follows the layer after it moves.
        fun center() = h.at(layer, layer.width / 2f, layer.height / 2f)
        val start = PointF(layer.center.x, layer.center.y)
        // A drag that starts on the layer moves its centre by the same offset, within 1 px.
        h.drag(center(), PointF(center().x + 50, center().y + 20))
        assertEquals(start.x + 50, layer.center.x, 1f)
        assertEquals(start.y + 20, layer.center.y, 1f)

        // Layer centre and half its long side, in result pixels.
        fun place(result: Bitmap): Triple<Float, Float, Float> {
            // k scales the container's coordinates to result pixels. half is half the drawn width
            // of the layer's content: content width times layer scale times k, divided by 2.
            val k = result.width.toFloat() / container.width
            return Triple(layer.center.x * k, layer.center.y * k, layer.contentBitmap!!.width * layer.scale * k / 2)
        }
        var result = h.confirm()
        var (cx, cy, half) = place(result)
        // Red at 0.9 × half left of the centre but not at 1.2 × half shows the layer is drawn at
        // its place and at its size.
        assertTrue(close(red, result.getPixel((cx - 0.9f * half).toInt(), cy.toInt())))
        assertFalse(close(red, result.getPixel((cx - 1.2f * half).toInt(), cy.toInt())))

        // A tap on the layer selects it; the handle used next is 10 px inside its bottom-right
        // corner.
        h.tap(center())
        val c = center()
        val handle = h.at(layer, layer.width - 10f, layer.height - 10f)
        // Eleven points turn the handle about the layer centre in 9° steps, from 0° to 90°.
        val arc = (0..10).map { k ->
            val a = Math.toRadians(9.0 * k)
            val dx = handle.x - c.x; val dy = handle.y - c.y
            PointF(c.x + (dx * Math.cos(a) - dy * Math.sin(a)).toFloat(), c.y + (dx * Math.sin(a) + dy * Math.cos(a)).toFloat())
        }
        h.drag(*arc.toTypedArray())
        assertEquals(90f, layer.degree, 0.01f)
        result = h.confirm()
        place(result).let { cx = it.first; cy = it.second; half = it.third }
        // After the quarter turn the long side is vertical, so red appears above the centre and no
        // longer to its left.
        assertTrue(close(red, result.getPixel(cx.toInt(), (cy - 0.85f * half).toInt())))
        assertFalse(close(red, result.getPixel((cx - 0.85f * half).toInt(), cy.toInt())))

        // Tapping the selected layer reopens the text panel, filled with the layer's text.
        h.tap(center())
        val input = panel.descendants().filterIsInstance<EditText>().single()
        assertEquals("Hello", input.text.toString())
        h.click(tools[0])
        h.click(tools[1])
        h.click(panel.confirmButton)
        // After these clicks the tag holds the text, white, and null in its third field.
        assertEquals(TextLayerInfo(listOf("Hello"), Color.WHITE, null), layer.attachedTag)
        result = h.confirm()
        place(result).let { cx = it.first; cy = it.second; half = it.third }
        assertFalse(close(red, result.getPixel(cx.toInt(), (cy - 0.85f * half).toInt())))
        // Scans a vertical line through the centre, 2 × half long, for the white text.
        val box = (-half.toInt() until half.toInt()).map { result.getPixel(cx.toInt(), cy.toInt() + it) }
        assertTrue(box.any { it == Color.WHITE })

        // Selects the layer, then taps the handle 10 px inside its top-right corner, which removes
        // the layer from its parent.
        h.tap(center())
        h.tap(h.at(layer, layer.width - 10f, 10f))
        assertEquals(null, layer.parent)
        assertTrue(h.confirm().sameAs(h.source))
    }

    @Test
    fun undoAndRedoWalkThroughStrokeTextAndCropWithButtonsEnabledOnlyWhenTheyCan() {
        val h = EditorHarness(quadrants())
        // Pairs of [undo enabled, redo enabled].
        fun buttons() = listOf(h.undoButton.isEnabled, h.redoButton.isEnabled)
        assertEquals(listOf(false, false), buttons())
        h.click(h.featureBar.graffitiButton)
        h.drag(src(20, 25), src(180, 25))
        // A second click on the graffiti button leaves brush mode; the stroke is already one undo
        // step.
        h.click(h.featureBar.graffitiButton)
        assertEquals(listOf(true, false), buttons())
        h.click(h.featureBar.textButton)
        h.view.descendants().filterIsInstance<EditText>().single().setText("Hello")
        h.click(h.view.descendants().filterIsInstance<TextEditOverlay>().single().confirmButton)
        // Three steps so far: the stroke, the text and the crop.
        h.click(cropRightHalfAndTurn(h).check)

        // Three undos reach the start: undo is disabled, redo is enabled and the text layer is
        // gone.
        repeat(3) { h.undo() }
        assertEquals(listOf(false, true), buttons())
        assertTrue(h.view.descendants().none { it is LayerView })
        // Two redos bring back the stroke and the text but not the crop, so both buttons stay
        // enabled.
        h.redo()
        h.redo()
        assertEquals(listOf(true, true), buttons())
        val result = h.confirm()
        // Confirming clears the history, so both buttons are disabled again.
        assertEquals(listOf(false, false), buttons())
        // Uncropped (upscaled for the stroke), with the white stroke and the text layer back.
        assertEquals(2160, result.width)
        assertEquals(Color.WHITE, result.at(0.3, 0.25))
        assertEquals(1, h.view.descendants().count { it is LayerView })
    }

    @Test
    fun undoingALayersMoveKeepsItsFirstPlaceWhenItsAddIsRedone() {
        val h = EditorHarness(quadrants())
        h.click(h.featureBar.textButton)
        h.view.descendants().filterIsInstance<EditText>().single().setText("Hello")
        h.click(h.view.descendants().filterIsInstance<TextEditOverlay>().single().confirmButton)
        val layer = h.view.descendants().filterIsInstance<LayerView>().single()
        val start = PointF(layer.center.x, layer.center.y)
        val center = h.at(layer, layer.width / 2f, layer.height / 2f)
        // The move is its own undo step, after the add.
        h.drag(center, PointF(center.x + 50, center.y + 20))
        // Undoes the move, then the add; the redo then restores only the add.
        h.undo()
        h.undo()
        h.redo()
        // The same LayerView object is back at the place it was added, not where it was dragged.
        assertEquals(start.x, layer.center.x, 1f)
        assertEquals(start.y, layer.center.y, 1f)
    }

    @Test
    fun theZoomLayoutEndsAPinchAtItsFirstLiftTakesNoTouchWithGesturesOffAndAppendsAChild() {
        val h = EditorHarness(quadrants())
        val zoom = h.view.children().filterIsInstance<ZoomLayout>().single()
        val changes = mutableListOf<Boolean>()
        zoom.onLiveTransformingChanged = { changes += it }
        // Builds one event with the given number of fingers at x = 100 + 100 × index + dx and y =
        // 400, sent straight to the zoom layout.
        fun send(action: Int, fingers: Int, dx: Float = 0f) {
            val properties = Array(fingers) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = Array(fingers) { MotionEvent.PointerCoords().apply { x = 100f + 100f * it + dx; y = 400f } }
            val e = MotionEvent.obtain(0, 0, action, fingers, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
            zoom.dispatchTouchEvent(e)
            e.recycle()
        }
        // Puts pointer index 1 into the action, so the down and up events below refer to the
        // second finger.
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        send(MotionEvent.ACTION_DOWN, 1)
        send(MotionEvent.ACTION_POINTER_DOWN or second, 2)
        send(MotionEvent.ACTION_POINTER_UP or second, 2)
        // Live transforming turns on when the second finger lands and off when it lifts, before
        // the last finger's ACTION_UP.
        assertEquals(listOf(true, false), changes)
        send(MotionEvent.ACTION_UP, 1)

        zoom.gesturesEnabled = false
        // A copy, so a rect changed in place would still fail the comparison.
        val shown = Rect(zoom.contentRect)
        send(MotionEvent.ACTION_DOWN, 1)
        // A one-finger drag of 100 px in five steps must leave the shown rect as it was while
        // gestures are off.
        for (step in 1..5) send(MotionEvent.ACTION_MOVE, 1, 20f * step)
        assertEquals(shown, zoom.contentRect)

        val added = View(h.activity)
        zoom.addView(added)
        // addView puts a new child last.
        assertSame(added, zoom.getChildAt(zoom.childCount - 1))
    }

    @Test
    fun oneEraseIsOneUndoStepAndANewEditClearsRedo() {
        val h = EditorHarness(quadrants())
        h.click(h.featureBar.graffitiButton)
        // tools[0] is the eraser and tools[1] a colour; the first two strokes use the default
        // colour.
        val tools = h.view.descendants().filterIsInstance<BrushToolBar>().single().descendants().filter { it.hasOnClickListeners() }
        h.drag(src(20, 25), src(180, 25))
        h.drag(src(20, 75), src(180, 75))
        h.click(tools[0])
        h.drag(src(60, 10), src(60, 90))
        // Undo, redo, undo leaves the erase undone and redoable, so one erase is one step however
        // long the drag.
        h.undo()
        h.redo()
        h.undo()
        assertTrue(h.redoButton.isEnabled)
        h.click(tools[1])
        h.drag(src(20, 50), src(180, 50))
        // A new stroke after an undo drops the redo history.
        assertFalse(h.redoButton.isEnabled)
        val result = h.confirm()
        // All three rows are checked at source column 60, where the eraser ran. White at rows 25
        // and 75 shows the undo restored both strokes whole, and row 50 is the new stroke.
        assertEquals(Color.WHITE, result.at(0.3, 0.25))
        assertEquals(Color.WHITE, result.at(0.3, 0.5))
        assertEquals(Color.WHITE, result.at(0.3, 0.75))
    }

    @Test
    fun aSecondCropIsTakenWithinTheFirstAndTurnsOnFromIt() {
        val h = EditorHarness(quadrants())
        // The first crop keeps source x 100..200 turned a quarter, which is 100x100 on screen.
        h.click(cropRightHalfAndTurn(h).check)
        h.click(h.featureBar.cropButton)
        val crop = CropControls(h)
        val r = crop.overlay.cropRect
        // Drags the frame's top edge to its centre, halving the shown image from top to bottom
        // before a second quarter turn.
        h.drag(p(r.centerX(), r.top), p(r.centerX(), r.centerY()))
        h.click(crop.rotate)
        h.click(crop.check)
        // Shown top half of the turned right half = source x 100..150, all rows; turned 180 in all,
        // and its 50 px short side brought up to 64.
        val result = h.confirm()
        // A 50x100 part brought up by 64 / 50 gives 64x128; the tolerances allow for frame
        // rounding.
        assertEquals(64.0, result.width.toDouble(), 2.0)
        assertEquals(128.0, result.height.toDouble(), 3.0)
        // The 180° turn puts the bottom rows (yellow) on top and the top rows (green) below.
        assertEquals(Color.YELLOW, result.at(0.5, 0.25))
        assertEquals(Color.GREEN, result.at(0.5, 0.75))
    }
}
