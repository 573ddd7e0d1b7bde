/*
 * Hosts a crop editing session: a full-size CropOverlayView drawn over the image, and a bottom bar
 * with close, rotate, reset and confirm buttons. Touches go to the children first. Any touch they
 * leave unconsumed is forwarded to transformLayout, and after each gesture the overlay's clipRect
 * is refreshed from transformLayout.contentRect. Rotate taps only preview a new CropState on the
 * three views held by cropProcessor, and the quarter turns add up in rotationAngle. Nothing is
 * written to cropProcessor.cropState until confirm converts the on-screen crop into the committed
 * state's coordinates and reports a CropChange, or null, through callback.
 */
package crop

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import editor.controls.ZoomLayout

import io.trtc.tuikit.albumpickercore.R
import io.trtc.tuikit.albumpickercore.api.DimensionUtils

import kotlin.math.abs

@SuppressLint("ClickableViewAccessibility")
internal class CropControlView(
    context: Context,
    private val transformLayout: ZoomLayout,
    private val cropProcessor: CropStateApplier,
    val callback: CropListener,
) : FrameLayout(context) {

    /**
     * Quarter turns added during this session on top of cropProcessor.cropState.rotation. It is
     * kept in 0..270 and reset to 0 by the reset button.
     */
    private var rotationAngle = 0
    private val cropOverlay: CropOverlayView
    /**
     * Nullable because it is created inside createButtonBar, which init calls only after
     * cropOverlay exists.
     */
    private var resetButton: TextView? = null

    init {
        cropOverlay = CropOverlayView(context, this)

        // 立即从 transformLayout 获取 contentRect，确保 cropRect 与图片一致
        transformLayout.initContentLayout?.let {
            cropOverlay.setOriginPreviewRect(it)
        }

        addView(cropOverlay, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        val buttonBar = createButtonBar()
        // The bar is 100dp tall and pinned to the bottom over the overlay. Its 30dp bottom padding
        // pushes the buttons up from the bottom edge.
        val btnHeight = DimensionUtils.toPixels(context, unit = TypedValue.COMPLEX_UNIT_DIP, dimension = 100f).toInt()
        addView(buttonBar, LayoutParams(LayoutParams.MATCH_PARENT, btnHeight).apply {
            gravity = Gravity.BOTTOM
        })
    }

    /**
     * Re-reads the image bounds into the overlay. The reset-button refresh is posted so that it
     * runs after the current frame's updates.
     */
    fun syncPreviewRect() {
        cropOverlay.clipRect = transformLayout.contentRect
        post {
            updateResetButton()
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Children handle the event first. The reset-button refresh is posted on moves and lifts
        // so it sees the crop rect after this event has been applied.
        val result = super.dispatchTouchEvent(event)
        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_MOVE) {
            post { updateResetButton() }
        }

        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            // When a gesture ends, the mask is restored after 1 s and the grid hidden after 4 s.
            // It also runs on cancel, so an interrupted drag still gets this cleanup.
            cropOverlay.handler.postDelayed(cropOverlay.restoreMaskRunnable, 1000)
            cropOverlay.handler.postDelayed(cropOverlay.hideGridRunnable, 4000)
            cropOverlay.clipRect = transformLayout.contentRect
        }
        return result
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Reached only when no child consumed the event, such as a touch on an empty part of the
        // bar. The event is handed to transformLayout, so it can pan or zoom the image.
        return transformLayout.dispatchTouchEvent(event)
    }

    fun scaleAroundCenter(
        centerX: Float, centerY: Float,
        scale: Float, leftDelta: Int, topDelta: Int,
        withAnim: Boolean,
    ) {
        // The current crop rect is set as transformLayout's limit before scaling. The clipRect is
        // refreshed afterwards because contentRect moves with the scale.
        transformLayout.setLimitRect(cropOverlay.cropRect)
        val scaleCenter = PointF(centerX, centerY)
        if (withAnim) {
            transformLayout.scaleByFactor(
                scale,
                leftDelta.toFloat(),
                topDelta.toFloat(),
                scaleCenter,
            )
        } else {
            transformLayout.scaleByFactor(
                scale,
                leftDelta.toFloat(),
                topDelta.toFloat(),
                scaleCenter,
                true
            )
        }
        cropOverlay.clipRect = transformLayout.contentRect
    }

    fun isCropModified(): Boolean {
        // Any leftover rotation counts as a change. The +360 keeps the check valid for negative
        // values.
        if ((rotationAngle + 360) % 360 != 0) return true
        val cropRect = cropOverlay.cropRect
        // Without a known content rect, an unrotated crop is treated as unmodified.
        val contentRect = transformLayout.contentRect ?: return false
        // Edges within 2px are treated as equal, to absorb rounding. For example, a crop left at
        // 101.5 against content left 100 is unchanged, while 102 counts as changed.
        return abs(cropRect.left - contentRect.left) >= 2f
            || abs(cropRect.right - contentRect.right) >= 2f
            || abs(cropRect.top - contentRect.top) >= 2f
            || abs(cropRect.bottom - contentRect.bottom) >= 2f
    }

    private fun onResetClicked(view: View) {
        transformLayout.resetContent()
        cropOverlay.cancelAnimation()
        cropOverlay.updateCropRectScale()
        cropOverlay.handler.postDelayed(cropOverlay.restoreMaskRunnable, 1000)
        cropOverlay.handler.postDelayed(cropOverlay.hideGridRunnable, 4000)
        cropOverlay.invalidate()

        // Restores the preview rotation to the committed rotation, normalized so that -90 becomes
        // 270. The session's quarter turns are dropped, and the committed cropRect stays
        // untouched.
        if (rotationAngle != 0) {
            val newState = CropState(
                cropRect = cropProcessor.cropState.cropRect,
                rotation = ((cropProcessor.cropState.rotation % 360) + 360) % 360
            )
            cropProcessor.imageDisplayView.setCropState(newState)
            cropProcessor.brushDrawView.setCropState(newState)
            cropProcessor.floatLayerContainer.setCropState(newState)
        }
        rotationAngle = 0
        resetButton?.isEnabled = false
    }

    private fun updateResetButton() {
        resetButton?.isEnabled = isCropModified()
    }

    private fun createButtonBar(): LinearLayout {
        val horizontalPadding = DimensionUtils.toPixels(context, unit = TypedValue.COMPLEX_UNIT_DIP, dimension = 16f).toInt()
        val bottomPadding = DimensionUtils.toPixels(context, unit = TypedValue.COMPLEX_UNIT_DIP, dimension = 30f).toInt()
        // Layout is close, spacer, rotate, spacer, reset, spacer, confirm. The three weight-1
        // spacers split the free width equally.
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(Color.TRANSPARENT, Color.argb(100, 0, 0, 0))
            )
            setPadding(horizontalPadding, 0, horizontalPadding, bottomPadding)
            // The bar is not clickable and its touch listener returns false, so touches on its
            // empty area are not consumed and reach this view's onTouchEvent.
            isClickable = false
            isFocusable = false
            setOnTouchListener { _, _ -> false }
            addView(createIconButton(R.drawable.album_picker_ic_close) {
                // Closing reports no change and does not apply anything.
                callback.onCropSessionFinished(null)
            })
            addView(View(context).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            })
            addView(createIconButton(R.drawable.album_picker_ic_edit_rotate) {
                val currentCropRect = cropOverlay.cropRect
                // The image is rotated about the crop rect's centre, and then the crop rect is
                // turned with it.
                transformLayout.rotateContent(
                    Point(
                        currentCropRect.centerX().toInt(),
                        currentCropRect.centerY().toInt()
                    )
                )
                cropOverlay.cancelAnimation()
                val cx = cropOverlay.cropRect.centerX()
                val cy = cropOverlay.cropRect.centerY()
                val w = cropOverlay.cropRect.width()
                val h = cropOverlay.cropRect.height()
                // Swaps the crop rect's width and height about the same centre. For example,
                // 400x300 centred at (500,600) becomes 300 wide and 400 tall, spanning left 350,
                // right 650, top 400, bottom 800.
                cropOverlay.cropRect.top = cy - w / 2
                cropOverlay.cropRect.bottom = cropOverlay.cropRect.top + w
                cropOverlay.cropRect.left = cx - h / 2
                cropOverlay.cropRect.right = cropOverlay.cropRect.left + h
                cropOverlay.fitCropToAspect()
                cropOverlay.invalidate()
                // Adding 450 and taking mod 360 is a +90 step that stays non-negative. For
                // example, 270 goes to 720 % 360 = 0.
                rotationAngle = (rotationAngle + 450) % 360
                // The preview keeps the committed cropRect and shows only the combined rotation.
                // The crop geometry is converted on confirm.
                val normalizedRotation = ((cropProcessor.cropState.rotation + rotationAngle) % 360 + 360) % 360
                val newState = CropState(
                    cropRect = cropProcessor.cropState.cropRect,
                    rotation = normalizedRotation
                )
                cropProcessor.imageDisplayView.setCropState(newState)
                cropProcessor.brushDrawView.setCropState(newState)
                cropProcessor.floatLayerContainer.setCropState(newState)
                resetButton?.isEnabled = isCropModified()
            })
            addView(View(context).apply { layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f) })
            val label = context.getString(R.string.album_picker_reset)
            val btnPadding = DimensionUtils.toPixels(context, dimension = 12f).toInt()
            // Disabled text is white at alpha 102, about 40%, and enabled text is full white.
            val tintList =
                ColorStateList(
                    arrayOf(
                        intArrayOf(-android.R.attr.state_enabled),
                        intArrayOf(android.R.attr.state_enabled)
                    ),
                    intArrayOf(Color.argb(102, 255, 255, 255), Color.WHITE)
                )
            resetButton = TextView(context).apply {
                text = label
                setTextColor(tintList)
                setTextSize(14f)
                setPadding(btnPadding, btnPadding, btnPadding, btnPadding)
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                // Starts disabled because nothing has been modified when the session opens.
                isEnabled = false
                setOnClickListener { onResetClicked(it) }
            }
            addView(resetButton)
            addView(View(context).apply { layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f) })
            addView(createIconButton(R.drawable.album_picker_ic_check) {
                // An unmodified session closes like cancel and skips applyCropState.
                if (!isCropModified()) {
                    callback.onCropSessionFinished(null)
                    return@createIconButton
                }
                // If the content rect is unknown, the tap does nothing and the session stays open.
                val drawRect = transformLayout.contentRect ?: return@createIconButton
                val cropContentRect = Rect(
                    cropOverlay.cropRect.left - drawRect.left,
                    cropOverlay.cropRect.top - drawRect.top,
                    cropOverlay.cropRect.right - drawRect.left,
                    cropOverlay.cropRect.bottom - drawRect.top
                )
                val w = drawRect.width().toFloat()
                val h = drawRect.height().toFloat()
                // Offsets are scaled by the displayed image size. For example, a 1000x500 image
                // with crop offsets (100,50,600,450) gives (0.1,0.1,0.6,0.9).
                val normalizedVisual = RectF(
                    cropContentRect.left / w,
                    cropContentRect.top / h,
                    cropContentRect.right / w,
                    cropContentRect.bottom / h
                )
                val totalRotation = ((cropProcessor.cropState.rotation + rotationAngle) % 360 + 360) % 360
                // The inverse of the total rotation, used to map the on-screen fractions back into
                // the unrotated image's frame.
                val uiToOriginal = ((360 - totalRotation) % 360 + 360) % 360
                // Rotates the fraction rect by uiToOriginal. In the 90 case, (0.1,0.1,0.6,0.9)
                // becomes (1-0.9, 0.1, 1-0.1, 0.6), which is (0.1,0.1,0.9,0.6). Unknown angles
                // fall through unchanged.
                val normalizedOriginal = when ((uiToOriginal % 360 + 360) % 360) {
                    90 -> RectF(
                        1f - normalizedVisual.bottom,
                        normalizedVisual.left,
                        1f - normalizedVisual.top,
                        normalizedVisual.right
                    )
                    180 -> RectF(
                        1f - normalizedVisual.right,
                        1f - normalizedVisual.bottom,
                        1f - normalizedVisual.left,
                        1f - normalizedVisual.top
                    )
                    270 -> RectF(
                        normalizedVisual.top,
                        1f - normalizedVisual.right,
                        normalizedVisual.bottom,
                        1f - normalizedVisual.left
                    )
                    else -> RectF(normalizedVisual.left, normalizedVisual.top, normalizedVisual.right, normalizedVisual.bottom)
                }
                val cropState = cropProcessor.cropState
                val ow = cropState.cropRect.width()
                val oh = cropState.cropRect.height()
                // Fractions are relative to the committed cropRect, so nested crops compose. For
                // example, a committed rect of (0.2,0.2,0.7,0.7) has width 0.5, and a left
                // fraction of 0.1 maps to 0.2 + 0.05 = 0.25.
                val finalCropRect = RectF(
                    cropState.cropRect.left + normalizedOriginal.left * ow,
                    cropState.cropRect.top + normalizedOriginal.top * oh,
                    cropState.cropRect.left + normalizedOriginal.right * ow,
                    cropState.cropRect.top + normalizedOriginal.bottom * oh,
                )
                val newState = CropState(cropRect = finalCropRect, rotation = totalRotation)
                // The data class equality compares both the rect values and the rotation. An
                // identical result reports null.
                val change = if (newState == cropState) null else CropChange(cropState, newState)
                if (change != null) {
                    cropProcessor.cropState = newState
                }
                // Applied even when nothing changed, so the views drop the session's preview
                // rotation and show the committed state.
                cropProcessor.applyCropState()
                callback.onCropSessionFinished(change)
            })
        }
    }

    private fun createIconButton(iconRes: Int, onClick: () -> Unit): ImageView {
        // A 24dp icon with 12dp padding on each side, giving a 48dp square button tinted white.
        val iconSize = DimensionUtils.toPixels(context, dimension = 24f).toInt()
        val pad = DimensionUtils.toPixels(context, dimension = 12f).toInt()
        return ImageView(context).apply {
            setImageDrawable(ContextCompat.getDrawable(context, iconRes))
            imageTintList = ColorStateList.valueOf(Color.WHITE)
            setPadding(pad, pad, pad, pad)
            layoutParams = LinearLayout.LayoutParams(iconSize + pad * 2, iconSize + pad * 2)
            setOnClickListener { onClick() }
        }
    }
}
