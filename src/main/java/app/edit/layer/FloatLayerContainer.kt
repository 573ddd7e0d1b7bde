/*
 * Hosts floating layer views over a cropped and rotated image, and keeps them placed correctly
 * when the crop changes. saveLayerState stores each layer's transform in layerStates, normalized
 * to the crop bounds with the crop rotation undone. When the crop state or view size changes,
 * updateLayers turns those states back into screen transforms through applyLayerState.
 * restoreLayer does the same for a single re-added layer. getAllPasters exports layers relative to
 * the crop rectangle. Layer status callbacks track the one selected layer, and a tap on the
 * container clears it.
 */
package app.edit.layer

import android.content.Context
import android.graphics.PointF
import android.graphics.RectF
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import crop.CropGeometry
import crop.CropState
import editor.controls.PasterInfo
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class FloatLayerContainer(
    context: Context,
    internal val listener: LayerListener?
) : FrameLayout(context), LayerStatusListener {

    /**
     * Mirrors the child views added through addLayer and restoreLayer, in insertion order.
     */
    private val layers = mutableListOf<LayerView>()

    internal var selectedLayer: LayerView? = null

    /**
     * removeLayer keeps a layer's entry here so restoreLayer can place it again; only DELETE drops
     * the entry.
     */
    private val layerStates = mutableMapOf<LayerView, NormalizedTransform>()
    /**
     * Holds the bounds and normalized rotation last saved or applied; updateLayers returns early
     * while both are unchanged.
     */
    private var lastCropBounds: RectF? = null
    private var lastRotation: Int? = null
    /**
     * Raised only while applyLayerState runs, and reset in finally so an exception cannot leave it
     * set.
     */
    internal var updatingLayers = false

    private var cropState: CropState = CropState()

    /**
     * A finger movement within this distance between down and up counts as a tap.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f

    /**
     * A duplicate add only updates the pending center. A new layer's state is saved in a posted
     * task, so it is read after the layer is attached.
     */
    fun addLayer(
        layer: LayerView,
        initialCenter: PointF?
    ) {
        if (initialCenter != null) {
            layer.setPendingInitialCenter(initialCenter)
        }

        if (layer !in layers) {
            layers.add(layer)
            addView(layer, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            layer.post {
                saveLayerState(layer)
            }
            listener?.onLayerAdded(layer)
        }
    }

    /**
     * Resets status to INIT and clears the selection if needed, but keeps the saved state for a
     * later restore.
     */
    fun removeLayer(layer: LayerView) {
        layers.remove(layer)
        removeView(layer)
        layer.status = LayerStatus.INIT
        layer.invalidate()
        if (selectedLayer == layer) {
            selectedLayer = null
        }
    }

    // Maps each layer into coordinates normalized to the cropped image.
    internal fun getAllPasters(): List<PasterInfo> {
        // Example: bounds 1000x800 at left 0, crop left 0.25 and width 0.5, layer at x=500 gives
        // cropNormX 0.5 and centerXNorm (0.5-0.25)/0.5=0.5. A 100px bitmap at scale 1 gives
        // widthNorm 100/500=0.2.
        val bounds = getCropBounds() ?: return emptyList()
        if (bounds.width() <= 0f || bounds.height() <= 0f) return emptyList()

        val cropRect = cropState.cropRect
        // The floor keeps a zero-size crop rectangle from causing a division by zero.
        val cropWidthRatio = (cropRect.width()).coerceAtLeast(0.0001f)
        val cropHeightRatio = (cropRect.height()).coerceAtLeast(0.0001f)
        val cropWidthPx = bounds.width() * cropWidthRatio
        val cropHeightPx = bounds.height() * cropHeightRatio
        // Maps any angle into 0..359; for example, -90 becomes 270 and 450 becomes 90.
        val rotation = ((cropState.rotation % 360) + 360) % 360
        val pivotX = width / 2f
        val pivotY = height / 2f

        return layers.mapNotNull { layer ->
            val bitmap = layer.contentBitmap ?: return@mapNotNull null
            val center = layer.center
            val scale = layer.scale
            val degree = layer.degree

            // Undoes the crop rotation around the view center, so the point is expressed in
            // unrotated image space.
            val rotated = rotatePoint(center.x, center.y, -rotation, pivotX, pivotY)
            val cropNormX = (rotated.x - bounds.left) / bounds.width()
            val cropNormY = (rotated.y - bounds.top) / bounds.height()

            PasterInfo(
                bitmap = bitmap,
                centerXNorm = (cropNormX - cropRect.left) / cropWidthRatio,
                centerYNorm = (cropNormY - cropRect.top) / cropHeightRatio,
                widthNorm = scale * bitmap.width / cropWidthPx,
                heightNorm = scale * bitmap.height / cropHeightPx,
                rotation = degree,
            )
        }
    }

    /**
     * Runs on every layout pass and only invalidates each child, so they redraw at the current
     * size.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        for (i in 0 until childCount) {
            getChildAt(i).invalidate()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // With a zero dimension the crop bounds would be empty, so nothing can be normalized yet.
        if (w <= 0 || h <= 0) {
            return
        }
        // Layers added before the view had a size get their state saved here, and then all layers
        // are re-placed.
        layers.forEach { layer ->
            if (!layerStates.containsKey(layer)) {
                saveLayerState(layer)
            }
        }
        updateLayers()
    }

    /**
     * The container only claims a gesture while some layer is selected; returning false on DOWN
     * passes up the rest of it.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (selectedLayer == null) {
                    return false
                }
                downX = event.x
                downY = event.y
                true
            }

            MotionEvent.ACTION_UP -> {
                if (selectedLayer == null) {
                    return false
                }
                // Example: with a 16px slop, a 10px move is a tap that deselects, while a 20px
                // move is consumed and keeps the selection.
                if (abs(event.x - downX) > touchSlop || abs(event.y - downY) > touchSlop) {
                    return true
                }

                selectedLayer?.let {
                    if (it.status == LayerStatus.SELECTED || it.status == LayerStatus.EDIT) {
                        it.status = LayerStatus.INIT
                    }
                    it.invalidate()
                }
                selectedLayer = null
                true
            }

            else -> super.onTouchEvent(event)
        }
    }

    /**
     * Affects only the layers present now; layers added later keep their own canTouch value.
     */
    internal fun setTouchEnabled(enabled: Boolean) {
        layers.forEach { layer ->
            layer.canTouch = enabled
        }
    }

    /**
     * The comparison uses CropState equality; the re-placement is posted so it runs later on the
     * UI thread.
     */
    internal fun setCropState(state: CropState) {
        if (cropState == state) {
            return
        }
        cropState = state
        post { updateLayers() }
    }

    /**
     * Depends on the current width and height, so it can be null or empty before layout; every
     * caller checks both.
     */
    fun getCropBounds(): RectF? {
        return CropGeometry.fitRectForRotation(
            width.toFloat(),
            height.toFloat(),
            cropState.cropRect,
            cropState.rotation
        )
    }

    /**
     * Unlike addLayer, this does not notify the listener. A layer with a saved state is moved to
     * fit the current crop; otherwise its current transform is saved.
     */
    fun restoreLayer(layer: LayerView) {
        if (layer in layers) {
            return
        }
        layers.add(layer)
        addView(layer, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        val state = layerStates[layer]
        if (state != null) {
            post { restoreLayerLater(this, layer, state) }
        } else {
            layer.post { saveLayerState(layer) }
        }
    }

    // Stores the layer's transform relative to the crop bounds, with the crop rotation undone.
    internal fun saveLayerState(layer: LayerView) {
        // Without valid bounds, any previously saved state is left as it was.
        val bounds = getCropBounds() ?: return
        if (bounds.width() <= 0f || bounds.height() <= 0f) {
            return
        }
        val center = layer.center
        val scale = layer.scale
        val degree = layer.degree
        val rotation = ((cropState.rotation % 360) + 360) % 360
        val rotated = rotatePoint(
            center.x,
            center.y,
            -rotation,
            width / 2f,
            height / 2f
        )
        val centerXNorm = (rotated.x - bounds.left) / bounds.width()
        val centerYNorm = (rotated.y - bounds.top) / bounds.height()
        // Scale is normalized by width only, and applyLayerState multiplies it back by width.
        // Example: scale 2 on width 1000 is stored as 0.002, which becomes 1.0 when the bounds
        // shrink to 500.
        val scaleNorm = scale / bounds.width()
        // Degree is stored without the crop rotation. Example: degree 100 at rotation 90 is stored
        // as 10, and becomes 190 if the crop rotation turns to 180.
        layerStates[layer] = NormalizedTransform(
            centerXNorm,
            centerYNorm,
            scaleNorm,
            degree - rotation
        )
        // Records these bounds, so a following updateLayers with the same crop does nothing.
        lastCropBounds = RectF(bounds)
        lastRotation = rotation
    }

    private fun updateLayers() {
        val bounds = getCropBounds() ?: return
        if (bounds.width() <= 0f || bounds.height() <= 0f) {
            return
        }
        val rotation = ((cropState.rotation % 360) + 360) % 360
        if (
            lastCropBounds != null &&
            lastCropBounds == bounds &&
            lastRotation != null &&
            lastRotation == rotation
        ) {
            return
        }
        val pivotX = width / 2f
        val pivotY = height / 2f
        updatingLayers = true
        try {
            layers.forEach { layer ->
                val state = layerStates[layer] ?: return@forEach
                applyLayerState(layer, state, bounds, rotation, pivotX, pivotY)
            }
        } finally {
            updatingLayers = false
        }
        lastCropBounds = RectF(bounds)
        lastRotation = rotation
    }

    override fun onLayerStatusChanged(layer: LayerView, status: LayerStatus) {
        when (status) {
            // When the selection moves, the old layer returns to INIT only if it was SELECTED or
            // EDIT, and it is redrawn either way.
            LayerStatus.SELECTED -> {
                if (selectedLayer != null && selectedLayer != layer) {
                    selectedLayer?.let {
                        if (it.status == LayerStatus.SELECTED || it.status == LayerStatus.EDIT) {
                            it.status = LayerStatus.INIT
                        }
                        it.invalidate()
                    }
                }
                selectedLayer = layer
            }

            LayerStatus.EDIT -> listener?.onLayerEditRequested(layer)
            LayerStatus.DELETE -> {
                // DELETE also forgets the saved state, so a later restore saves a fresh one
                // instead of reusing the old one.
                removeLayer(layer)
                layerStates.remove(layer)
                listener?.onLayerRemoved(layer)
            }

            else -> Unit
        }
    }

    companion object {
        /**
         * Rotates about the pivot in view coordinates, where y points down. Example: pivot (0,0),
         * point (1,0) and 90 degrees give (0,1), a clockwise turn on screen.
         */
        private fun rotatePoint(
            x: Float,
            y: Float,
            degrees: Int,
            pivotX: Float,
            pivotY: Float,
        ): PointF {
            if (degrees == 0) {
                return PointF(x, y)
            }
            val radians = Math.toRadians(degrees.toDouble())
            val cosValue = cos(radians)
            val sinValue = sin(radians)
            val dx = (x - pivotX).toDouble()
            val dy = (y - pivotY).toDouble()
            return PointF(
                (dx * cosValue - dy * sinValue + pivotX).toFloat(),
                (dx * sinValue + dy * cosValue + pivotY).toFloat(),
            )
        }

        /**
         * Inverse of saveLayerState: it maps the normalized center into the bounds, rotates it
         * forward by the crop rotation, scales by bounds width, and adds the rotation to the
         * degree.
         */
        private fun applyLayerState(
            layer: LayerView,
            state: NormalizedTransform,
            bounds: RectF,
            rotation: Int,
            pivotX: Float,
            pivotY: Float,
        ) {
            val rotatedCenter = PointF(
                bounds.left + bounds.width() * state.centerXNorm,
                bounds.top + bounds.height() * state.centerYNorm
            )
            val screenCenter = rotatePoint(
                rotatedCenter.x,
                rotatedCenter.y,
                rotation,
                pivotX,
                pivotY,
            )
            layer.applyTransform(
                LayerTransform(
                    screenCenter.x,
                    screenCenter.y,
                    bounds.width() * state.scaleNorm,
                    state.degree + rotation,
                )
            )
        }

        /**
         * Applies one layer's state, like updateLayers but without its unchanged-bounds skip and
         * without updating lastCropBounds or lastRotation.
         */
        private fun restoreLayerLater(
            container: FloatLayerContainer,
            layer: LayerView,
            state: NormalizedTransform,
        ) {
            val bounds = container.getCropBounds() ?: return
            if (bounds.width() <= 0f || bounds.height() <= 0f) {
                return
            }
            val rotation = ((container.cropState.rotation % 360) + 360) % 360
            val pivotX = container.width / 2f
            val pivotY = container.height / 2f
            container.updatingLayers = true
            try {
                applyLayerState(layer, state, bounds, rotation, pivotX, pivotY)
            } finally {
                container.updatingLayers = false
            }
        }

    }
}
