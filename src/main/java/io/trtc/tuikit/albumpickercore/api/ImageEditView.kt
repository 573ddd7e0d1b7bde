/*
 * Hosts a full-screen editor for one bitmap: a ZoomLayout stacks the image, a brush drawing view
 * and a floating layer container, and bars, scrims and a text overlay sit above it. currentFeature
 * holds the active mode (idle, crop, graffiti, mosaic or text), and switchFeature always exits the
 * old mode before entering the new one. Each edit reported by the drawing view, the layer
 * container or the crop control becomes a command on DraftHistory's undo stack and clears the redo
 * stack. Undo and redo replay those commands through editorHost. On confirm, generateEditedBitmap
 * crops, upscales, draws strokes, rotates and stamps layers into one bitmap for the listener.
 */
package io.trtc.tuikit.albumpickercore.api

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat
import kotlinx.coroutines.launch
import elnetia.IoScopeHolder
import elnetia.reportFeatureUsage
import app.edit.command.DraftStateListener
import app.edit.command.CropCommand
import app.edit.command.DraftHistory
import app.edit.command.EditorHost
import app.edit.command.LayerAddCommand
import app.edit.command.LayerRemoveCommand
import app.edit.command.LayerTransformCommand
import app.edit.command.TokenCommand
import app.edit.command.TokenListCommand
import app.edit.layer.FloatLayerContainer
import app.edit.layer.LayerListener
import app.edit.layer.LayerStatus
import app.edit.layer.LayerTransform
import app.edit.layer.LayerView
import app.layout.StatusBarHelper
import app.text.TextBitmapRenderer
import app.text.TextEditOverlay
import app.text.TextInputListener
import app.text.TextLayerInfo
import brush.BrushMode
import brush.BrushPathToken
import brush.BrushToolBar
import brush.BrushToolListener
import brush.DrawListener
import brush.DrawingView
import brush.MosaicShape
import crop.CropChange
import crop.CropListener
import crop.CropControlView
import crop.CropState
import crop.CropStateApplier
import editor.controls.EditFeature
import editor.controls.EditFeatureBar
import editor.controls.EditToolbarListener
import editor.controls.ImageDisplayView
import editor.controls.ImageEditTopBar
import editor.controls.PaintHolder
import editor.controls.SystemBarController
import editor.controls.UndoRedoListener
import editor.controls.ZoomLayout

/**
 * Receives feature-bar clicks as EditToolbarListener, since it passes itself to EditFeatureBar.
 * Receives text overlay results as TextInputListener, since it passes itself to TextEditOverlay.
 */
