/*
 * Fits the crop area, in pixels and after rotation, centred into the transform layout above
 * bottomInset, and sets that rect as the layout's initial content rect. It then hands cropState to
 * the image, brush and float-layer views. Set bottomInset and cropState before calling
 * applyCropState.
 */
package crop

import android.graphics.Bitmap
import android.graphics.Rect
import app.edit.layer.FloatLayerContainer
import brush.DrawingView
import editor.controls.ImageDisplayView
import editor.controls.ZoomLayout

internal class CropStateApplier(
    private val sourceImage: Bitmap,
    private val transformLayout: ZoomLayout,
    val imageDisplayView: ImageDisplayView,
    val brushDrawView: DrawingView,
    val floatLayerContainer: FloatLayerContainer
) {

    var bottomInset: Int = 0
    var cropState = CropState()

    /**
     * If the layout is not measured yet, it returns early and none of the views receive the state.
     */
    fun applyCropState() {
        val layoutWidth = transformLayout.width
        val layoutHeight = transformLayout.height - bottomInset

        val srcW = sourceImage.width
        val srcH = sourceImage.height

        val cropLeft = cropState.cropRect.left
        val cropTop = cropState.cropRect.top
        val cropRight = cropState.cropRect.right
        val cropBottom = cropState.cropRect.bottom
        // Crop edges are multiplied by the bitmap's size. For example, 0.25..0.75 on a 2000 px
        // wide image gives 1000 px. Clamping to at least 1 keeps the aspect division below finite.
        val cropPixelWidth = ((cropRight - cropLeft) * srcW).toInt().coerceAtLeast(1)
        val cropPixelHeight = ((cropBottom - cropTop) * srcH).toInt().coerceAtLeast(1)

        // 旋转 90 或 270 的时候，宽高交换，保证正确比例
        val rot = (cropState.rotation % 360 + 360) % 360
        val requiredWidth = if (rot == 90 || rot == 270) cropPixelHeight else cropPixelWidth
        val requiredHeight = if (rot == 90 || rot == 270) cropPixelWidth else cropPixelHeight

        // 计算显示矩形
        val initRect = if (layoutWidth > 0 && layoutHeight > 0 && requiredWidth > 0 && requiredHeight > 0) {
            val viewAspect = layoutWidth.toFloat() / layoutHeight
            val cropAspect = requiredWidth.toFloat() / requiredHeight

            // Example: a 1080x1600 area and a 1000x500 crop (aspect 2 > 0.675) give 1080x540 with
            // top (1600-540)/2 = 530.
            val (displayWidth, displayHeight) = if (cropAspect > viewAspect) {
                layoutWidth to (layoutWidth / cropAspect).toInt()
            } else {
                (layoutHeight * cropAspect).toInt() to layoutHeight
            }

            val left = (layoutWidth - displayWidth) / 2
            val top = (layoutHeight - displayHeight) / 2
            Rect(left, top, left + displayWidth, top + displayHeight)
        } else null

        if (initRect == null) return

        transformLayout.setInitContentRect(initRect)
        imageDisplayView.setCropState(cropState)
        brushDrawView.setCropState(cropState)
        floatLayerContainer.setCropState(cropState)
    }
}
