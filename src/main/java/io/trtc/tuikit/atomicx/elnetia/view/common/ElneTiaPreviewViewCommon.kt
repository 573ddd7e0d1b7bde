package io.trtc.tuikit.atomicx.elnetia.view.common

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import io.trtc.tuikit.albumpickercore.api.ElneTiaPreviewPagerView
import io.trtc.tuikit.albumpickercore.api.ElneTiaStore

/**
 * The part both preview styles share: lays the header at the top, the pager under it and the
 * bottom bar at the bottom of rootView, and shows or hides them.
 */
class ElneTiaPreviewViewCommon(
    private val rootView: FrameLayout,
    private val store: ElneTiaStore,
    private val headerView: View,
    private val bottomBar: View,
    showDeleteButton: Boolean = false,
) {
    val pagerView = ElneTiaPreviewPagerView(rootView.context, store, showDeleteButton)

    init {
        rootView.addView(pagerView, FrameLayout.LayoutParams(MATCH, MATCH))
        place(headerView, Gravity.TOP)
        place(bottomBar, Gravity.BOTTOM)
        // The thumbnail strip sits just above the bottom bar.
        pagerView.setThumbnailListBottomMargin(BOTTOM_BAR_HEIGHT_DP)
    }

    /**
     * A bar that set its own layout params (such as a fixed height) keeps them.
     */
    private fun place(view: View, gravity: Int) {
        val params = view.layoutParams as? FrameLayout.LayoutParams ?: FrameLayout.LayoutParams(MATCH, WRAP)
        params.gravity = gravity
        rootView.addView(view, params)
    }

    fun show() {
        rootView.visibility = View.VISIBLE
    }

    /**
     * Clearing the current media stops any video and tells the bars that nothing is previewed.
     */
    fun hide() {
        rootView.visibility = View.GONE
        store.updateCurrentPreviewMedia(null)
    }

    fun onEnterEditMode() {
        headerView.visibility = View.GONE
        bottomBar.visibility = View.GONE
    }

    fun onExitEditMode() {
        headerView.visibility = View.VISIBLE
        bottomBar.visibility = View.VISIBLE
    }

    companion object {
        const val BOTTOM_BAR_HEIGHT_DP = 56
        private const val MATCH = FrameLayout.LayoutParams.MATCH_PARENT
        private const val WRAP = FrameLayout.LayoutParams.WRAP_CONTENT
    }
}