class ImageEditView(
    context: Context,
    private val sourceImage: Bitmap,
    private val listener: ImageEditListener
) : FrameLayout(context), EditToolbarListener, TextInputListener {

    /**
     * Non-null only while graffiti or mosaic is active. hideBrushToolBar nulls it before the
     * fade-out, so a new toolbar can be added while the old one is still fading.
     */
    private var brushToolBar: BrushToolBar? = null
    /**
     * Set by showCropControlView and cleared by hideCropControlView. onBackPressed reaches the
     * crop session through it.
     */
    private var cropControlView: CropControlView? = null
    /**
     * Layer whose text is being re-edited. While it is non-null, a confirmed text input updates
     * this layer instead of adding a new one. Confirm and cancel both reset it to null.
     */
    private var editingTextLayer: LayerView? = null
    /**
     * Assigned inside the second init block. The draft listener and showOperationViews read it
     * with ?., so calls made before assignment do nothing.
     */
    private var topBar: ImageEditTopBar? = null

    private val paintHolder = PaintHolder()
    private val textGenerator = TextBitmapRenderer(context)
    /**
     * Holds undoStack and redoStack. Every new edit in this class adds to undo, clears redo and
     * then calls notifyDraftState so the top bar's buttons follow the stacks.
     */
    private val draftManager = DraftHistory()
    private val systemBarController = SystemBarController(context)
    /**
     * Only switchFeature changes this value. exitCurrentFeature reads it before it is overwritten.
     */
    private var currentFeature: EditFeature = EditFeature.IDLE

    /**
     * Kotlin runs property initializers and init blocks in declaration order. This block runs
     * before the views below exist, while the second init block runs after all of them, editorHost
     * included.
     */
    init {
        setBackgroundColor(Color.BLACK)
    }

    private val transformLayout = ZoomLayout(context)

    private val imageDisplayView = ImageDisplayView(context).also {
        it.setSourceImage(sourceImage)
        it.layoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Hides the surrounding chrome for the length of a stroke. It turns each committed path, or
     * each erase batch, into exactly one undo step.
     */
    private val brushDrawListener = object : DrawListener {
        override fun onDrawStarted() { showOperationViews(false) }
        override fun onDrawEnded() { showOperationViews(true) }
        override fun onPathCommitted(token: BrushPathToken) {
            val command = TokenCommand(token)
            draftManager.undoStack.add(command)
            draftManager.redoStack.clear()
            draftManager.notifyDraftState()
        }
        // All tokens erased in one callback share a single TokenListCommand, so a single undo
        // brings all of them back.
        override fun onPathsErased(tokens: List<BrushPathToken>) {
            val command = TokenListCommand(tokens)
            draftManager.undoStack.add(command)
            draftManager.redoStack.clear()
            draftManager.notifyDraftState()
        }
    }
    /**
     * Declared after brushDrawListener because initializers run top to bottom, so the listener
     * already exists when it is passed here.
     */
    private val brushDrawView = DrawingView(context, brushDrawListener)
    private val editFeatureBar = EditFeatureBar(context, this)

    private val topScrimView = createScrimView(isTop = true)
    private val bottomScrimView = createScrimView(isTop = false)
    private val textInputPanel = TextEditOverlay(context, this)

    private val floatLayerContainer = FloatLayerContainer(context, createFloatLayerContainerListener())

    // ====== Processor 初始化 ======
    private val cropProcessor = CropStateApplier(sourceImage, transformLayout, imageDisplayView, brushDrawView, floatLayerContainer)
    /**
     * Bridge the commands use during undo and redo. It exposes the layer container and drawing
     * view, and it routes crop states into cropProcessor, which stores the state and then
     * re-applies it.
     */
    private val editorHost: EditorHost = createEditorHost()

    /**
     * Returns false only in IDLE, leaving back handling to the caller. In every other mode it
     * closes the mode and returns true. In CROP with no crop control present, the call does
     * nothing but still returns true.
     */
    fun onBackPressed(): Boolean {
        if (currentFeature == EditFeature.IDLE) return false
        when (currentFeature) {
            EditFeature.CROP -> cropControlView?.callback?.onCropSessionFinished(null)
            EditFeature.TEXT -> onTextInputCancelled()
            else -> switchFeature(EditFeature.IDLE)
        }
        return true
    }

    /**
     * Empties both stacks without reverting any command. The views keep their current state, and
     * the listener decides what happens next.
     */
    fun onCancelClicked() {
        draftManager.undoStack.clear()
        draftManager.redoStack.clear()
        draftManager.notifyDraftState()
        listener.onEditCancelled()
    }

    /**
     * Renders the result before the stacks are cleared. The render reads the views and crop state
     * directly, not the stacks.
     */
    override fun onConfirmClicked() {
        val result = generateEditedBitmap()
        draftManager.undoStack.clear()
        draftManager.redoStack.clear()
        draftManager.notifyDraftState()
        listener.onEditCompleted(result)
    }

    /**
     * Each button toggles its feature: pressing the active one returns to IDLE.
     */
    override fun onCropClicked() { toggleFeature(EditFeature.CROP) }
    override fun onGraffitiClicked() { toggleFeature(EditFeature.GRAFFITI) }
    override fun onMosaicClicked() { toggleFeature(EditFeature.MOSAIC) }
    override fun onTextClicked() { toggleFeature(EditFeature.TEXT) }

    init {
        // ====== 图层结构 ======
        transformLayout.addView(imageDisplayView, 0)
        // Z-order inside the zoom layout is image, then strokes, then floating layers. Zooming or
        // panning the layout therefore moves all three together.
        transformLayout.addView(brushDrawView, 1)
        transformLayout.addView(floatLayerContainer, 2)

        addView(transformLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // FrameLayout draws children in the order they are added. Scrims cover the content, the
        // bars cover the scrims, and the text panel, added last, covers everything.
        addView(topScrimView, createTopScrimLayoutParams())
        addView(bottomScrimView, createBottomScrimLayoutParams())

        addView(editFeatureBar, createBottomBarLayoutParams())

        addView(createTopBar().also { topBar = it }, createTopBarLayoutParams())
        // Must run after topBar is assigned just above; otherwise it does nothing.
        applyStatusBarInsetToTopBar()

        addView(textInputPanel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // ====== 初始状态 ======
        brushDrawView.visibility = GONE
        textInputPanel.visibility = GONE

        // Mosaic strokes sample the original bitmap, so the drawing view needs it before any
        // mosaic is drawn.
        brushDrawView.setMosaicSourceBitmap(sourceImage)

        // The drawing view gets the processor's current cropState object at construction. Later
        // replacements made through editorHost.applyCropState assign a new state only on
        // cropProcessor.
        brushDrawView.setCropState(cropProcessor.cropState)
        // ====== 初始化草稿栈 ======
        draftManager.listener = object : DraftStateListener {
            // Sole consumer of draft-state notifications; it enables or disables the top bar's
            // undo and redo buttons.
            override fun onDraftStateChanged(canUndo: Boolean, canRedo: Boolean) {
                topBar?.setUndoRedoEnabled(canUndo, canRedo)
            }
        }
        // Sends the initial empty-stack state so undo and redo start out disabled.
        draftManager.notifyDraftState()

        // During a live pinch or pan in graffiti or mosaic, the chrome is hidden and then
        // restored. Other modes ignore this, so the chrome hidden by crop or text stays hidden.
        transformLayout.onLiveTransformingChanged = setOnLiveTransformingChanged@{ transforming ->
            val f = currentFeature
            if (f != EditFeature.GRAFFITI && f != EditFeature.MOSAIC) return@setOnLiveTransformingChanged
            showOperationViews(!transforming)
        }
    }

    /**
     * Each add, remove or committed transform of a floating layer becomes one undo step, in the
     * same push-then-clear-redo pattern used for strokes.
     */
    private fun createFloatLayerContainerListener() = object : LayerListener {
        override fun onLayerAdded(layer: LayerView) {
            val command = LayerAddCommand(layer)
            draftManager.undoStack.add(command)
            draftManager.redoStack.clear()
            draftManager.notifyDraftState()
        }

        override fun onLayerRemoved(layer: LayerView) {
            val command = LayerRemoveCommand(layer)
            draftManager.undoStack.add(command)
            draftManager.redoStack.clear()
            draftManager.notifyDraftState()
        }

        override fun onLayerTransformCommitted(layer: LayerView, before: LayerTransform, after: LayerTransform) {
            val command = LayerTransformCommand(layer, before, after)
            draftManager.undoStack.add(command)
            draftManager.redoStack.clear()
            draftManager.notifyDraftState()
        }

        // Sets editingTextLayer before switching, because enterTextMode reads it to prefill the
        // editor.
        override fun onLayerEditRequested(layer: LayerView) {
            editingTextLayer = layer
            switchFeature(EditFeature.TEXT)
        }
    }

    private fun createEditorHost(): EditorHost = object : EditorHost {
        override fun getFloatLayerContainer() = this@ImageEditView.floatLayerContainer
        override fun getBrushDrawView() = this@ImageEditView.brushDrawView
        fun getTransformLayout() = this@ImageEditView.transformLayout
        // Stores the state first, because applyCropState works from cropProcessor.cropState.
        override fun applyCropState(state: CropState) { cropProcessor.cropState = state; cropProcessor.applyCropState() }
    }

    // ====== 功能切换 ======

    private fun toggleFeature(feature: EditFeature) {
        // Uses switchFeature in both branches, so the exit and enter steps and the button
        // highlighting stay in one place.
        if (currentFeature == feature) {
            switchFeature(EditFeature.IDLE)
        } else {
            switchFeature(feature)
        }
    }

    /**
     * Exit must run while currentFeature still holds the old mode. Switching to the same mode runs
     * both exit and enter again. The buttons are all cleared and then at most one is selected, so
     * only the active feature is highlighted.
     */
    private fun switchFeature(newFeature: EditFeature) {
        exitCurrentFeature()
        currentFeature = newFeature
        enterFeature(newFeature)

        editFeatureBar.graffitiButton.isSelected = false
        editFeatureBar.textButton.isSelected = false
        editFeatureBar.cropButton.isSelected = false
        editFeatureBar.mosaicButton.isSelected = false

        when (newFeature) {
            EditFeature.IDLE -> {}
            EditFeature.CROP -> editFeatureBar.cropButton.isSelected = true
            EditFeature.GRAFFITI -> editFeatureBar.graffitiButton.isSelected = true
            EditFeature.MOSAIC -> editFeatureBar.mosaicButton.isSelected = true
            EditFeature.TEXT -> editFeatureBar.textButton.isSelected = true
        }
    }

    /**
     * IDLE has nothing to tear down, so it falls to the empty branch.
     */
    private fun exitCurrentFeature() {
        when (currentFeature) {
            EditFeature.GRAFFITI,
            EditFeature.MOSAIC -> exitBrushMode()
            EditFeature.CROP -> hideCropControlView()
            EditFeature.TEXT -> exitTextMode()
            else -> {}
        }
    }

    private fun enterFeature(feature: EditFeature) {
        when (feature) {
            EditFeature.IDLE -> enterIdleMode()
            EditFeature.GRAFFITI -> enterBrushMode(BrushMode.GRAFFITI)
            EditFeature.MOSAIC -> enterBrushMode(BrushMode.MOSAIC)
            EditFeature.CROP -> enterCropMode()
            EditFeature.TEXT -> enterTextMode()
        }
    }

    /**
     * The drawing view stays visible only when strokes exist, so an empty overlay is removed from
     * layout. Layer touch, gestures and one-finger pan come back on.
     */
    private fun enterIdleMode() {
        brushDrawView.visibility = if (brushDrawView.strokes.isNotEmpty()) VISIBLE else GONE
        floatLayerContainer.visibility = VISIBLE
        floatLayerContainer.setTouchEnabled(true)
        transformLayout.gesturesEnabled = true
        transformLayout.setOnTouchListener(transformLayout)
        transformLayout.allowSingleFingerPan = true
        showOperationViews(true)
    }

    /**
     * Any selected or editing layer goes back to INIT and the selection is cleared, so layer
     * handles do not cover the strokes being drawn. The eraser always starts off.
     */
    private fun enterBrushMode(mode: BrushMode) {
        brushDrawView.visibility = VISIBLE
        brushDrawView.setMode(mode)
        brushDrawView.setEraserEnabled(false)
        brushDrawView.setDrawEnabled(true)
        floatLayerContainer.setTouchEnabled(false)
        // 清除贴纸选中态
        floatLayerContainer.let { container ->
            val previous = container.selectedLayer
            if (previous != null) {
                when (previous.status) {
                    LayerStatus.SELECTED, LayerStatus.EDIT -> previous.status = LayerStatus.INIT
                    else -> {}
                }
                previous.invalidate()
            }
            container.selectedLayer = null
        }
        transformLayout.gesturesEnabled = true
        transformLayout.setOnTouchListener(transformLayout)
        // 涂鸦时禁用单指平移
        transformLayout.allowSingleFingerPan = false
        // Graffiti and mosaic get their own toolbar per mode. Switching between them runs
        // exitBrushMode first, so the old toolbar is already fading out.
        showBrushToolBar(mode)
    }

    /** 进入裁切模式：重置缩放并显示裁切控件 */
    private fun enterCropMode() {
        // Drawing is disabled but existing strokes stay visible, so the user can crop around them.
        brushDrawView.visibility = if (brushDrawView.strokes.isNotEmpty()) VISIBLE else GONE
        brushDrawView.setDrawEnabled(false)
        floatLayerContainer.visibility = VISIBLE
        floatLayerContainer.setTouchEnabled(false)
        // 清除贴纸选中态
        floatLayerContainer.let { container ->
            val previous = container.selectedLayer
            if (previous != null) {
                when (previous.status) {
                    LayerStatus.SELECTED, LayerStatus.EDIT -> previous.status = LayerStatus.INIT
                    else -> {}
                }
                previous.invalidate()
            }
            container.selectedLayer = null
        }
        transformLayout.resetContent()
        transformLayout.gesturesEnabled = true
        transformLayout.setOnTouchListener(transformLayout)
        transformLayout.allowSingleFingerPan = true
        // The crop control supplies its own confirm and cancel controls, so the top bar, feature
        // bar, scrims and brush toolbar are hidden.
        showOperationViews(false)
        showCropControlView()
    }

    /**
     * layerInfo is null when adding new text, or when the layer's attachedTag is not a
     * TextLayerInfo; the editor then opens empty.
     */
    private fun enterTextMode() {
        showOperationViews(false)
        val layer = editingTextLayer
        val layerInfo = layer?.attachedTag as? TextLayerInfo
        textInputPanel.showEditor(layerInfo)
        // 退出图层选择状态
        floatLayerContainer.let { container ->
            val previous = container.selectedLayer
            if (previous != null) {
                when (previous.status) {
                    LayerStatus.SELECTED, LayerStatus.EDIT -> previous.status = LayerStatus.INIT
                    else -> {}
                }
                previous.invalidate()
            }
            container.selectedLayer = null
        }
    }

    /**
     * Leaves the drawing view visible; the next enter step decides whether it is shown.
     */
    private fun exitBrushMode() {
        brushDrawView.setDrawEnabled(false)
        hideBrushToolBar()
        floatLayerContainer.setTouchEnabled(true)
    }

    /**
     * Hiding the editor here means any switch away from TEXT closes it, not only confirm or
     * cancel.
     */
    private fun exitTextMode() {
        textInputPanel.hideEditor()
        showOperationViews(true)
    }

    // ====== 顶栏生命周期 ======

    private fun createTopBarLayoutParams() = LayoutParams(
        LayoutParams.MATCH_PARENT,
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TOP_BUTTON_HEIGHT_DP.toFloat(), context.resources.displayMetrics).toInt()
    ).apply {
        // Every margin is converted from dp with the same display metrics, so the bar keeps its
        // size on different screen densities.
        gravity = Gravity.TOP
        topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TOP_BAR_MARGIN_TOP_DP.toFloat(), context.resources.displayMetrics).toInt()
        val side = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TOP_BAR_HORIZONTAL_MARGIN_DP.toFloat(), context.resources.displayMetrics).toInt()
        marginStart = side
        marginEnd = side
    }

    /**
     * The top bar gets its own listener: cancel goes to onCancelClicked, and undo and redo move
     * commands between the two stacks.
     */
    private fun createTopBar(): ImageEditTopBar {
        return ImageEditTopBar(
            context,
            object : UndoRedoListener {
                override fun onCancelClicked() = this@ImageEditView.onCancelClicked()

                override fun onUndoClicked() {
                    val stack = draftManager.undoStack
                    if (stack.isEmpty()) return
                    // Undo pops the newest command, reverses it through editorHost and moves it
                    // to redo. Redo does the mirror. Both return early on an empty stack.
                    val command = stack.removeAt(stack.lastIndex)
                    command.detachEditor(editorHost)
                    draftManager.redoStack.add(command)
                    draftManager.notifyDraftState()
                }

                override fun onRedoClicked() {
                    val stack = draftManager.redoStack
                    if (stack.isEmpty()) return
                    val command = stack.removeAt(stack.lastIndex)
                    command.attachEditor(editorHost)
                    draftManager.undoStack.add(command)
                    draftManager.notifyDraftState()
                }
            }
        )
    }

    // ====== 底部栏 ======

    private fun createBottomBarLayoutParams(): LayoutParams {
        // 70dp high with a 30dp bottom margin, so the feature bar takes the bottom 100dp of the
        // screen.
        val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, FEATURE_BAR_HEIGHT_DP.toFloat(), context.resources.displayMetrics).toInt()
        val bottomMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, FEATURE_BAR_BOTTOM_MARGIN_DP.toFloat(), context.resources.displayMetrics).toInt()
        return LayoutParams(LayoutParams.MATCH_PARENT, height).apply {
            gravity = Gravity.BOTTOM
            this.bottomMargin = bottomMargin
        }
    }

    // ====== 画笔工具条生命周期 ======

    private fun showBrushToolBar(mode: BrushMode) {
        // Any old toolbar still present is removed at once, without animation, before the new one
        // is built.
        brushToolBar?.let { removeView(it) }
        val toolBar = BrushToolBar(
            context,
            mode,
            object : BrushToolListener {
                // Picking a color always leaves eraser mode.
                override fun onColorSelected(color: Int) {
                    brushDrawView.setEraserEnabled(false)
                    brushDrawView.setColor(color)
                }

                override fun onMosaicShapeSelected(shape: MosaicShape) {
                    brushDrawView.setMosaicShape(shape)
                }

                override fun onEraserSelected() {
                    brushDrawView.setEraserEnabled(true)
                }

                override fun onEraserDeselected() {
                    brushDrawView.setEraserEnabled(false)
                }
            }
        )
        brushToolBar = toolBar
        addView(toolBar, createBrushToolBarLayoutParams())
        animateFadeIn(toolBar)
    }

    /**
     * Returns at once when no toolbar exists, so calling it twice is harmless.
     */
    private fun hideBrushToolBar() {
        val toolBar = brushToolBar ?: return
        brushToolBar = null
        animateFadeOutAndRemove(toolBar)
    }

    private fun createBrushToolBarLayoutParams(): LayoutParams {
        val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BRUSH_TOOLBAR_HEIGHT_DP.toFloat(), context.resources.displayMetrics).toInt()
        // The bottom margin is 100dp, which is the 70dp feature bar plus its 30dp margin, so the
        // brush toolbar sits just above the feature bar.
        val bottomMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CROP_BOTTOM_RESERVED_HEIGHT_DP.toFloat(), context.resources.displayMetrics).toInt()
        return LayoutParams(LayoutParams.MATCH_PARENT, height).apply {
            gravity = Gravity.BOTTOM
            this.bottomMargin = bottomMargin
        }
    }

    // ====== 操作视图显示/隐藏 ======

    private fun showOperationViews(show: Boolean) {
        // Hides or shows all the chrome over the image together. The brush toolbar is included
        // only when one exists.
        val visibility = if (show) VISIBLE else GONE
        topBar?.visibility = visibility
        editFeatureBar.visibility = visibility
        topScrimView.visibility = visibility
        bottomScrimView.visibility = visibility
        brushToolBar?.visibility = visibility
    }

    // ====== 动画工具 ======

    private fun animateFadeIn(view: View) {
        // Alpha starts at 0 before the view becomes visible, so it never flashes at full opacity.
        // Clearing the listener drops any end action left on the view's animator from an earlier
        // animation.
        view.alpha = 0f
        view.visibility = VISIBLE
        view.animate()
            .alpha(1f)
            .setDuration(ANIMATION_DURATION_MS)
            .setListener(null)
            .start()
    }

    /**
     * The view is removed only in onAnimationEnd, so it stays in the hierarchy until the 200ms
     * fade finishes.
     */
    private fun animateFadeOutAndRemove(view: View) {
        view.animate()
            .alpha(0f)
            .setDuration(ANIMATION_DURATION_MS)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    this@ImageEditView.removeView(view)
                }
            })
            .start()
    }

    // ====== 渐变遮罩 ======

    private fun createScrimView(isTop: Boolean): View {
        // Black at alpha 100 of 255 fades to transparent. The top scrim is darkest at its top
        // edge, and the reversed colors make the bottom scrim darkest at its bottom edge.
        val startColor = Color.argb(SCRIM_END_ALPHA, 0, 0, 0)
        val endColor = Color.TRANSPARENT
        val colors = if (isTop) intArrayOf(startColor, endColor) else intArrayOf(endColor, startColor)
        return View(context).apply {
            background = android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                colors
            )
            // Neither clickable nor focusable, so the scrims take no clicks or focus and do not
            // block the content beneath.
            isClickable = false
            isFocusable = false
        }
    }

    private fun createTopScrimLayoutParams(): LayoutParams {
        return LayoutParams(
            LayoutParams.MATCH_PARENT,
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TOP_SCRIM_HEIGHT_DP.toFloat(), context.resources.displayMetrics).toInt()
        ).apply {
            gravity = Gravity.TOP
        }
    }

    private fun createBottomScrimLayoutParams(): LayoutParams {
        return LayoutParams(
            LayoutParams.MATCH_PARENT,
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BOTTOM_SCRIM_HEIGHT_DP.toFloat(), context.resources.displayMetrics).toInt()
        ).apply {
            gravity = Gravity.BOTTOM
        }
    }

    // ====== Insets ======

    override fun onAttachedToWindow() {
        // Attaches the system-bar controller and requests a new insets pass, so the status-bar
        // margin is applied once the view has a window.
        super.onAttachedToWindow()
        systemBarController.attach()
        ViewCompat.requestApplyInsets(this)
        Log.i("ElneTiaReport", "reportMetrics")
        // launch returns at once, so attaching does not wait for reportFeatureUsage to finish.
        IoScopeHolder.ioScope.launch {
            reportFeatureUsage()
        }
    }

    /**
     * Pairs with attach in onAttachedToWindow.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        systemBarController.detach()
    }

    /**
     * When the bounds change, the crop state is applied again in a posted runnable. That runs
     * after the current layout pass, when child sizes are final.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed) {
            post { cropProcessor.applyCropState() }
        }
    }

    /**
     * The extra 8dp margin is added on top of the status-bar margin that StatusBarHelper manages.
     */
    private fun applyStatusBarInsetToTopBar() {
        val extra = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TOP_BAR_MARGIN_TOP_DP.toFloat(), context.resources.displayMetrics).toInt()
        topBar?.let { StatusBarHelper.attachStatusBarMargin(it, extra) }
    }

    // ====== 生成最终位图 ======

    private fun generateEditedBitmap(): Bitmap {
        // Builds the output in order: crop the source by the normalized crop rect, upscale if the
        // short side is too small, draw the strokes, rotate, then stamp the floating layers.
        val hasBrush = brushDrawView.strokes.isNotEmpty()
        // brushDrawer is built only when strokes exist, so the brush branch below runs only when
        // there is something to draw.
        val brushDrawer: ((Canvas, RectF, Int, Int) -> Unit)? = if (hasBrush) {
            { canvas, rect, w, h -> brushDrawView.drawEdits(canvas, rect, w, h) }
        } else null
        val pasters = floatLayerContainer.getAllPasters()
        val cropState = cropProcessor.cropState

        // 按归一化裁切区域截取原图
        var source = sourceImage
        val crop = cropState.cropRect
        // Crops only when the rect differs from the full 0..1 range. Example: rect (0.25, 0, 0.75,
        // 1) on a 2000x1000 source gives x=500, y=0 and a 1000x1000 region. The coerceIn calls
        // keep at least 1 pixel inside the bitmap.
        if (crop.left != 0f || crop.top != 0f || crop.right != 1f || crop.bottom != 1f) {
            val x = (crop.left * source.width).toInt().coerceIn(0, source.width - 1)
            val y = (crop.top * source.height).toInt().coerceIn(0, source.height - 1)
            source = Bitmap.createBitmap(
                source, x, y,
                (crop.width() * source.width).toInt().coerceIn(1, source.width - x),
                (crop.height() * source.height).toInt().coerceIn(1, source.height - y)
            )
        }

        // 有涂鸦或贴纸时短边至少 1080，否则至少 64
        val needsDetail = hasBrush || pasters.isNotEmpty()
        // Example: a 720-pixel short side with strokes gives a scale of 1080/720=1.5. A 2000x1000
        // image with no edits is already over 64, so its scale stays 1.
        val shortSide = minOf(source.width, source.height)
        val scale = if (shortSide > 0) {
            val target = if (needsDetail) 1080 else 64
            if (shortSide < target) target.toFloat() / shortSide else 1f
        } else 1f

        var bitmap: Bitmap
        // Strokes are drawn at output resolution on a new ARGB_8888 bitmap, which is painted with
        // the cropped source first.
        if (hasBrush && brushDrawer != null) {
            val outW = (source.width * scale).toInt().coerceAtLeast(1)
            val outH = (source.height * scale).toInt().coerceAtLeast(1)
            // 画笔坐标基于未裁切的完整图像区域
            val fullW = outW / crop.width().coerceAtLeast(0.0001f)
            val fullH = outH / crop.height().coerceAtLeast(0.0001f)
            // Example: outW=1500 and crop width 0.5 give fullW=3000. A crop left of 0.25 then
            // gives imageLeft=-750, so the full-image rect spans -750..2250 and the crop window
            // lands on 0..1500.
            val imageLeft = -crop.left * fullW
            val imageTop = -crop.top * fullH
            val imageRect = RectF(imageLeft, imageTop, fullW + imageLeft, fullH + imageTop)
            bitmap = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawBitmap(source, null, RectF(0f, 0f, outW.toFloat(), outH.toFloat()), paintHolder.paint)
            brushDrawer(canvas, imageRect, outW, outH)
        } else if (scale > 1.0001f) {
            val outW = (source.width * scale).toInt().coerceAtLeast(1)
            val outH = (source.height * scale).toInt().coerceAtLeast(1)
            bitmap = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
            Canvas(bitmap).drawBitmap(source, null, RectF(0f, 0f, outW.toFloat(), outH.toFloat()), paintHolder.paint)
        } else {
            bitmap = source
        }

        // Normalizes any angle into 0..359. For example, -90 becomes 270 and 450 becomes 90.
        val rotation = (cropState.rotation % 360 + 360) % 360
        if (rotation != 0) {
            val matrix = Matrix()
            matrix.postRotate(rotation.toFloat())
            // filter=true smooths the pixels when the bitmap is resampled for rotation.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }
        // With no layers, the rotated or scaled bitmap is returned as is.
        if (pasters.isEmpty()) return bitmap

        // The copy is a mutable bitmap that Canvas can draw into, and it leaves a bitmap that may
        // be sourceImage untouched.
        val result = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(result)
        // Layer sizes are normalized against the unrotated image, so for 90 or 270 the width and
        // height are swapped back. Example: a 2000x1000 image rotated 90 becomes 1000x2000, giving
        // baseW=2000 and baseH=1000.
        val swapped = rotation == 90 || rotation == 270
        val baseW = (if (swapped) result.height else result.width).toFloat()
        val baseH = (if (swapped) result.width else result.height).toFloat()
        for (paster in pasters) {
            // 贴纸中心点随旋转角度映射
            val center = when (rotation) {
                90 -> PointF(1f - paster.centerYNorm, paster.centerXNorm)
                180 -> PointF(1f - paster.centerXNorm, 1f - paster.centerYNorm)
                270 -> PointF(paster.centerYNorm, 1f - paster.centerXNorm)
                else -> PointF(paster.centerXNorm, paster.centerYNorm)
            }
            val cx = center.x * result.width
            val cy = center.y * result.height
            val halfW = paster.widthNorm * baseW / 2f
            val halfH = paster.heightNorm * baseH / 2f
            // Restoring in finally undoes this layer's rotation even if drawing fails, so it never
            // carries over to the next layer.
            val save = canvas.save()
            canvas.rotate(paster.rotation, cx, cy)
            try {
                canvas.drawBitmap(paster.bitmap, null, RectF(cx - halfW, cy - halfH, cx + halfW, cy + halfH), paintHolder.paint)
            } finally {
                canvas.restoreToCount(save)
            }
        }
        return result
    }

    // ====== 裁剪控制 ======

    private fun showCropControlView() {
        // Any old crop control is removed before a new one is built, so at most one is attached.
        cropControlView?.let { removeView(it) }
        // 应用底部预留高度
        cropProcessor.bottomInset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CROP_BOTTOM_RESERVED_HEIGHT_DP.toFloat(), context.resources.displayMetrics).toInt()
        // Applied after setting the 100dp bottom inset, so the image is laid out above the
        // reserved area before the control measures it.
        cropProcessor.applyCropState()
        val view = CropControlView(
            context,
            transformLayout,
            cropProcessor,
            createCropControlListener()
        )
        cropControlView = view
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    private fun createCropControlListener() = object : CropListener {
        // A null change means no crop difference to record, so no undo step is pushed. Either way
        // the mode returns to IDLE, whose exit step runs hideCropControlView.
        override fun onCropSessionFinished(change: CropChange?) {
            if (change != null) {
                val command = CropCommand(change.before, change.after)
                draftManager.undoStack.add(command)
                draftManager.redoStack.clear()
                draftManager.notifyDraftState()
            }
            switchFeature(EditFeature.IDLE)
        }
    }

    /**
     * Resetting the inset to 0 and re-applying lets the image use the full height again.
     */
    private fun hideCropControlView() {
        val view = cropControlView ?: return
        cropControlView = null
        removeView(view)
        cropProcessor.bottomInset = 0
        cropProcessor.applyCropState()
    }

    // ====== 文字图层操作 ======

    private fun addTextLayer(info: TextLayerInfo) {
        // The text is rendered into a bitmap once. The TextLayerInfo stored in attachedTag is what
        // enterTextMode reads later to re-edit the layer.
        val bitmap = textGenerator.renderText(info)
        val layer = LayerView(context, floatLayerContainer).apply {
            showDelete = true
            attachedTag = info
            setImageBitmap(bitmap)
        }
        // computeTextInitialCenter returns null when the zoom layout has no layout yet, and
        // addLayer receives that null.
        floatLayerContainer.addLayer(layer, computeTextInitialCenter())
    }

    /**
     * Replaces the bitmap and tag in place, and resets the status to INIT so the layer leaves its
     * edit state.
     */
    private fun updateTextLayer(layer: LayerView, info: TextLayerInfo) {
        val bitmap = textGenerator.renderText(info)
        layer.attachedTag = info
        layer.setImageBitmap(bitmap)
        layer.status = LayerStatus.INIT
        layer.invalidate()
    }

    /**
     * Targets the horizontal center and 40% down the initial content rect, then converts to
     * content coordinates by subtracting the current rect's origin. Example: an initial rect with
     * top 100 and height 1000 gives a y of 500 before that subtraction.
     */
    private fun computeTextInitialCenter(): PointF? {
        val init = transformLayout.initContentLayout ?: return null
        val current = transformLayout.contentRect ?: return null
        val targetContentX = init.centerX().toFloat() - current.left
        val targetContentY = init.top + init.height() * 0.4f - current.top
        return PointF(targetContentX, targetContentY)
    }

    /**
     * An update or an add is chosen by editingTextLayer. Both paths end in IDLE, whose exit step
     * hides the editor.
     */
    override fun onTextInputConfirmed(textLayerInfo: TextLayerInfo) {
        val layer = editingTextLayer
        if (layer != null) {
            updateTextLayer(layer, textLayerInfo)
            editingTextLayer = null
        } else {
            addTextLayer(textLayerInfo)
        }
        switchFeature(EditFeature.IDLE)
    }

    /**
     * The edited layer goes back to INIT unchanged, so no edit state is left behind.
     */
    override fun onTextInputCancelled() {
        editingTextLayer?.let {
            it.status = LayerStatus.INIT
            it.invalidate()
        }
        editingTextLayer = null
        switchFeature(EditFeature.IDLE)
    }

    /**
     * All sizes are in dp and are converted with the display density where they are used; the
     * durations are in milliseconds.
     */
    private companion object {
        const val TOP_BUTTON_HEIGHT_DP = 40
        const val TOP_BAR_MARGIN_TOP_DP = 8
        const val TOP_BAR_HORIZONTAL_MARGIN_DP = 10
        const val FEATURE_BAR_HEIGHT_DP = 70
        const val FEATURE_BAR_BOTTOM_MARGIN_DP = 30
        const val BRUSH_TOOLBAR_HEIGHT_DP = 56
        const val CROP_BOTTOM_RESERVED_HEIGHT_DP = 100
        const val TOP_SCRIM_HEIGHT_DP = 120
        const val BOTTOM_SCRIM_HEIGHT_DP = 180
        const val ANIMATION_DURATION_MS = 200L
        const val SCRIM_END_ALPHA = 100
    }
}
