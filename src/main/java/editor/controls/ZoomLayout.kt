/*
 * Zooms and pans editor content by laying every child out in one shared content rect. handleTouch
 * feeds a ScaleGestureDetector and a GestureDetector. Their listeners edit the float contentBounds
 * and call updateContentLayout, which rounds it into contentRect and lays the children out. On the
 * final lift, handleTouch snaps the content back relative to initContentLayout or limitRect,
 * mostly through a 250 ms animateRect whose end action fixes the final scale.
 */
package editor.controls

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.RelativeLayout
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.roundToInt

internal class ZoomLayout(context: Context) : RelativeLayout(context), View.OnTouchListener {

    /**
     * Raised by the scale listener during a pinch and until 200 ms after it. While raised,
     * one-finger scrolls are ignored.
     */
    internal var scaling = false
    /**
     * Told true when a second finger starts a live transform, and false when the touch drops below
     * two fingers or ends.
     */
    internal var onLiveTransformingChanged: ((Boolean) -> Unit)? = null
    var liveTransforming = false
    /**
     * Set once the current touch has had two or more pointers, and cleared on ACTION_DOWN. A set
     * flag suppresses the click on release.
     */
    var pinched = false

    internal var lastFocusX = 0f
    internal var lastFocusY = 0f

    /**
     * Rect the content returns to at scale 1. The release snap and the pinch edge correction
     * measure against it.
     */
    internal var initContentLayout: Rect? = null
        private set
    internal var contentRect: Rect? = null
        private set

    /**
     * Compared by value with initContentLayout. Equal selects the initial-rect snap rules and edge
     * correction; different selects fitting the content to cover this rect.
     */
    @JvmField
    internal var limitRect: Rect? = null
    /**
     * Running snap animation, set by animateRect and cleared by cancelAnimation or by
     * AnimatorEndListener. handleTouch skips the snap while it is set.
     */
    var animator: ValueAnimator? = null

    /**
     * Zoom relative to the initial rect, so 2 means twice its size. Gestures and animations keep
     * it in step with contentBounds.
     */
    internal var scale = 1f
    internal val contentBounds = RectF()
    private val gestureDetector: GestureDetector
    private val scaleDetector: ScaleGestureDetector
    var gesturesEnabled: Boolean = true
    internal var allowSingleFingerPan: Boolean = true

    init {
        val scaleListener = ScaleGestureListener(this)
        val gestureListener = PanGestureListener(this)

        gestureDetector = GestureDetector(context, gestureListener)
        scaleDetector = ScaleGestureDetector(context, scaleListener)

        setOnTouchListener(this)
    }

    /**
     * Lays every child into rect and resets both contentRect and contentBounds to it. Scale is
     * left alone, so callers set it themselves.
     */
    fun setContentLayout(rect: Rect) {
        for (i in 0 until childCount) {
            getChildAt(i).layout(rect.left, rect.top, rect.right, rect.bottom)
        }
        contentRect = rect
        contentBounds.set(rect.left.toFloat(), rect.top.toFloat(), rect.right.toFloat(), rect.bottom.toFloat())
    }

    /**
     * Adds a child only if it is not already attached here, clamping the index (-1 appends), and
     * places it in the current content rect.
     */
    override fun addView(child: View?, index: Int) {
        if (child?.parent != this) {
            val safeIndex = index.coerceIn(-1, childCount)
            super.addView(child, safeIndex)
            contentRect?.let {
                child?.layout(it.left, it.top, it.right, it.bottom)
            }
        }
    }

    /**
     * Rounds each edge of contentBounds to whole pixels, e.g. 10.5 to 11 and 10.4 to 10, then lays
     * every child there and redraws. It is called after every edit of contentBounds.
     */
    fun updateContentLayout() {
        val newRect = Rect(
            contentBounds.left.roundToInt(),
            contentBounds.top.roundToInt(),
            contentBounds.right.roundToInt(),
            contentBounds.bottom.roundToInt()
        )
        for (i in 0 until childCount) {
            getChildAt(i).layout(newRect.left, newRect.top, newRect.right, newRect.bottom)
        }
        contentRect = newRect
        invalidate()
    }

