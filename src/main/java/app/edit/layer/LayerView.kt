/*
 * Draws a bitmap as a movable, scalable and rotatable layer whose own view bounds follow a center
 * point in the parent ViewGroup's coordinates. updateGeometry turns bitmap size, scale and
 * rotation into the rotated outline corners, the axis-aligned content size and the drawing matrix.
 * layoutWithinBounds then clamps the center so part of the content stays inside the parent, and
 * lays the view out around it. Touch input either drags the center or rotates and scales about it,
 * and a short tap instead moves the layer's status and reports it to layerListener. Nothing is
 * laid out until onMeasure first sees a parent with a non-zero size.
 */
package app.edit.layer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import io.trtc.tuikit.albumpickercore.R
import io.trtc.tuikit.albumpickercore.api.DimensionUtils
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * layerListener receives every status change, and commitTransform casts it to FloatLayerContainer,
 * so it must be one for drag and rotate commits to work.
 */
class LayerView(context: Context, val layerListener: LayerStatusListener) : View(context) {

    /**
     * handleSize is the side of each square handle and also the margin added to the view size, so
     * handles centered on corners stay inside the view.
     */
    private val handleSize = DimensionUtils.toPixels(context, dimension = 20).toInt()
    /**
     * The outline sits this far outside the scaled bitmap on every side.
     */
    private val padding = DimensionUtils.toPixels(context, dimension = 3).toInt()
    /**
     * At least this much of the content's bounding box must stay inside the parent on each edge.
     */
    private val minVisibleSize = DimensionUtils.toPixels(context, dimension = 10).toInt()

    private val deleteDrawable: Drawable? =
        ContextCompat.getDrawable(context, R.drawable.album_picker_ic_floatlayer_delete)
    private val rotateDrawable: Drawable? =
        ContextCompat.getDrawable(context, R.drawable.album_picker_ic_floatlayer_rotate)

