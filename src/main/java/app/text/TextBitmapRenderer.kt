/*
 * Draws a text layer's lines into a new ARGB bitmap sized to fit them, with an optional rounded
 * background. Padding, line spacing and corner radius are read once from resources and theme at
 * construction. renderText measures the widest line and the total height, allocates the bitmap,
 * paints the background and then draws the lines from top to bottom.
 */
package app.text

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import io.trtc.tuikit.albumpickercore.R
import io.trtc.tuikit.albumpickercore.api.ElneTiaCoreTheme
import io.trtc.tuikit.albumpickercore.api.DimensionUtils

/**
 * 文本位图渲染器
 *
 * 将文本和样式信息渲染为 Bitmap。
 */
class TextBitmapRenderer(context: Context) {

    val padding: Float = context.resources.getDimension(R.dimen.spacing_8)
    /**
     * The theme radius is converted to pixels and truncated to a whole number.
     */
    val cornerRadius: Int = run {
        val normalRadius = ElneTiaCoreTheme.getInstance(context).normalRadius
        DimensionUtils.toPixels(context, dimension = normalRadius).toInt()
    }
    val lineSpacing: Float = context.resources.getDimension(R.dimen.spacing_8)

    /**
     * 将文本图层渲染为 Bitmap
     *
     * - fontSize: 66
     * - padding/lineSpacing: R.dimen.spacing_8
     * - 圆角背景: 主题的 normalRadius
     *
     * @param textLayer 文本图层信息
     * @return 渲染后的 Bitmap
     */
    fun renderText(textLayer: TextLayerInfo): Bitmap {
        // 文字样式
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = textLayer.textColor
            textSize = 66f
            typeface = Typeface.DEFAULT
            textAlign = Paint.Align.LEFT
        }

        val textLines = textLayer.textLines

        // 计算最大宽度与总高度
        var maxWidth = 0f
        for (line in textLines) {
            val w = paint.measureText(line)
            maxWidth = maxOf(maxWidth, w)
        }
        // Line height covers the font's full top-to-bottom extent, so ascenders and descenders
        // fit.
        val lineHeight = paint.fontMetrics.run { bottom - top }
        // Spacing falls only between lines: for example, 3 lines of height h give 3h + 2 *
        // lineSpacing.
        val totalHeight = lineHeight * textLines.size + lineSpacing * (textLines.size - 1)
        val bitmapWidth = (maxWidth + padding * 2).toInt()
        val bitmapHeight = (totalHeight + padding * 2).toInt()

        // 背景颜色
        val backgroundColor = textLayer.backgroundColor

        // 创建 Bitmap
        val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // 绘制圆角背景
        if (backgroundColor != null) {
            val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = backgroundColor
            }
            canvas.drawRoundRect(
                0f,
                0f,
                bitmapWidth.toFloat(),
                bitmapHeight.toFloat(),
                cornerRadius.toFloat(),
                cornerRadius.toFloat(),
                bgPaint
            )
        }

        // 绘制文字
        var yOffset = padding - paint.fontMetrics.top
        for (line in textLines) {
            canvas.drawText(line, padding, yOffset, paint)
            // Each later baseline moves down by one line height plus spacing, which matches the
            // height computed above.
            yOffset += lineHeight + lineSpacing
        }

        return bitmap
    }
}