    /**
     * Cancels any snap and restores scale 1, the initial limit and the initial rect. With no
     * initial rect set, only scale and limit change, and the limit becomes null.
     */
    public fun resetContent() {
        cancelAnimation()
        scale = 1f
        limitRect = initContentLayout
        initContentLayout?.let {
            setContentLayout(it)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        cancelAnimation()
    }

    /**
     * A second pointer takes the stream from the children so the pinch reaches the detectors. With
     * gestures off, the children get everything.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!gesturesEnabled) return false
        if (ev.pointerCount >= 2) return true
        return super.onInterceptTouchEvent(ev)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val initRect = initContentLayout
        val currentRect = contentRect
        // Untouched means scale within 0.0001 of 1 and the content still at the initial rect, or
        // no rect to compare yet.
        val isAtInitialState = !(abs(scale - 1f) > 0.0001f) &&
            (initRect == null || currentRect == null || currentRect == initRect)
        // A size change while untouched re-applies the initial rect. Once the content is moved or
        // zoomed, it keeps its place across layout passes.
        if (changed && initRect != null && isAtInitialState) {
            scale = 1f
            setContentLayout(initRect)
            return
        }

        if (currentRect != null) {
            for (i in 0 until childCount) {
                getChildAt(i).layout(currentRect.left, currentRect.top, currentRect.right, currentRect.bottom)
            }
        } else if (changed) {
            super.onLayout(changed, left, top, right, bottom)
        }
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // With gestures off the event goes on to onTouchEvent.
        if (v != this || !gesturesEnabled) return false
        handleTouch(event)
        return true
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!gesturesEnabled) {
            return super.onTouchEvent(ev)
        }
        handleTouch(ev)
        return true
    }

    /**
     * A limit other than the initial rect switches the release snap to fitting the content to
     * cover it. It also turns off the pinch edge correction and lowers the pinch minimum from 0.5
     * to 0.1.
     */
    internal fun setLimitRect(rect: Rect) {
        limitRect = rect
    }

    /**
     * Sets the baseline: cancels any snap, resets scale to 1 and makes rect both the initial
     * layout and the limit, which selects the initial-rect rules.
     */
    fun setInitContentRect(rect: Rect) {
        cancelAnimation()
        scale = 1f
        initContentLayout = rect
        limitRect = rect
        setContentLayout(rect)
    }

    // Turns the content rect a quarter turn around the given center; width and height swap.
    fun rotateContent(rotationCenter: Point) {
        val rect = contentRect ?: return

        // Corners turn clockwise on screen, so center (100, 100) turns (0, 0, 200, 100) into (100,
        // 0, 200, 200). Scale is unchanged.
        val newContentRect = Rect(
            rotationCenter.x + rotationCenter.y - rect.top - rect.height(),
            rotationCenter.y - rotationCenter.x + rect.left,
            rotationCenter.x + rotationCenter.y - rect.top - rect.height() + rect.height(),
            rotationCenter.y - rotationCenter.x + rect.left + rect.width()
        )
        setContentLayout(newContentRect)
    }

    /**
     * Scales the content by factor around center, then moves it back by (dx, dy); e.g. factor 2
     * around (100, 100) with dx 50 takes a left edge at 60 to -30. Animated unless immediate.
     */
    internal fun scaleByFactor(factor: Float, dx: Float, dy: Float, center: PointF, immediate: Boolean = false) {
        val target = RectF(
            (contentBounds.left - center.x) * factor + center.x - dx,
            (contentBounds.top - center.y) * factor + center.y - dy,
            (contentBounds.right - center.x) * factor + center.x - dx,
            (contentBounds.bottom - center.y) * factor + center.y - dy
        )
        val targetScale = scale * factor
        if (immediate) {
            cancelAnimation()
            scale = targetScale
            contentBounds.set(target)
            updateContentLayout()
        } else {
            // contentBounds is copied because animateRect rewrites it every frame while still
            // reading the start rect.
            animateRect(RectF(contentBounds), target, scale, targetScale, SetScaleAction(this, targetScale))
        }
    }

    /**
     * Runs in a fixed order: live-transform bookkeeping, the release snap, pinch marking, both
     * detectors, then the click. The snap decision therefore sees the state from before this
     * event's gesture steps.
     */
    private fun handleTouch(ev: MotionEvent) {
        val referenceRect: Rect?

        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                pinched = false
            }

            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
            if (liveTransforming) {
                liveTransforming = false
                onLiveTransformingChanged?.invoke(false)
            }
        }

