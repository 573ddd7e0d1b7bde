package albumgrid

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.trtc.tuikit.albumpickercore.R
import io.trtc.tuikit.albumpickercore.api.DimensionUtils
import io.trtc.tuikit.albumpickercore.api.ElneTiaCoreTheme
import java.text.DateFormat
import java.util.Date
import kotlin.math.roundToInt

/**
 * A draggable thumb along the right edge of the grid. Dragging it scrolls the grid to the same
 * fraction of its items and shows the date of that position in a bubble beside the thumb. Touches
 * outside the thumb pass through to the grid below.
 */
class FastScroller(
    context: Context,
    private val recyclerView: RecyclerView,
    private val dateProvider: ScrollDateProvider,
) : View(context) {

    private val thumb = ContextCompat.getDrawable(context, R.drawable.album_picker_ic_scroll_thumb)!!
    private val thumbWidth = DimensionUtils.toPixels(context, dimension = 24).toInt()
    private val thumbHeight = DimensionUtils.toPixels(context, dimension = 48).toInt()
    private val padding = DimensionUtils.toPixels(context, dimension = 8).toInt()
    private val bubblePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ElneTiaCoreTheme.getInstance(context).backgroundColorSecondary
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ElneTiaCoreTheme.getInstance(context).textColor
        textSize = DimensionUtils.toPixels(
            context, unit = TypedValue.COMPLEX_UNIT_SP, dimension = ElneTiaCoreTheme.getInstance(context).normalFontSize
        )
    }
    private var dragging = false
    private var thumbTop = 0f

    /** The date shown in the bubble; null when not dragging. */
    var dateText: String? = null
        private set

    init {
        visibility = GONE
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dragging) return
                val range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent()
                val fraction = if (range > 0) recyclerView.computeVerticalScrollOffset().toFloat() / range else 0f
                thumbTop = fraction * trackHeight()
                invalidate()
            }
        })
    }

    fun setScrollerEnabled(enabled: Boolean) {
        visibility = if (enabled) VISIBLE else GONE
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (event.x < width - thumbWidth || event.y < thumbTop || event.y > thumbTop + thumbHeight) {
                    return false
                }
                dragging = true
                parent?.requestDisallowInterceptTouchEvent(true)
                scrollToY(event.y)
            }
            MotionEvent.ACTION_MOVE -> if (dragging) scrollToY(event.y)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                dateText = null
                invalidate()
            }
        }
        return true
    }

    private fun trackHeight(): Float = (height - thumbHeight).coerceAtLeast(1).toFloat()

    /**
     * Centers the thumb on y and scrolls the grid to the item at the thumb's fraction of the
     * track, e.g. the thumb halfway down a 101-item grid shows position 50 at the top.
     */
    private fun scrollToY(y: Float) {
        thumbTop = (y - thumbHeight / 2f).coerceIn(0f, trackHeight())
        val count = recyclerView.adapter?.itemCount ?: 0
        if (count > 0) {
            val position = (thumbTop / trackHeight() * (count - 1)).roundToInt()
            (recyclerView.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(position, 0)
            // Dates are MediaStore seconds; 0 means there is no date (e.g. the camera cell).
            val date = dateProvider.getDateForPosition(position)
            dateText = if (date > 0) DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(date * 1000)) else null
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val left = width - thumbWidth
        val top = thumbTop.toInt()
        thumb.setBounds(left, top, width, top + thumbHeight)
        thumb.draw(canvas)
        val text = dateText ?: return
        val centerY = thumbTop + thumbHeight / 2f
        val halfHeight = (textPaint.descent() - textPaint.ascent()) / 2f + padding
        val right = (left - padding).toFloat()
        val bubble = RectF(right - textPaint.measureText(text) - 2 * padding, centerY - halfHeight, right, centerY + halfHeight)
        canvas.drawRoundRect(bubble, halfHeight, halfHeight, bubblePaint)
        canvas.drawText(text, bubble.left + padding, centerY - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint)
    }
}
