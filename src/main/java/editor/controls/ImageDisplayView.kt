package editor.controls

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import crop.CropGeometry
import crop.CropState

/**
 * Shows the source image under the crop state: the crop rect fills the view, turned by the crop
 * rotation, in the same frame the brush and float layers use.
 */
class ImageDisplayView(context: Context) : View(context) {

    private var sourceImage: Bitmap? = null
    private var cropState = CropState()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    fun setSourceImage(bitmap: Bitmap) {
        sourceImage = bitmap
        invalidate()
    }

    fun setCropState(state: CropState) {
        cropState = state
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bitmap = sourceImage ?: return
        val imageRect = CropGeometry.fitRectForRotation(width.toFloat(), height.toFloat(), cropState.cropRect, cropState.rotation) ?: return
        val rotation = (cropState.rotation % 360 + 360) % 360
        val saveCount = canvas.save()
        canvas.clipRect(0, 0, width, height)
        canvas.rotate(rotation.toFloat(), width / 2f, height / 2f)
        canvas.drawBitmap(bitmap, null, imageRect, paint)
        canvas.restoreToCount(saveCount)
    }
}