            MotionEvent.ACTION_POINTER_UP -> {
                // On ACTION_POINTER_UP the count still includes the lifting finger, so 2 means the
                // pinch is dropping to one finger.
                if (ev.pointerCount <= 2 && liveTransforming) {
                    liveTransforming = false
                    onLiveTransformingChanged?.invoke(false)
                }
            }
        }

        // Snaps only on the final lift, and not while a snap animation is already running.
        if (ev.actionMasked == MotionEvent.ACTION_UP && animator == null) {
            if (limitRect == initContentLayout) {
                // Smaller than the initial size: animate back to the initial rect at scale 1.
                if (scale < 1f) {
                    referenceRect = initContentLayout
                    if (referenceRect != null) {
                        val from = RectF(contentBounds)
                        val target = RectF(referenceRect)
                        animateRect(from, target, scale, 1f, ResetToRectAction(this, referenceRect))
                    }
                } else if (scale > 3f) {
                    referenceRect = initContentLayout
                    if (referenceRect != null) {
                        val w = referenceRect.width().toFloat() * 3f
                        val h = referenceRect.height().toFloat() * 3f
                        val from = RectF(contentBounds)
                        val limit = RectF(referenceRect)
                        val to = computeClampedRect(from, limit, w, h)
                        animateRect(from, to, scale, 3f, ZoomToMaxAction(this))
                    }
                } else {
                    // Close to 1, e.g. 1.02, jumps straight to the initial rect without animating.
                    if (scale.minus(1f).absoluteValue < 0.03f) {
                        referenceRect = initContentLayout
                        if (referenceRect != null) {
                            cancelAnimation()
                            scale = 1f
                            setContentLayout(referenceRect)
                        }
                    } else {
                        // Otherwise the size stays and only position is fixed. An axis no larger
                        // than the initial rect is centered on it, and a larger one is clamped so
                        // it still covers it.
                        referenceRect = initContentLayout
                        if (referenceRect != null) {
                            val currentContentRect = contentRect
                            if (currentContentRect != null) {
                                val centerX = referenceRect.centerX()
                                val centerY = referenceRect.centerY()
                                val targetLeft = if (currentContentRect.width() <= referenceRect.width()) {
                                    centerX - currentContentRect.width() / 2
                                } else {
                                    // With centerX 50, initial width 100 and content width 200,
                                    // the left range is -100..0. A left of 20 moves to 0, and the
                                    // content still spans 0..100.
                                    currentContentRect.left.coerceIn(
                                        centerX - currentContentRect.width() + referenceRect.width() / 2,
                                        centerX - referenceRect.width() / 2
                                    )
                                }
                                val targetTop = if (currentContentRect.height() <= referenceRect.height()) {
                                    centerY - currentContentRect.height() / 2
                                } else {
                                    currentContentRect.top.coerceIn(
                                        centerY - currentContentRect.height() + referenceRect.height() / 2,
                                        centerY - referenceRect.height() / 2
                                    )
                                }
                                if (targetLeft != currentContentRect.left || targetTop != currentContentRect.top) {
                                    setContentLayout(
                                        Rect(
                                            targetLeft,
                                            targetTop,
                                            targetLeft + currentContentRect.width(),
                                            targetTop + currentContentRect.height()
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
            } else {
                // Custom limit: grow by the factor needed to cover it, never shrink, then place
                // the result with computeClampedRect.
                referenceRect = limitRect
                if (referenceRect != null) {
                    val from = RectF(contentBounds)
                    if (from.width() > 0f && from.height() > 0f) {
                        // A 200 x 100 limit and 100 x 100 content give max(2, 1) = 2, a 200 x 200
                        // target. Content that already covers the limit gets 1.
                        val fitScale = max(referenceRect.width() / from.width(), referenceRect.height() / from.height())
                            .coerceAtLeast(1f)

                        val targetW = from.width() * fitScale
                        val targetH = from.height() * fitScale
                        val targetRect = computeClampedRect(from, RectF(referenceRect), targetW, targetH)
                        // Skips the animation when every edge is already within 1 px of the
                        // target.
                        if (!isNearlyEqual(from, targetRect)) {
                            val targetScale = scale * fitScale
                            animateRect(
                                from,
                                targetRect,
                                scale,
                                targetScale,
                                SetScaleOnEndAction(this, targetScale)
                            )
                        }
                    }
                }
            }
        }

        // Any multi-finger event marks the touch as a pinch so its release is not reported as a
        // click; the lift that ends the pinch does not start it again.
        if (ev.pointerCount >= 2) {
            pinched = true
            if (!liveTransforming && ev.actionMasked != MotionEvent.ACTION_POINTER_UP) {
                liveTransforming = true
                onLiveTransformingChanged?.invoke(true)
            }
        }

        scaleDetector.onTouchEvent(ev)
        if (allowSingleFingerPan) {
            gestureDetector.onTouchEvent(ev)
        }

        // Any single-finger touch counts as a click on release, drags included, since movement is
        // not checked here.
        if (ev.actionMasked == MotionEvent.ACTION_UP && !pinched) {
            super.performClick()
        }
    }

    /**
     * Cancels any running animation, then over 250 ms with ease in and out moves contentBounds and
     * scale linearly from the start values to the end values, laying out each frame. The rects are
     * read every frame, so callers pass copies. onEnd runs through AnimatorEndListener after it
     * clears animator.
     */
    fun animateRect(
        fromRect: RectF,
        toRect: RectF,
        fromScale: Float,
        toScale: Float,
        onEnd: () -> Unit
    ) {
        cancelAnimation()
        val va = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 250L
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { anim ->
                val value = anim.animatedValue as Float
                contentBounds.set(
                    fromRect.left + (toRect.left - fromRect.left) * value,
                    fromRect.top + (toRect.top - fromRect.top) * value,
                    fromRect.right + (toRect.right - fromRect.right) * value,
                    fromRect.bottom + (toRect.bottom - fromRect.bottom) * value
                )
                updateContentLayout()
                scale = fromScale + (toScale - fromScale) * value
            }
            addListener(AnimatorEndListener(this@ZoomLayout, onEnd))
        }
        animator = va
        va.start()
    }

    /**
     * cancel() makes Android also call onAnimationEnd, so the pending end action still runs and
     * sets its scale before animator is cleared here.
     */
    fun cancelAnimation() {
        animator?.cancel()
        animator = null
    }

    companion object {
        // Rect of size w x h centered in limit; when it is at least as large as limit,
        // its center follows from's center as far as it still covers limit.
        private fun computeClampedRect(from: RectF, limit: RectF, w: Float, h: Float): RectF {
            val halfW = w / 2f
            val halfH = h / 2f
            val centerX = limit.centerX()
            val centerY = limit.centerY()

            val targetCenterX = if (w >= limit.width()) {
                val left = limit.left + halfW
                val right = limit.right - halfW
                // With limit 0..100 and w 300, the range is -50..150, so a from center of 200
                // becomes 150 and the rect spans 0..300.
                if (left > right) from.centerX().coerceIn(right, left) else centerX
            } else {
                centerX
            }

            val targetCenterY = if (h >= limit.height()) {
                val top = limit.top + halfH
                val bottom = limit.bottom - halfH
                if (top > bottom) from.centerY().coerceIn(bottom, top) else centerY
            } else {
                centerY
            }

            return RectF(
                targetCenterX - halfW,
                targetCenterY - halfH,
                targetCenterX + halfW,
                targetCenterY + halfH
            )
        }

        private fun isNearlyEqual(a: RectF, b: RectF): Boolean {
            val epsilon = 1f
            return (a.left - b.left).absoluteValue < epsilon &&
                (a.top - b.top).absoluteValue < epsilon &&
                (a.right - b.right).absoluteValue < epsilon &&
                (a.bottom - b.bottom).absoluteValue < epsilon
        }
    }
}
