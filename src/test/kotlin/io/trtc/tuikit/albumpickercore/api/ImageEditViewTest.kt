package io.trtc.tuikit.albumpickercore.api

import android.graphics.Color
import android.graphics.Bitmap
import android.widget.LinearLayout
import brush.BrushToolBar
import crop.CropControlView
import crop.CropOverlayView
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

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageEditViewTest {

    private val red = 0xFFE53935.toInt()
    private val blue = 0xFF1E88E5.toInt()

    @Test
    fun cancelReportsCancelAndConfirmWithoutEditReturnsTheImage() {
        val h = EditorHarness(quadrants())
        h.click(h.cancelButton)
        assertEquals(1, h.cancelled)
        val result = h.confirm()
        assertTrue(result.sameAs(h.source))
    }

    @Test
    fun graffitiStrokesAppearInTheirColourAndTheEraserRemovesOne() {
        val h = EditorHarness(quadrants())
        h.click(h.featureBar.graffitiButton)
        val palette = h.view.descendants().filterIsInstance<BrushToolBar>().single().descendants()
        fun swatch(i: Int) = palette.filter { it.hasOnClickListeners() }[1 + i]
        h.click(swatch(3))
        h.drag(src(20, 25), src(180, 25))
        h.click(swatch(8))
        h.drag(src(20, 75), src(180, 75))
        h.click(palette.first { it.hasOnClickListeners() })
        h.drag(src(60, 60), src(60, 90))
        val result = h.confirm()
        assertEquals(2160, result.width)
        assertTrue(Integer.toHexString(result.at(0.3, 0.25)), close(red, result.at(0.3, 0.25)))
        assertTrue(close(red, result.at(0.7, 0.25)))
        assertEquals(Color.BLUE, result.at(0.3, 0.75))
        assertEquals(Color.YELLOW, result.at(0.7, 0.75))
    }

    /** Crop mode's overlay and its close, rotate, reset and confirm buttons. */
    private class CropControls(h: EditorHarness) {
        val control = h.view.children().filterIsInstance<CropControlView>().single()
        val overlay = control.getChildAt(0) as CropOverlayView
        private val bar = control.getChildAt(1) as LinearLayout
        val close = bar.getChildAt(0)
        val rotate = bar.getChildAt(2)
        val reset = bar.getChildAt(4)
        val check = bar.getChildAt(6)
    }

    /** Enters crop mode, drags the frame's left edge to its middle and turns it a quarter. */
    private fun cropRightHalfAndTurn(h: EditorHarness): CropControls {
        h.click(h.featureBar.cropButton)
        val crop = CropControls(h)
        val r = crop.overlay.cropRect
        h.drag(p(r.left, r.centerY()), p(r.centerX(), r.centerY()))
        h.click(crop.rotate)
        assertTrue(crop.reset.isEnabled)
        return crop
    }

    @Test
    fun cropAndRotateReturnTheTurnedPartAndResetAndBackLeaveTheImage() {
        val h = EditorHarness(quadrants())
        val first = cropRightHalfAndTurn(h)
        h.click(first.reset)
        assertFalse(first.reset.isEnabled)
        assertTrue(h.view.onBackPressed())
        assertFalse(h.view.onBackPressed())
        assertTrue(h.confirm().sameAs(h.source))

        h.click(cropRightHalfAndTurn(h).check)
        val result = h.confirm()
        // The right half (green over yellow) turned clockwise: yellow left, green right.
        assertEquals(100.0, result.width.toDouble(), 2.0)
        assertEquals(100.0, result.height.toDouble(), 2.0)
        assertEquals(Color.YELLOW, result.at(0.25, 0.5))
        assertEquals(Color.GREEN, result.at(0.75, 0.5))
    }
}