    private val borderPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = DimensionUtils.toPixels(context, dimension = 1).toInt().toFloat()
        }
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val outlinePath = Path()

    /**
     * Maps bitmap pixels to view-local coordinates by scaling, rotating about the scaled bitmap's
     * center, then translating by the same offset as the corners.
     */
    private val matrix = Matrix()
    /**
     * Center of the layer in parent coordinates; the view's layout is derived from it.
     */
    internal val center = PointF()
    /**
     * Total finger travel since ACTION_DOWN, used on ACTION_UP to tell a drag from a tap.
     */
    private val dragDelta = PointF()
    private val lastTouch = PointF()
    private val currentTouch = PointF()

    /**
     * Rotated outline corners in view-local coordinates, rebuilt by each updateGeometry call.
     */
    private var topLeft = Point()
    private var topRight = Point()
    private var bottomRight = Point()
    private var bottomLeft = Point()
    private var deleteHandlePoint = Point()
    private var rotateHandlePoint = Point()

    /**
     * Width and height of the axis-aligned box around the rotated, padded bitmap, excluding the
     * handle margin.
     */
    var contentWidth = 0
    var contentHeight = 0
    /**
     * Left and top of this view in the parent; adding them to event coordinates gives parent
     * coordinates.
     */
    private var offsetX = 0
    private var offsetY = 0
    /**
     * Shift that moves the rotated box so its minimum corner lands at zero.
     */
    private var centerOffsetX = 0
    private var centerOffsetY = 0

    internal var contentBitmap: Bitmap? = null
        private set

    /**
     * Stays false until onMeasure finds a sized parent; until then layoutWithinBounds does
     * nothing.
     */
    private var positioned = false
    private var pendingCenter: PointF? = null
    internal var status: LayerStatus = LayerStatus.INIT
    /**
     * rotation is the displayed angle and may be snapped, while accumulatedRotation keeps the raw
     * gesture angle so a snap can be pulled out of again.
     */
    private var rotation = 0f
    internal val degree: Float get() = rotation
    private var accumulatedRotation = 0f
    internal var scale = 1f
    internal var showDelete = true
    internal var attachedTag: Any? = null
    internal var canTouch = true
    private var touchArea: TouchArea = TouchArea.IMAGE
    /**
     * Transform captured on ACTION_DOWN and compared with the final one in commitTransform.
     */
    private var startTransform: LayerTransform? = null
    /**
     * Remembers whether the angle is inside a snap zone, so haptic feedback fires once on entry
     * rather than on every move.
     */
    private var rotationSnapped = false

    /**
     * Resets accumulatedRotation too, so the next rotate gesture starts from the applied angle; no
     * listener is notified here.
     */
    fun applyTransform(transform: LayerTransform) {
        center.set(transform.centerX, transform.centerY)
        scale = transform.scale
        rotation = transform.degree
        accumulatedRotation = rotation
        updateGeometry()
        invalidate()
    }

    /**
     * A different non-null previous bitmap is recycled, so it must not be drawn elsewhere
     * afterwards; passing the same bitmap again keeps it.
     */
    internal fun setImageBitmap(bitmap: Bitmap?) {
        if (contentBitmap != null && contentBitmap != bitmap) {
            contentBitmap?.recycle()
        }
        contentBitmap = bitmap
        updateGeometry()
    }

    /**
     * Read only during the first positioning in onMeasure; setting it after that does not move the
     * layer.
     */
    internal fun setPendingInitialCenter(center: PointF) {
        pendingCenter = center
    }

    /**
     * Example with a 100x50 bitmap, scale 1, padding 3 and rotation 0: corners span -3..103 by
     * -3..53, so contentWidth is 106, contentHeight is 56 and centerOffsetX is 53 - 50 = 3.
     */
    private fun updateGeometry() {
        // Without a bitmap every geometry field keeps its previous value.
        contentBitmap?.let { bitmap ->
            val scaledWidth = (bitmap.width * scale).toInt()
            val scaledHeight = (bitmap.height * scale).toInt()
            val left = -padding
            val right = scaledWidth + padding
            val top = -padding
            val bottom = scaledHeight + padding
            val deg = rotation

            val tl = Point(left, top)
            val tr = Point(right, top)
            val br = Point(right, bottom)
            val bl = Point(left, bottom)

            // 计算旋转中心点（原始矩形的中心）
            val rotationCenter = Point((left + right) / 2, (top + bottom) / 2)

            // 计算旋转后的四个点
            topLeft = rotatePoint(rotationCenter, tl, deg)
            topRight = rotatePoint(rotationCenter, tr, deg)
            bottomRight = rotatePoint(rotationCenter, br, deg)
            bottomLeft = rotatePoint(rotationCenter, bl, deg)

            // Axis-aligned bounds of the four rotated corners.
            val maxX = maxOf(topLeft.x, topRight.x, bottomRight.x, bottomLeft.x)
            val minX = minOf(topLeft.x, topRight.x, bottomRight.x, bottomLeft.x)
            contentWidth = maxX - minX

            val maxY = maxOf(topLeft.y, topRight.y, bottomRight.y, bottomLeft.y)
            val minY = minOf(topLeft.y, topRight.y, bottomRight.y, bottomLeft.y)
            contentHeight = maxY - minY

            // 计算中心偏移量
            val shiftX = (maxX + minX) / 2
            val shiftY = (maxY + minY) / 2
            centerOffsetX = contentWidth / 2 - shiftX
            centerOffsetY = contentHeight / 2 - shiftY

            // The extra half-handle shift matches the handleSize margin that layoutWithinBounds
            // adds to the view size.
            topLeft.x += centerOffsetX + handleSize / 2
            topLeft.y += centerOffsetY + handleSize / 2
            topRight.x += centerOffsetX + handleSize / 2
            topRight.y += centerOffsetY + handleSize / 2
            bottomRight.x += centerOffsetX + handleSize / 2
            bottomRight.y += centerOffsetY + handleSize / 2
            bottomLeft.x += centerOffsetX + handleSize / 2
            bottomLeft.y += centerOffsetY + handleSize / 2

            // The handles share the corner Point objects, so they always sit exactly on the
            // bottom-right and top-left corners.
            rotateHandlePoint = bottomRight
            deleteHandlePoint = topLeft

            matrix.setScale(scale, scale)
            matrix.postRotate(
                rotation % 360,
                scaledWidth / 2f,
                scaledHeight / 2f
            )
            matrix.postTranslate(
                centerOffsetX.toFloat() + handleSize / 2f,
                centerOffsetY.toFloat() + handleSize / 2f
            )

            // Content size may have changed, so the view bounds are recomputed.
            layoutWithinBounds()
        }
    }

    /**
     * Geometry is rebuilt on every frame; the outline and rotate handle are drawn only while
     * SELECTED, and the delete handle only when showDelete is also set.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bitmap = contentBitmap ?: return
        updateGeometry()
        canvas.drawBitmap(bitmap, matrix, bitmapPaint)
        if (status == LayerStatus.SELECTED) {
            outlinePath.reset()
            outlinePath.moveTo(topLeft.x.toFloat(), topLeft.y.toFloat())
            outlinePath.lineTo(topRight.x.toFloat(), topRight.y.toFloat())
            outlinePath.lineTo(bottomRight.x.toFloat(), bottomRight.y.toFloat())
            outlinePath.lineTo(bottomLeft.x.toFloat(), bottomLeft.y.toFloat())
            outlinePath.lineTo(topLeft.x.toFloat(), topLeft.y.toFloat())
            canvas.drawPath(outlinePath, borderPaint)
            rotateDrawable?.let {
                val half = handleSize / 2
                it.setBounds(
                    rotateHandlePoint.x - half,
                    rotateHandlePoint.y - half,
                    rotateHandlePoint.x + half,
                    rotateHandlePoint.y + half
                )
                it.draw(canvas)
            }
            if (showDelete) {
                deleteDrawable?.let {
                    val half = handleSize / 2
                    it.setBounds(
                        deleteHandlePoint.x - half,
                        deleteHandlePoint.y - half,
                        deleteHandlePoint.x + half,
                        deleteHandlePoint.y + half
                    )
                    it.draw(canvas)
                }
            }
        }
        // Keeps the view bounds in step with the current center and content size after drawing.
        layoutWithinBounds()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Example: with no pending center and a 1080x1920 parent, the center becomes (540, 768),
        // which is horizontally centered and 40% down.
        if (!positioned) {
            (parent as? ViewGroup)?.let { parentGroup ->
                val parentWidth = parentGroup.width
                val parentHeight = parentGroup.height
                if (parentWidth > 0 && parentHeight > 0) {
                    pendingCenter?.let {
                        center.set(it.x, it.y)
                    } ?: center.set(parentWidth / 2f, parentHeight * 0.4f)
                    positioned = true
                    layoutWithinBounds()
                }
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false leaves the whole gesture to other views.
        if (!canTouch) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Stored in parent coordinates so that moving this view during a drag does not
                // distort the finger delta.
                lastTouch.set(event.x + offsetX, event.y + offsetY)
                touchArea = hitTest(event.x, event.y)
                // 只有点击图片区域时才能移动
                if (touchArea == TouchArea.OUTSIDE && status != LayerStatus.SELECTED) {
                    return false
                }
                startTransform = LayerTransform(center.x, center.y, scale, rotation)
                if (touchArea != TouchArea.ROTATE) {
                    dragDelta.x = 0f
                    dragDelta.y = 0f
                } else {
                    accumulatedRotation = rotation
                    // Normalizes to 0..360, for example -30 gives 330, which is 30 from 360 and so
                    // starts unsnapped.
                    val r = (accumulatedRotation % 360 + 360) % 360
                    val steps = (r / 90f).roundToInt()
                    rotationSnapped = abs(r - 90f * steps) <= 5f
                }
            }

            MotionEvent.ACTION_MOVE -> {
                // Outside gestures on a selected layer are consumed but move nothing.
                if (touchArea == TouchArea.OUTSIDE) return true
                currentTouch.set(event.x + offsetX, event.y + offsetY)
                if (touchArea == TouchArea.ROTATE) {
                    contentBitmap?.let { bitmap ->
                        val half = PointF(bitmap.width / 2f, bitmap.height / 2f)
                        val halfDiagonal = distance(PointF(0f, 0f), half)
                        val scaleFactor =
                            (distance(center, currentTouch) / halfDiagonal).coerceIn(0.02f, 10f)
                        // Law of cosines gives the angle between the last and current finger
                        // positions about the center; the upper clamp keeps rounding above 1 from
                        // producing NaN in acos.
                        val a = distance(center, lastTouch).toDouble()
                        val b = distance(lastTouch, currentTouch).toDouble()
                        val c = distance(center, currentTouch).toDouble()
                        var deltaAngle = Math.toDegrees(acos(((c * c + a * a - b * b) / (2 * a * c)).coerceAtMost(1.0))).toFloat()
                        // The cross product is positive when the finger turns clockwise on screen,
                        // which matches the direction of positive degrees in Matrix.postRotate.
                        val cross = (lastTouch.x - center.x) * (currentTouch.y - center.y) - (currentTouch.x - center.x) * (lastTouch.y - center.y)
                        if (cross < 0) deltaAngle = -deltaAngle
                        accumulatedRotation += deltaAngle
                        // Snap to the nearest multiple of 90 degrees within 5 degrees
                        val target = (accumulatedRotation % 360 + 360) % 360
                        val snapped = (target / 90f).roundToInt() * 90f
                        if (abs(target - snapped) <= 5f) {
                            rotation = snapped - target + accumulatedRotation
                            if (!rotationSnapped) {
                                rotationSnapped = true
                                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                            }
                        } else {
                            rotation = accumulatedRotation
                            rotationSnapped = false
                        }
                        scale = scaleFactor
                        updateGeometry()
                    }
                } else {
                    // The view re-lays itself out around the new center after each move.
                    center.x = center.x + (currentTouch.x - lastTouch.x)
                    center.y = center.y + (currentTouch.y - lastTouch.y)
                    dragDelta.x = dragDelta.x + (currentTouch.x - lastTouch.x)
                    dragDelta.y = dragDelta.y + (currentTouch.y - lastTouch.y)
                    layoutWithinBounds()
                }
                lastTouch.set(currentTouch)
            }

            MotionEvent.ACTION_UP -> {
                // Rotate gestures always reach commitTransform, which ignores unchanged
                // transforms; other gestures commit only if they moved more than 3 pixels on
                // either axis.
                if (touchArea == TouchArea.ROTATE) {
                    commitTransform()
                } else if (abs(dragDelta.x) > 3f || abs(dragDelta.y) > 3f) {
                    commitTransform()
                } else {
                    // A tap walks the status forward: on the image INIT becomes SELECTED and
                    // SELECTED becomes EDIT; on the delete handle it becomes DELETE; outside,
                    // SELECTED drops back to INIT.
                    when (hitTest(event.x, event.y)) {
                        TouchArea.DELETE -> {
                            status = LayerStatus.DELETE
                            layerListener.onLayerStatusChanged(this, status)
                        }

                        TouchArea.IMAGE -> {
                            if (status == LayerStatus.INIT) {
                                status = LayerStatus.SELECTED
                                layerListener.onLayerStatusChanged(this, status)
                            } else if (status == LayerStatus.SELECTED) {
                                status = LayerStatus.EDIT
                                layerListener.onLayerStatusChanged(this, status)
                            }
                        }

                        TouchArea.OUTSIDE -> {
                            if (status == LayerStatus.SELECTED) {
                                status = LayerStatus.INIT
                                layerListener.onLayerStatusChanged(this, status)
                            }
                        }

                        else -> {}
                    }
                    invalidate()
                }
                // Cleared so a later commit without a new ACTION_DOWN returns early.
                startTransform = null
            }
        }
        return true
    }

    private fun commitTransform() {
        // Returns early if no gesture began with ACTION_DOWN on this view.
        val old = startTransform ?: return
        val new = LayerTransform(center.x, center.y, scale, rotation)
        // Saves state and notifies only when the start and end transforms differ by equals.
        if (old != new) {
            (layerListener as FloatLayerContainer).apply {
                if (!updatingLayers) {
                    saveLayerState(this@LayerView)
                }
                listener?.onLayerTransformCommitted(this@LayerView, old, new)
            }
        }
    }

    /**
     * Works in view-local coordinates; handles are tested before the outline, and rotate before
     * delete, so overlapping areas resolve to the rotate handle.
     */
    private fun hitTest(x: Float, y: Float): TouchArea {
        val touch = PointF(x, y)
        val half = handleSize / 2f
        if (status == LayerStatus.SELECTED) {
            val rotate =
                PointF(rotateHandlePoint.x.toFloat(), rotateHandlePoint.y.toFloat())
            if (distance(touch, rotate) < half) return TouchArea.ROTATE
            if (showDelete) {
                val delete =
                    PointF(deleteHandlePoint.x.toFloat(), deleteHandlePoint.y.toFloat())
                if (distance(touch, delete) < half) return TouchArea.DELETE
            }
        }
        val points = arrayOf(
            PointF(topLeft.x.toFloat(), topLeft.y.toFloat()),
            PointF(topRight.x.toFloat(), topRight.y.toFloat()),
            PointF(bottomRight.x.toFloat(), bottomRight.y.toFloat()),
            PointF(bottomLeft.x.toFloat(), bottomLeft.y.toFloat())
        )
        // The touch is inside when it lies on the same side of every edge
        var sign = 0
        for (i in points.indices) {
            val start = points[i]
            val end = points[(i + 1) % 4]
            val cross =
                ((touch.x - start.x) * (end.y - start.y) - (touch.y - start.y) * (end.x - start.x))
            // A zero cross product is skipped, so points on an edge's line count as inside.
            if (cross == 0f) continue
            val currentSign = if (cross > 0) 1 else -1
            if (sign == 0) {
                sign = currentSign
            } else if (sign != currentSign) {
                return TouchArea.OUTSIDE
            }
        }
        return TouchArea.IMAGE
    }

    /**
     * Example: contentWidth 200 and minVisibleSize 30 give halfW 100, so center.x can go no lower
     * than -70, leaving 30 pixels of the box inside the left edge.
     */
    private fun layoutWithinBounds() {
        if (!positioned) return
        val halfW = contentWidth / 2
        val halfH = contentHeight / 2
        if (center.x < (minVisibleSize - halfW)) {
            center.x = (minVisibleSize - halfW).toFloat()
        }
        if (center.y < (minVisibleSize - halfH)) {
            center.y = (minVisibleSize - halfH).toFloat()
        }
        (parent as? ViewGroup)?.let { parentGroup ->
            val parentWidth = parentGroup.width
            val parentHeight = parentGroup.height
            if (center.x > (parentWidth - minVisibleSize + halfW)) {
                center.x = (parentWidth - minVisibleSize + halfW).toFloat()
            }
            if (center.y > (parentHeight - minVisibleSize + halfH)) {
                center.y = (parentHeight - minVisibleSize + halfH).toFloat()
            }
        }
        // The view is the content box plus one handle size, centered on center.
        val width = contentWidth + handleSize
        val height = contentHeight + handleSize
        val halfViewWidth = width / 2f
        val halfViewHeight = height / 2f
        val left = (center.x - halfViewWidth).toInt()
        val top = (center.y - halfViewHeight).toInt()
        offsetX = left
        offsetY = top
        layout(left, top, left + width, top + height)
    }

    companion object {
        /**
         * Rotates p about center by deg, clockwise on screen because y grows downward, and
         * truncates the result to whole pixels.
         */
        private fun rotatePoint(center: Point, p: Point, deg: Float): Point {
            val rad = Math.toRadians(deg.toDouble())
            val cosA = cos(rad).toFloat()
            val sinA = sin(rad).toFloat()
            val dx = (p.x - center.x).toFloat()
            val dy = (p.y - center.y).toFloat()
            return Point(
                (dx * cosA + center.x - dy * sinA).toInt(),
                (dy * cosA + (dx * sinA + center.y)).toInt()
            )
        }

        private fun distance(A: PointF, B: PointF): Float {
            val dx = A.x - B.x
            val dy = A.y - B.y
            return kotlin.math.sqrt(dx * dx + dy * dy)
        }
    }
}
