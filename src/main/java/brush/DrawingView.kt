/*
 * Records finger strokes over an image as graffiti lines or mosaic brush and rectangle regions,
 * and draws them under the current crop rotation. Touch points are first mapped into unrotated
 * space by unrotatePoint and gathered in currentPoints. On release they become a BrushPathToken
 * normalized to getImageRect, which is appended to strokes and sent to the listener. Mosaic
 * strokes are painted as a mask in an offscreen layer, then filled with the pixelated bitmap from
 * setMosaicSourceBitmap through SRC_IN. In eraser mode eraseAt marks hit strokes in erasedIndices
 * during the gesture, and the marked strokes are removed only when the finger lifts.
 */
package brush

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import crop.CropGeometry
import crop.CropState
import io.trtc.tuikit.albumpickercore.api.DimensionUtils
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * The listener gets start and end callbacks for each gesture, plus the tokens that are committed
 * or erased.
 */
internal class DrawingView(context: Context, private val listener: DrawListener) : View(context) {
    /**
     * Each size is converted with DimensionUtils and then cut to a whole number by toInt before it
     * becomes a Float.
     */
    private val brushWidth = DimensionUtils.toPixels(context, dimension = 5).toInt().toFloat()
    private val mosaicWidth = DimensionUtils.toPixels(context, dimension = 20).toInt().toFloat()
    /**
     * This is extra slop, in pixels, that eraseAt adds around every stroke when it tests for a
     * hit.
     */
    private val hitTolerance = DimensionUtils.toPixels(context, dimension = 11).toInt().toFloat()
    private val rectStrokeWidth = DimensionUtils.toPixels(context, dimension = 3).toInt().toFloat()
    /**
     * Committed tokens are kept in draw order. erasedIndices holds positions in this list, so any
     * removal must keep those positions valid.
     */
    internal val strokes = ArrayList<BrushPathToken>()
    /**
     * These are view-space points of the gesture in progress, already unrotated. For a rectangle
     * mosaic the list holds at most two points: the anchor and the moving corner.
     */
    private var currentPoints = mutableListOf<PointF>()
    private var mode = BrushMode.GRAFFITI
    private var shape = MosaicShape.BRUSH
    private var brushColor = Color.WHITE
    private var drawEnabled = false
    private var eraserEnabled = false
    /**
     * A set is used so that a stroke touched again during the same erase gesture is marked only
     * once.
     */
    private val erasedIndices = LinkedHashSet<Int>()
    /**
     * This pixelated copy belongs to the view. It is recycled when replaced or on detach.
     */
    private var mosaicBitmap: Bitmap? = null
    private var cropState = CropState()
    private val graffitiPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND; strokeWidth = brushWidth
    }
    private val mosaicPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND; strokeWidth = mosaicWidth
    }
    private val eraserPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    /**
     * This paint is only the mask for rectangle mosaics. Under SRC_IN, only where it is opaque
     * matters, not its color.
     */
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = Color.WHITE }
    private val overlayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL; color = Color.argb(64, 255, 255, 255)
    }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = Color.WHITE; strokeWidth = DimensionUtils.toPixels(context, dimension = 2).toInt().toFloat()
    }

    companion object {
        /**
         * Only the first two points are used, as opposite corners, and they are sorted so the rect
         * is never inverted. With fewer than two points the result is an empty RectF. Example:
         * (0.5,0.5) and (0.25,0.25) in a rect of 0,0,200,100 give corners (100,50) and (50,25), so
         * the result is RectF(50,25,100,50).
         */
        fun toRect(points: List<PointF>, imageRect: RectF): RectF {
            if (points.size < 2) return RectF()
            val a = mapPoint(points[0], imageRect)
            val b = mapPoint(points[1], imageRect)
            return RectF(minOf(a.x, b.x), minOf(a.y, b.y), maxOf(a.x, b.x), maxOf(a.y, b.y))
        }

        /**
         * Builds a polyline. An empty list gives an empty path, and a single point gives just a
         * moveTo.
         */
        fun toPath(points: List<PointF>, imageRect: RectF): Path {
            val path = Path()
            if (points.isEmpty()) return path
            val p = mapPoint(points[0], imageRect); path.moveTo(p.x, p.y)
            for (i in 1 until points.size) {
                val q = mapPoint(points[i], imageRect); path.lineTo(q.x, q.y)
            }
            return path
        }

        // Maps a point normalized to the image rect back to view coordinates.
        private fun mapPoint(point: PointF, imageRect: RectF) =
            PointF(imageRect.left + point.x * imageRect.width(), imageRect.top + point.y * imageRect.height())
    }

    /**
     * The brush width is rebuilt from the stored ratio, so a ratio of 0.1 on a 400-pixel-wide
     * image rect draws 40 pixels wide.
     */
    private fun drawMosaicStroke(canvas: Canvas, stroke: BrushPathToken, imageRect: RectF) {
        if (stroke.mosaicShape == MosaicShape.RECTANGLE) canvas.drawRect(toRect(stroke.points, imageRect), fillPaint)
        else {
            mosaicPaint.strokeWidth = stroke.strokeWidthRatio * imageRect.width(); mosaicPaint.xfermode = null
            canvas.drawPath(toPath(stroke.points, imageRect), mosaicPaint)
        }
    }

    override fun onDetachedFromWindow() {
        // After detach, mosaics will not render again until setMosaicSourceBitmap is called again.
        super.onDetachedFromWindow(); mosaicBitmap?.recycle(); mosaicBitmap = null
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // This brings any rotation into 0..359, so that -90 becomes (-90 + 360) % 360 = 270.
        val normalizedRotation = (cropState.rotation % 360 + 360) % 360
        val hasRotation = normalizedRotation != 0
        if (hasRotation) {
            // The canvas turns around the view center until the restore at the end. Strokes are
            // therefore kept in unrotated space, and touches must be unrotated to match.
            canvas.save(); canvas.rotate(normalizedRotation.toFloat(), width / 2f, height / 2f)
        }

        val bitmap = mosaicBitmap
        if (bitmap != null) {
            val mosaicStrokes = strokes.filter { it.mode == BrushMode.MOSAIC }
            if (mosaicStrokes.isNotEmpty()) {
                val imageRect = getImageRect()
                // The masks are drawn first inside their own layer, then the bitmap is drawn with
                // SRC_IN so it shows only where a mask is opaque. Without the layer, SRC_IN would
                // act on everything already on the canvas.
                val saveCount = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
                mosaicStrokes.forEach { drawMosaicStroke(canvas, it, imageRect) }
                val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN) }
                canvas.drawBitmap(bitmap, null, imageRect, maskPaint)
                canvas.restoreToCount(saveCount)
            }
        }

        // Outline mosaic strokes that are marked for erasing.
        if (erasedIndices.isNotEmpty()) {
            val imageRect = getImageRect()
            strokes.forEachIndexed { index, stroke ->
                if (stroke.mode != BrushMode.MOSAIC || !erasedIndices.contains(index)) return@forEachIndexed
                if (stroke.mosaicShape == MosaicShape.RECTANGLE) {
                    eraserPaint.xfermode = null; eraserPaint.color = Color.WHITE; eraserPaint.strokeWidth = rectStrokeWidth
                    canvas.drawRect(toRect(stroke.points, imageRect), eraserPaint)
                } else {
                    val strokeWidth = stroke.strokeWidthRatio * imageRect.width()
                    val path = toPath(stroke.points, imageRect)
                    val saveCount = canvas.saveLayer(0f, 0f, this.width.toFloat(), this.height.toFloat(), null)
                    eraserPaint.xfermode = null; eraserPaint.color = Color.WHITE; eraserPaint.strokeWidth = strokeWidth + 2 * rectStrokeWidth
                    canvas.drawPath(path, eraserPaint)
                    eraserPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR); eraserPaint.strokeWidth = strokeWidth
                    canvas.drawPath(path, eraserPaint)
                    eraserPaint.xfermode = null
                    canvas.restoreToCount(saveCount)
                }
            }
        }

        // Graffiti is drawn after the mosaics so it sits on top of them.
        if (strokes.isNotEmpty()) drawGraffiti(canvas, getImageRect())

        // This is a live preview of the gesture, drawn from raw view points inside the same
        // rotated canvas.
        if (currentPoints.isNotEmpty()) {
            // Nothing appears until a second corner exists.
            if (mode == BrushMode.MOSAIC && shape == MosaicShape.RECTANGLE) {
                if (currentPoints.size >= 2) {
                    val p0 = currentPoints[0]
                    val p1 = currentPoints[1]
                    val rect = RectF(min(p0.x, p1.x), min(p0.y, p1.y), max(p0.x, p1.x), max(p0.y, p1.y))
                    canvas.drawRect(rect, overlayPaint)
                    canvas.drawRect(rect, borderPaint)
                }
            } else {
                val path = Path()
                path.moveTo(currentPoints[0].x, currentPoints[0].y)
                for (index in 1 until currentPoints.size) path.lineTo(currentPoints[index].x, currentPoints[index].y)
                if (mode == BrushMode.GRAFFITI) {
                    graffitiPaint.color = brushColor; graffitiPaint.strokeWidth = brushWidth
                    canvas.drawPath(path, graffitiPaint)
                } else if (mode == BrushMode.MOSAIC) {
                    val sourceBitmap = mosaicBitmap
                    if (sourceBitmap != null) {
                        val imageRect = getImageRect()
                        val saveCount = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
                        // Preview points are still in pixels, so the fixed mosaicWidth is used
                        // here instead of a ratio.
                        mosaicPaint.strokeWidth = mosaicWidth; mosaicPaint.xfermode = null
                        canvas.drawPath(path, mosaicPaint)
                        val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN) }
                        canvas.drawBitmap(sourceBitmap, null, imageRect, maskPaint)
                        canvas.restoreToCount(saveCount)
                    }
                }
            }
        }
        if (hasRotation) canvas.restore()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false while disabled lets the touch reach other views.
        if (!drawEnabled) return false
        if (event.pointerCount >= 2) {
            // A second finger throws away the unfinished stroke without committing it and hands
            // interception back to the parent.
            if (currentPoints.isNotEmpty()) { currentPoints.clear(); invalidate(); listener.onDrawEnded() }
            parent?.requestDisallowInterceptTouchEvent(false)
            return false
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val point = unrotatePoint(event.x, event.y)
                // The eraser starts marking at once. Otherwise a new point list starts from this
                // point.
                if (eraserEnabled) { listener.onDrawStarted(); eraseAt(point) } else { currentPoints = mutableListOf(point); listener.onDrawStarted() }
                parent?.requestDisallowInterceptTouchEvent(true); invalidate(); return true
            }
            MotionEvent.ACTION_MOVE -> {
                val point = unrotatePoint(event.x, event.y)
                if (eraserEnabled) eraseAt(point)
                else if (mode == BrushMode.MOSAIC && shape == MosaicShape.RECTANGLE) {
                    // Index 0 stays the anchor and index 1 follows the finger. The empty check
                    // covers a move that arrives with no points gathered yet.
                    if (currentPoints.isEmpty()) currentPoints.add(point)
                    if (currentPoints.size < 2) currentPoints.add(point) else currentPoints[1] = point
                } else currentPoints.add(point)
                invalidate(); return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (eraserEnabled) {
                    if (erasedIndices.isEmpty()) listener.onDrawEnded()
                    else {
                        // Removal runs from the highest index down, so earlier removals do not
                        // shift indices still waiting, and indices past the end are skipped.
                        // Example: marks {1,3} remove 3 then 1, giving [s3, s1], which is reversed
                        // to [s1, s3] for the listener.
                        val removed = erasedIndices.sortedDescending().mapNotNull { index -> if (index < strokes.size) strokes[index].also { strokes.removeAt(index) } else null }
                        erasedIndices.clear(); invalidate(); listener.onDrawEnded()
                        if (removed.isNotEmpty()) listener.onPathsErased(removed.reversed())
                    }
                    return true
                }
                if (currentPoints.isEmpty()) return true
                // A rectangle that never moved past its anchor is dropped.
                if (mode == BrushMode.MOSAIC && shape == MosaicShape.RECTANGLE && currentPoints.size < 2) {
                    currentPoints.clear(); listener.onDrawEnded(); return true
                }
                val imageRect = getImageRect()
                // Store points and width relative to the image rect.
                val normalized = currentPoints.map { point ->
                    val x = point.x; val y = point.y
                    // A zero-sized image rect maps every point to the origin.
                    if (imageRect.width() <= 0f || imageRect.height() <= 0f) PointF(0f, 0f)
                    else PointF((x - imageRect.left) / imageRect.width(), (y - imageRect.top) / imageRect.height())
                }
                val widthPixels = when (mode) { BrushMode.GRAFFITI -> brushWidth; BrushMode.MOSAIC -> mosaicWidth }
                // Example: a 60-pixel mosaic on a 600-pixel-wide rect is stored as 0.1.
                val widthRatio = if (imageRect.width() > 0f) widthPixels / imageRect.width() else 0f
                // Graffiti tokens always record the BRUSH shape, and the color is stored in every
                // mode.
                val token = BrushPathToken(normalized, brushColor, widthRatio, mode, if (mode == BrushMode.MOSAIC) shape else MosaicShape.BRUSH)
                // onDrawEnded is always called before onPathCommitted.
                strokes.add(token); currentPoints.clear(); listener.onDrawEnded(); listener.onPathCommitted(token); invalidate(); return true
            }
        }
        // Any other action, such as a secondary pointer event, falls back to default handling.
        return super.onTouchEvent(event)
    }

    internal fun setColor(color: Int) { brushColor = color }
    internal fun setMode(value: BrushMode) { mode = value }
    internal fun setMosaicShape(value: MosaicShape) { shape = value }
    internal fun setCropState(value: CropState) { cropState = value; invalidate() }
    /**
     * Turning drawing off drops the gesture in progress and all erase marks, and nothing is
     * committed.
     */
    internal fun setDrawEnabled(enabled: Boolean) { drawEnabled = enabled; if (!enabled) { currentPoints.clear(); erasedIndices.clear(); invalidate() } }
    /**
     * Turning the eraser off clears the marks without removing any stroke.
     */
    internal fun setEraserEnabled(enabled: Boolean) { eraserEnabled = enabled; if (!enabled) { erasedIndices.clear(); invalidate() } }

    // Pixelates the source by scaling it down and back up without filtering.
    internal fun setMosaicSourceBitmap(bitmap: Bitmap) {
        val width = bitmap.width; val height = bitmap.height
        // The image is shrunk 40 times, with at least 8 pixels on each side. Example: 1200x800
        // becomes 30x20, while 200x100 becomes 8x8. Scaling without filtering keeps the block
        // edges hard.
        val smallWidth = (width / 40).coerceAtLeast(8); val smallHeight = (height / 40).coerceAtLeast(8)
        // If either scale fails, the earlier mosaicBitmap stays in use.
        try {
            val small = Bitmap.createScaledBitmap(bitmap, smallWidth, smallHeight, false)
            val mosaic = Bitmap.createScaledBitmap(small, width, height, false); small.recycle()
            mosaicBitmap?.recycle(); mosaicBitmap = mosaic
        } catch (_: IllegalArgumentException) {
        } catch (_: OutOfMemoryError) {
        }
    }

    /**
     * Draws the committed strokes onto a caller's canvas and rect, with no rotation, no erase
     * outlines and no preview. The width and height only bound the mask layer, and graffiti alpha
     * still follows erasedIndices.
     */
    fun drawEdits(canvas: Canvas, imageRect: RectF, width: Int, height: Int) {
        if (strokes.isEmpty()) return
        val bitmap = mosaicBitmap
        if (bitmap != null) {
            val mosaicStrokes = strokes.filter { it.mode == BrushMode.MOSAIC }
            if (mosaicStrokes.isNotEmpty()) {
                val saveCount = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
                mosaicStrokes.forEach { drawMosaicStroke(canvas, it, imageRect) }
                val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN) }
                canvas.drawBitmap(bitmap, null, imageRect, maskPaint); canvas.restoreToCount(saveCount)
            }
        }
        drawGraffiti(canvas, imageRect)
    }

    private fun drawGraffiti(canvas: Canvas, imageRect: RectF) {
        if (strokes.isEmpty()) return
        strokes.forEachIndexed { index, stroke ->
            if (stroke.mode != BrushMode.GRAFFITI) return@forEachIndexed
            graffitiPaint.color = stroke.color
            // Graffiti marked for erasing is drawn at alpha 76 out of 255.
            graffitiPaint.alpha = if (erasedIndices.contains(index)) 76 else 255
            graffitiPaint.strokeWidth = stroke.strokeWidthRatio * imageRect.width()
            canvas.drawPath(toPath(stroke.points, imageRect), graffitiPaint)
        }
    }

    /**
     * The rect comes from CropGeometry for the view size, crop rect and rotation, and is the whole
     * view when that returns null. A copy is returned.
     */
    fun getImageRect(): RectF {
        val w = width.toFloat(); val h = height.toFloat()
        val fitted = CropGeometry.fitRectForRotation(w, h, cropState.cropRect, cropState.rotation) ?: return RectF(0f, 0f, w, h)
        return RectF(fitted)
    }

    // Maps a touch point back into the unrotated coordinate space.
    fun unrotatePoint(x: Float, y: Float): PointF {
        val rotation = (cropState.rotation % 360 + 360) % 360
        if (rotation == 0) return PointF(x, y)
        // This undoes the canvas rotation. Example: at rotation 90 with center (100,100), a touch
        // at (150,100) has dx=50 and dy=0 and maps to (100,50). Angles other than right angles
        // pass through unchanged.
        val cx = width / 2f; val cy = height / 2f; val dx = x - cx; val dy = y - cy
        return when (rotation) {
            90 -> PointF(cx + dy, cy - dx)
            180 -> PointF(cx - dx, cy - dy)
            270 -> PointF(cx - dy, cy + dx)
            else -> PointF(x, y)
        }
    }

    private fun eraseAt(point: PointF) {
        val imageRect = getImageRect()
        strokes.forEachIndexed { index, stroke ->
            if (stroke.mode != mode || erasedIndices.contains(index)) return@forEachIndexed
            if (stroke.mosaicShape == MosaicShape.RECTANGLE) {
                val rect = toRect(stroke.points, imageRect); if (rect.isEmpty) return@forEachIndexed
                // A hit is any point inside the rect grown by hitTolerance on every side.
                if (point.x >= rect.left - hitTolerance && point.x <= rect.right + hitTolerance &&
                    point.y >= rect.top - hitTolerance && point.y <= rect.bottom + hitTolerance
                ) { erasedIndices.add(index); performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY) }
            } else {
                // The threshold is half the drawn width plus the slop. Example: a ratio of 0.05 on
                // a 400-pixel rect is a 20-pixel stroke, so the threshold is 10 plus hitTolerance.
                val threshold = stroke.strokeWidthRatio * imageRect.width() / 2f + hitTolerance
                val screenPoints = stroke.points.map { mapPoint(it, imageRect) }
                var minDistance = Float.MAX_VALUE
                if (screenPoints.isEmpty()) minDistance = Float.MAX_VALUE
                else if (screenPoints.size == 1) minDistance = hypot((point.x - screenPoints[0].x).toDouble(), (point.y - screenPoints[0].y).toDouble()).toFloat()
                else for (i in 0 until screenPoints.size - 1) {
                    // Distance from the point to the segment between consecutive points.
                    val a = screenPoints[i]; val b = screenPoints[i + 1]; val dx = b.x - a.x; val dy = b.y - a.y
                    val lengthSq = dx * dx + dy * dy
                    // The projection factor is clamped to 0..1, so the nearest point stays on the
                    // segment. Example: for a=(0,0), b=(10,0) and a point at (15,5), the factor
                    // 1.5 clamps to 1 and the distance is about 7.07. A zero-length segment uses
                    // the distance to its endpoint.
                    val distance = if (lengthSq <= 0f) hypot((point.x - a.x).toDouble(), (point.y - a.y).toDouble())
                    else hypot(
                        (point.x - (a.x + (((point.x - a.x) * dx + (point.y - a.y) * dy) / lengthSq).coerceIn(0f, 1f) * dx)).toDouble(),
                        (point.y - (a.y + (((point.x - a.x) * dx + (point.y - a.y) * dy) / lengthSq).coerceIn(0f, 1f) * dy)).toDouble()
                    )
                    val segmentDistance = distance.toFloat()
                    if (segmentDistance < minDistance) minDistance = segmentDistance
                }
                // The stroke is only marked here. Removal waits for ACTION_UP or ACTION_CANCEL in
                // onTouchEvent.
                if (minDistance <= threshold) { erasedIndices.add(index); performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY) }
            }
        }
    }
}
