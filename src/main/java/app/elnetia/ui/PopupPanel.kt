/*
 * Drives a dropdown album list laid over a container. attach builds a full-size dim layer that
 * holds a tappable shade and a rounded panel wrapping the RecyclerView, and it must run before
 * show, hide or setAnchor can do anything. show places the shade and panel in the area below the
 * anchor, or in the fixed rect, then slides the list down from above and fades the shade in; hide
 * reverses both. The visible and animating flags gate these calls so that no transition starts
 * while another runs, and the completion callbacks clear animating when the slide ends.
 */
package app.elnetia.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.trtc.tuikit.albumpickercore.R
import io.trtc.tuikit.albumpickercore.api.AlbumListView
import io.trtc.tuikit.albumpickercore.api.AlbumListVisibilityListener
import io.trtc.tuikit.albumpickercore.api.ElneTiaCoreTheme
import io.trtc.tuikit.albumpickercore.api.ElneTiaStore
import io.trtc.tuikit.albumpickercore.api.DimensionUtils

class PopupPanel(
    val context: Context,
    val store: ElneTiaStore,
    val fixedRect: Rect?,
    val visibilityListener: AlbumListVisibilityListener
) {

    /**
     * These views stay null until attach runs, and show and hide return early while any of them is
     * null.
     */
    var contentContainer: FrameLayout? = null
    var anchorView: AlbumListView? = null
    var dimView: PopupDimView? = null
    var panelLayout: FrameLayout? = null
    @JvmField var recyclerView: RecyclerView? = null
    var maskView: View? = null
    /**
     * show and hide set this flag, and the slide's completion callback or cancelAnimations clears
     * it. While it is set, show and hide do nothing.
     */
    @JvmField var animating: Boolean = false
    var slideAnimator: ValueAnimator? = null
    var fadeAnimator: ValueAnimator? = null
    @JvmField var adapter: AlbumListAdapter? = null
    /**
     * This flips when a transition starts, not when it ends, so it holds the state being moved to.
     */
    @JvmField var visible: Boolean = false

    fun attach(container: FrameLayout) {
        contentContainer = container
        dimView = PopupDimView(this, context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            visibility = View.VISIBLE
            alpha = 0f
        }
        maskView = createMaskView().also { mask ->
            val bigRadius = ElneTiaCoreTheme.getInstance(context).bigRadius
            val bigRadiusPx = DimensionUtils.toPixels(context, dimension = bigRadius).toInt().toFloat()
            panelLayout = FrameLayout(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                clipChildren = true
                clipToPadding = true
                outlineProvider = RoundedOutlineProvider(bigRadiusPx)
                clipToOutline = true

                recyclerView = createRecyclerView().also {
                    adapter = AlbumListAdapter(AlbumClickHandler(this@PopupPanel))
                    it.adapter = adapter
                    addView(it)
                }
            }
        }
        // The shade is added first so the panel draws above it and takes taps inside its own
        // bounds.
        dimView!!.addView(maskView)
        dimView!!.addView(panelLayout)
        container.addView(dimView)
    }

    fun show() {
        val dimView = dimView ?: return
        val panelLayout = panelLayout ?: return
        val recyclerView = recyclerView ?: return
        val maskView = maskView ?: return
        // A call made while the list is still sliding is dropped, not queued.
        if (visible || animating) return
        visible = true
        animating = true
        visibilityListener.onVisibilityChanged(true)

        // Bounds are recomputed on every show, so a moved anchor or a resized container is picked
        // up. A null argument falls back to the stored anchor.
        val anchorRect = getAlbumListRect(null)
        val anchorHeight = anchorRect.height()
        applyBounds(maskView, anchorRect)
        applyBounds(panelLayout, anchorRect)

        maskView.alpha = 0f

        (recyclerView.layoutParams as FrameLayout.LayoutParams).apply {
            height = ViewGroup.LayoutParams.MATCH_PARENT
            recyclerView.layoutParams = this
        }
        // Start above the visible area and slide down into place
        recyclerView.translationY = -anchorHeight.toFloat()
        // The dim layer becomes opaque at once and only the shade's alpha is animated;
        // HideCompletion sets the layer back to 0.
        dimView.alpha = 1f

        animateSlide(recyclerView, -anchorHeight.toFloat(), 0f, ShowCompletion(this))
        animateFade(maskView, 0f, 1f)
    }

    fun hide() {
        val dimView = dimView ?: return
        val panelLayout = panelLayout ?: return
        val recyclerView = recyclerView ?: return
        val maskView = maskView ?: return
        if (!visible || animating) return
        visible = false
        animating = true
        visibilityListener.onVisibilityChanged(false)
        // The list slides up by the panel's current height, which applyBounds set to the height of
        // the list area.
        animateSlide(recyclerView, 0f, -panelLayout.height.toFloat(), HideCompletion(dimView, recyclerView, this))
        // The fade starts from the shade's current alpha rather than assuming 1.
        animateFade(maskView, maskView.alpha, 0f)
    }

    fun cancelAnimations() {
        slideAnimator?.cancel()
        slideAnimator = null
        fadeAnimator?.cancel()
        fadeAnimator = null
        // Cancelling a started slide also fires its end listener, so its completion callback runs
        // too; animating is cleared here in every case.
        animating = false
    }

    fun setAnchor(anchor: AlbumListView) {
        anchorView = anchor
        // The work is posted so the anchor's screen position and height are read after the pending
        // layout pass.
        anchor.post {
            panelLayout?.let { panel ->
                maskView?.let { mask ->
                    val rect = getAlbumListRect(anchor)
                    applyBounds(mask, rect)
                    applyBounds(panel, rect)
                }
            }
        }
    }

    // The list area starts right below the anchor view, unless a fixed rect was given
    fun getAlbumListRect(anchor: View?): Rect {
        // A fixed rect wins over any anchor and is returned as the same instance. applyBounds only
        // reads it.
        if (fixedRect != null) return fixedRect
        val container = contentContainer ?: run {
            Log.w("AlbumListPopupPanel", "getAlbumListRect: contentContainer is null")
            // Applying this empty Rect gives the views zero size.
            return Rect()
        }
        // An explicit anchor wins over the stored one. With neither, top stays 0 and the list
        // covers the whole container.
        val target = anchor ?: anchorView
        var top = 0
        if (target != null) {
            val anchorLocation = IntArray(2)
            val containerLocation = IntArray(2)
            target.getLocationOnScreen(anchorLocation)
            container.getLocationOnScreen(containerLocation)
            // Example: an anchor at screen y 200 with height 100, in a container at screen y 80,
            // gives top 300 - 80 = 220, so the list runs from 220 to the container's bottom.
            top = anchorLocation[1] + target.height - containerLocation[1]
        }
        return Rect(0, top, container.width, container.height)
    }

    fun createMaskView(): View = View(context).apply {
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        setBackgroundColor(ContextCompat.getColor(context, R.color.album_picker_shadow_color))
        // Tapping the shade outside the panel closes the list.
        setOnClickListener { hide() }
    }

    fun createRecyclerView(): RecyclerView = RecyclerView(context).apply {
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        layoutManager = LinearLayoutManager(context)
        setBackgroundColor(ElneTiaCoreTheme.getInstance(context).backgroundColor)
        isNestedScrollingEnabled = false
        clipToPadding = false
        // Keep the parent from intercepting the list's touch events
        setOnTouchListener { v, _: MotionEvent -> v.parent?.requestDisallowInterceptTouchEvent(true); false }
        ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
            v.setPadding(0, 0, 0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom)
            insets
        }
    }

    fun animateSlide(target: RecyclerView, fromY: Float, toY: Float, endAction: () -> Unit) {
        // Cancelling the earlier slide runs its end callback before the new slide starts.
        slideAnimator?.cancel()
        slideAnimator = ValueAnimator.ofFloat(fromY, toY).apply {
            duration = 300L
            addUpdateListener { target.translationY = it.animatedValue as Float }
            // The end callback runs on both a normal finish and a cancel.
            addListener(AnimatorEndAdapter(endAction))
            start()
        }
    }

    fun animateFade(target: View, fromAlpha: Float, toAlpha: Float) {
        fadeAnimator?.cancel()
        fadeAnimator = ValueAnimator.ofFloat(fromAlpha, toAlpha).apply {
            duration = 300L
            addUpdateListener { target.alpha = it.animatedValue as Float }
            start()
        }
    }

    companion object {
        /**
         * The view must already have FrameLayout.LayoutParams. The rect becomes the left and top
         * margins plus an exact size, so its right and bottom come only from width and height.
         */
        fun applyBounds(view: View, rect: Rect) {
            (view.layoutParams as FrameLayout.LayoutParams).apply {
                leftMargin = rect.left
                topMargin = rect.top
                width = rect.width()
                height = rect.height()
            }
            // Changing the params object in place does not trigger layout on its own, so
            // requestLayout is needed here.
            view.requestLayout()
        }
    }
}
