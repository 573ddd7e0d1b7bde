/*
 * Draws a dimmed mask around a crop frame, with corner handles and an optional 3x3 grid, and lets
 * the user drag the frame's edges. On layout, onLayout insets viewRect from the view bounds and
 * updateCropRectScale fits cropRect to the saved preview aspect. Touch down picks the edges to
 * drag, clears the mask and shows the grid. Move drags those edges inside a limit rect, and
 * release schedules the mask and grid to come back on the main-thread handler. fitCropToAspect
 * then grows the frame to fill viewRect and animates through animatedRect, which onDraw uses while
 * animating is true. Each resize is passed to controlView.scaleAroundCenter so the content is
 * scaled to match.
 */
package crop

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import io.trtc.tuikit.albumpickercore.api.DimensionUtils
import kotlin.math.abs

internal class CropOverlayView(
    context: Context,
    private val controlView: CropControlView
) : View(context) {

    // 裁剪框可移动的区域与屏幕上实际的裁剪框
    private val viewRect = Rect()
    /**
     * Live crop frame in view pixels, edited in place by dragging, layout and fitting; read it
     * through getCropRect for a copy.
     */
    @JvmField internal val cropRect = Rect()

    // 原始预览矩形，用于比例缩放
    private var originPreviewRect: Rect? = null

    // 动画
    internal var animator: ValueAnimator? = null
    /**
     * While true, onDraw paints animatedRect instead of cropRect, so the frame eases toward a
     * cropRect that is already final.
     */
    internal var animating = false
    private val animatedRect = Rect()
    private val animFromRect = Rect()
    private val animToRect = Rect()

    // 裁剪框拖拽
    private var dragLeft = false
    /**
     * Edge flags are chosen on ACTION_DOWN and read on every ACTION_MOVE; two flags set together
     * (for example near a corner) drag both edges at once.
     */
    private var dragRight = false
    private var dragTop = false
    private var dragBottom = false
    private val cropPath = Path()
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }

    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.FILL
    }
    /**
     * Main-looper handler that runs the delayed mask-restore and grid-hide runnables; DOWN and
     * detach remove them so a stale timer cannot fire.
     */
    internal val handler = Handler(Looper.getMainLooper())

    private var showGrid = false
    internal val restoreMaskRunnable = Runnable { restoreMaskColor() }
    internal val hideGridRunnable = Runnable { hideGrid() }

    /**
     * Optional extra bound for dragging, intersected with viewRect during ACTION_MOVE.
     */
    internal var clipRect: Rect? = null

    private fun restoreMaskColor() {
        maskPaint.color = Color.BLACK
        invalidate()
    }

    private fun hideGrid() {
        showGrid = false
        invalidate()
    }

    /**
     * Sizes cropRect to the largest rect with the original preview's aspect that fits viewRect,
     * centred in it. Example: orig 400x300 (1.33) in a 1000x1500 viewRect (0.67) gives 1000x750,
     * and scale is 1000/400 = 2.5. It then asks controlView to scale about orig's centre by that
     * factor and shift by the offset between the two centres, with no animation.
     */
    internal fun updateCropRectScale() {
        val orig = originPreviewRect
        // 没有有效的原始预览矩形时，裁剪框铺满可用区域
        if (orig == null || orig.width() <= 0 || orig.height() <= 0) {
            if (viewRect.width() > 0 && viewRect.height() > 0) {
                cropRect.set(viewRect)
            }
            return
        }
        // An unmeasured viewRect leaves cropRect unchanged.
        if (viewRect.width() <= 0 || viewRect.height() <= 0) return

        val origRatio = orig.width().toFloat() / orig.height()
        val viewRatio = viewRect.width().toFloat() / viewRect.height()
        val newWidth: Int
        val newHeight: Int
        if (origRatio > viewRatio) {
            newWidth = viewRect.width()
            newHeight = (newWidth / origRatio).toInt()
        } else {
            newHeight = viewRect.height()
            newWidth = (newHeight * origRatio).toInt()
        }
        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()
        val centeredLeft = centerX - newWidth / 2
        val centeredTop = centerY - newHeight / 2
        // newWidth and newHeight never exceed viewRect's size, so each coerceIn range is non-empty
        // and coerceIn cannot throw.
        val left = centeredLeft.coerceIn(viewRect.left, viewRect.right - newWidth)
        val top = centeredTop.coerceIn(viewRect.top, viewRect.bottom - newHeight)
        cropRect.left = left;
        cropRect.right = left + newWidth
        cropRect.top = top;
        cropRect.bottom = top + newHeight

        val scale = cropRect.width().toFloat() / orig.width()
        val pivotX = orig.centerX().toFloat()
        val pivotY = orig.centerY().toFloat()
        val dx = pivotX.toInt() - cropRect.centerX()
        val dy = pivotY.toInt() - cropRect.centerY()
        controlView.scaleAroundCenter(pivotX, pivotY, scale, dx, dy, false)
    }

    /**
     * Returns a new Rect, so callers cannot change the live frame.
     */
    internal fun getCropRect(): Rect = Rect(cropRect)

    /**
     * Stops the animator and removes pending runnables so nothing invalidates the view after it
     * leaves the window.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        cancelAnimation()
        handler.removeCallbacks(restoreMaskRunnable)
        handler.removeCallbacks(hideGridRunnable)
    }

    /**
     * Draws four mask bands around the frame, then a thin outline, then thick corner handles, then
     * the grid if it is on.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rect = if (animating) animatedRect else cropRect

        // 绘制遮罩
        canvas.drawRect(0f, 0f, width.toFloat(), rect.top.toFloat(), maskPaint)
        // The bottom band spans the full width; the side strips fill only between rect.top and
        // rect.bottom, so the bands do not overlap.
        canvas.drawRect(0f, rect.bottom.toFloat(), width.toFloat(), height.toFloat(), maskPaint)
        canvas.drawRect(0f, rect.top.toFloat(), rect.left.toFloat(), rect.bottom.toFloat(), maskPaint)
        canvas.drawRect(rect.right.toFloat(), rect.top.toFloat(), width.toFloat(), rect.bottom.toFloat(), maskPaint)

        // 绘制裁剪框边框
        strokePaint.strokeWidth = 3f
        cropPath.reset()
        cropPath.moveTo(rect.left.toFloat(), rect.top.toFloat())
        cropPath.lineTo(rect.right.toFloat(), rect.top.toFloat())
        cropPath.lineTo(rect.right.toFloat(), rect.bottom.toFloat())
        cropPath.lineTo(rect.left.toFloat(), rect.bottom.toFloat())
        cropPath.lineTo(rect.left.toFloat(), rect.top.toFloat())
        canvas.drawPath(cropPath, strokePaint)

        // Each corner handle is an L with 50 px arms that point inward from the corner.
        strokePaint.strokeWidth = 10f
        // 1️⃣ 左上角
        cropPath.reset()
        cropPath.moveTo(rect.left.toFloat(), (rect.top + 50).toFloat())
        cropPath.lineTo(rect.left.toFloat(), rect.top.toFloat())
        cropPath.lineTo((rect.left + 50).toFloat(), rect.top.toFloat())
        canvas.drawPath(cropPath, strokePaint)
        // 2️⃣ 右上角
        cropPath.reset()
        cropPath.moveTo(rect.right.toFloat(), (rect.top + 50).toFloat())
        cropPath.lineTo(rect.right.toFloat(), rect.top.toFloat())
        cropPath.lineTo((rect.right - 50).toFloat(), rect.top.toFloat())
        canvas.drawPath(cropPath, strokePaint)
        // 3️⃣ 右下角
        cropPath.reset()
        cropPath.moveTo(rect.right.toFloat(), (rect.bottom - 50).toFloat())
        cropPath.lineTo(rect.right.toFloat(), rect.bottom.toFloat())
        cropPath.lineTo((rect.right - 50).toFloat(), rect.bottom.toFloat())
        canvas.drawPath(cropPath, strokePaint)
        // 4️⃣ 左下角
        cropPath.reset()
        cropPath.moveTo(rect.left.toFloat(), (rect.bottom - 50).toFloat())
        cropPath.lineTo(rect.left.toFloat(), rect.bottom.toFloat())
        cropPath.lineTo((rect.left + 50).toFloat(), rect.bottom.toFloat())
        canvas.drawPath(cropPath, strokePaint)

        // 绘制 3x3 网格
        if (showGrid) {
            // Grid lines fall at thirds of the current frame; for a 300 px wide rect they are at
            // left+100 and left+200.
            strokePaint.strokeWidth = 1f
            val stepX = rect.width() / 3f
            val stepY = rect.height() / 3f
            // 竖线 * 2
            cropPath.reset()
            cropPath.moveTo(rect.left + stepX, rect.top.toFloat())
            cropPath.lineTo(rect.left + stepX, rect.bottom.toFloat())
            canvas.drawPath(cropPath, strokePaint)

            cropPath.reset()
            cropPath.moveTo(rect.left + 2 * stepX, rect.top.toFloat())
            cropPath.lineTo(rect.left + 2 * stepX, rect.bottom.toFloat())
            canvas.drawPath(cropPath, strokePaint)

            //横线 * 2
            cropPath.reset()
            cropPath.moveTo(rect.left.toFloat(), rect.top + stepY)
            cropPath.lineTo(rect.right.toFloat(), rect.top + stepY)
            canvas.drawPath(cropPath, strokePaint)

            cropPath.reset()
            cropPath.moveTo(rect.left.toFloat(), rect.top + 2 * stepY)
            cropPath.lineTo(rect.right.toFloat(), rect.top + 2 * stepY)
            canvas.drawPath(cropPath, strokePaint)
        }
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        super.onLayout(changed, left, top, right, bottom)
        // Only a real size change recomputes the bounds; a layout pass with the same bounds leaves
        // a dragged frame as it is.
        if (!changed) return
        cancelAnimation()

        // 内边距
        val sideMarginPx = DimensionUtils.toPixels(context, dimension = 30).toInt()
        val topMarginPx = DimensionUtils.toPixels(context, dimension = 15).toInt()
        // The bottom margin is larger than the others, which leaves a strip below the frame
        // outside viewRect.
        val bottomMarginPx = DimensionUtils.toPixels(context, dimension = 100).toInt()
        viewRect.left = sideMarginPx
        viewRect.right = width - sideMarginPx
        viewRect.top = topMarginPx
        viewRect.bottom = height - bottomMarginPx

        // 维持原始预览比例缩放
        updateCropRectScale()
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Called before every event, including the ones this method does not handle.
        controlView.syncPreviewRect()
        val x = event.x
        val y = event.y
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                cancelAnimation()
                // An edge is grabbed if the touch is within 50 px of its line; the test ignores
                // the other axis, so a touch far along the edge's extension still counts.
                dragLeft = abs(x - cropRect.left) < 50
                dragRight = abs(x - cropRect.right) < 50
                dragTop = abs(y - cropRect.top) < 50
                dragBottom = abs(y - cropRect.bottom) < 50
                maskPaint.color = Color.TRANSPARENT
                showGrid = true
                handler.removeCallbacks(restoreMaskRunnable)
                handler.removeCallbacks(hideGridRunnable)
                invalidate()
                // Returning false when no edge is near means this view gets no MOVE or UP for that
                // gesture.
                return dragLeft || dragRight || dragTop || dragBottom
            }

            MotionEvent.ACTION_MOVE -> {
                // Uses viewRect when clipRect is null, when it does not intersect viewRect, or
                // when the intersection is empty.
                val limitRect = if (clipRect == null) viewRect else
                    Rect().let { r -> if (r.setIntersect(viewRect, clipRect!!)) r else viewRect }.let {
                        if (it.isEmpty) viewRect else it
                    }
                // Each edge moves only while the finger is strictly inside the limit and has not
                // crossed the opposite edge. A finger outside that range leaves the edge where it
                // was instead of clamping it.
                if (dragLeft && x > limitRect.left && x < cropRect.right) cropRect.left = x.toInt()
                if (dragRight && x > cropRect.left && x < limitRect.right) cropRect.right = x.toInt()
                if (dragTop && y > limitRect.top && y < cropRect.bottom) cropRect.top = y.toInt()
                if (dragBottom && y > cropRect.top && y < limitRect.bottom) cropRect.bottom = y.toInt()
                invalidate()
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // After release or cancel the mask returns after 1 s and the grid hides after 4 s.
                handler.postDelayed(restoreMaskRunnable, 1000)
                handler.postDelayed(hideGridRunnable, 4000)
                // Fitting runs on every release, even if no edge moved.
                fitCropToAspect()
                invalidate()
                return true
            }
        }
        invalidate()
        return true
    }

    /**
     * Keeps the caller's Rect object itself; it is read later by updateCropRectScale.
     */
    internal fun setOriginPreviewRect(rect: Rect) {
        this.originPreviewRect = rect
    }

    /**
     * 根据拖拽后的裁剪框比例动画调整到符合比例的矩形
     */
    internal fun fitCropToAspect() {
        // Skips fitting if the bounds or the frame have no area, which also avoids dividing by
        // zero.
        if (viewRect.width() <= 0 || viewRect.height() <= 0) return
        if (cropRect.width() <= 0 || cropRect.height() <= 0) return

        val targetRatio = viewRect.width().toFloat() / viewRect.height()
        val curRatio = cropRect.width().toFloat() / cropRect.height()

        // 保存原始 cropRect 用于变换
        val oldLeft = cropRect.left
        val oldTop = cropRect.top
        val oldRight = cropRect.right
        val from = Rect(cropRect)

        // Keeps the dragged frame's ratio and fills viewRect on the tighter axis, centred on
        // viewRect rather than on the old frame. Example: a 400x200 frame (ratio 2) in a 1000x1500
        // viewRect becomes 1000x500 and is centred vertically.
        if (curRatio > targetRatio) {
            // 左右贴满 viewRect
            cropRect.left = viewRect.left
            cropRect.right = viewRect.right
            val newHeight = (cropRect.width() / curRatio).toInt()
            val centerY = viewRect.centerY()
            cropRect.top = centerY - newHeight / 2
            cropRect.bottom = cropRect.top + newHeight
        } else {
            // 上下贴满 viewRect
            cropRect.top = viewRect.top
            cropRect.bottom = viewRect.bottom
            val newWidth = (cropRect.height() * curRatio).toInt()
            val centerX = viewRect.centerX()
            cropRect.left = centerX - newWidth / 2
            cropRect.right = cropRect.left + newWidth
        }

        val oldWidth = oldRight - oldLeft
        // Scale factor and offset map the old frame onto the new one: 1000/400 = 2.5 in the
        // example above. The pivot passed on is the old top-left corner.
        val scale = cropRect.width().toFloat() / oldWidth
        val dx = oldLeft - cropRect.left
        val dy = oldTop - cropRect.top
        // An unchanged frame skips the animation, and needsAni also tells controlView whether to
        // animate.
        val needsAni = !(from == cropRect)
        if (needsAni) {
            animateCropRect(from, Rect(cropRect))
        } else {
            animating = false
        }
        controlView.scaleAroundCenter(oldLeft.toFloat(), oldTop.toFloat(), scale, dx, dy, needsAni)
    }

    /**
     * Safe to call with no animator; the frame goes straight back to drawing cropRect.
     */
    internal fun cancelAnimation() {
        animator?.cancel()
        animator = null
        animating = false
    }

    /**
     * Interpolates each edge from `from` to `to` over 250 ms with ease in and out. Example: left
     * going 100→0 at t = 0.5 gives 50.
     */
    private fun animateCropRect(from: Rect, to: Rect) {
        cancelAnimation()
        animFromRect.set(from)
        animToRect.set(to)
        animatedRect.set(from)
        animating = true
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 250L
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { anim: ValueAnimator ->
                val t = anim.animatedValue as Float
                animatedRect.left = (animFromRect.left + (animToRect.left - animFromRect.left) * t).toInt()
                animatedRect.top = (animFromRect.top + (animToRect.top - animFromRect.top) * t).toInt()
                animatedRect.right = (animFromRect.right + (animToRect.right - animFromRect.right) * t).toInt()
                animatedRect.bottom = (animFromRect.bottom + (animToRect.bottom - animFromRect.bottom) * t).toInt()
                invalidate()
            }
            addListener(CropOverlayHideListener(this@CropOverlayView))
        }
        animator?.start()
    }
}
