/*
 * Shows, for the media being previewed, its 1-based place among the selected items not pending
 * removal, or an empty ring when it is not among them. startObserving combines the current preview
 * media with the selection, so the number follows both page changes and selection changes. Taps
 * act in two ways: in selection preview an already selected item only has its pending flag
 * flipped, and otherwise the store toggles selection and any failure is shown. stopObserving
 * commits the flags, so unticked items leave the selection only when it is called.
 */
package io.trtc.tuikit.atomicx.elnetia.view.likewechat

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import io.trtc.tuikit.albumpickercore.api.ElneTiaCoreTheme
import io.trtc.tuikit.albumpickercore.api.ElneTiaStore
import io.trtc.tuikit.albumpickercore.api.SelectedMediaItem
import io.trtc.tuikit.atomicx.elnetia.R
import io.trtc.tuikit.atomicx.elnetia.util.ElneTiaUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Preview top bar: back at the start, and at the end the current media's selection toggle with
 * its number in the selection. When previewing the selection, unticking only marks the item as
 * pending removal (it stays in the strip), and the marks are applied when observing stops.
 */
class WeChatPreviewHeaderView(
    context: Context,
    private val store: ElneTiaStore,
    private val onClose: () -> Unit,
) : FrameLayout(context) {

    /**
     * Set by the owner before the header is shown, and read in toggleCurrent to choose between
     * marking and really toggling.
     */
    var previewFromSelection = false

    private val theme = ElneTiaCoreTheme.getInstance(context)
    private var observerJob: Job? = null

    internal val selectToggle = TextView(context).apply {
        gravity = Gravity.CENTER
        textSize = theme.smallFontSize
        setTextColor(theme.darkTextColor)
        setOnClickListener { toggleCurrent() }
    }

    init {
        val size = ElneTiaUtil.dpToPx(context, 24)
        val padding = ElneTiaUtil.dpToPx(context, 16)
        setPadding(padding, 0, padding, 0)
        minimumHeight = ElneTiaUtil.dpToPx(context, 44)
        setBackgroundColor(theme.darkBackground)
        addView(ImageView(context).apply {
            setImageResource(R.drawable.album_picker_ic_back)
            setColorFilter(theme.darkTextColor)
            setOnClickListener { onClose() }
        }, LayoutParams(size, size, Gravity.START or Gravity.CENTER_VERTICAL))
        addView(selectToggle, LayoutParams(size, size, Gravity.END or Gravity.CENTER_VERTICAL))
    }

    fun startObserving() {
        // Falls back to the context as owner when the view tree has none yet; with neither,
        // nothing is observed.
        val owner = ViewTreeLifecycleOwner.get(this) ?: context as? LifecycleOwner ?: return
        observerJob?.cancel()
        observerJob = owner.lifecycleScope.launch {
            store.state.currentPreviewMedia.combine(store.state.selectedMedias) { media, selected ->
                val active = selected.filter { !it.isPendingRemoval }
                // Counts among active items only. For [A, B pending, C] with C current, the index
                // is 1 and the toggle shows "2". A null or unselected media gives -1.
                active.indexOfFirst { it.media.id == media?.id }
            }.collect { index -> updateToggle(index) }
        }
    }

    fun stopObserving() {
        observerJob?.cancel()
        observerJob = null
        // Read after the job is cancelled, so no collector redraws while the pending marks are
        // committed.
        val selected = store.state.selectedMedias.value
        // Writes only when something is marked, so a plain close causes no new selection emission.
        if (selected.any { it.isPendingRemoval }) {
            store.updateSelectedMedias(selected.filter { !it.isPendingRemoval })
        }
    }

    private fun updateToggle(index: Int) {
        // An index of -1 gives empty text and a 1.5 dp outline instead of a filled circle.
        selectToggle.text = if (index >= 0) (index + 1).toString() else ""
        selectToggle.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            if (index >= 0) setColor(theme.currentPrimaryColor)
            else setStroke(ElneTiaUtil.dpToPx(context, 1.5f), theme.darkTextColor)
        }
    }

    private fun toggleCurrent() {
        val media = store.state.currentPreviewMedia.value ?: return
        val selected = store.state.selectedMedias.value
        // This index is over the full list, pending items included, because set() below replaces
        // the item at that position.
        val index = selected.indexOfFirst { it.media.id == media.id }
        // Replacing in place keeps the item's order. Ticking a pending item again clears its mark,
        // so the number reappears.
        if (previewFromSelection && index >= 0) {
            val item = selected[index]
            store.updateSelectedMedias(selected.toMutableList().apply {
                set(index, SelectedMediaItem(item.media, !item.isPendingRemoval))
            })
        } else {
            // The result of toggleMediaSelection goes to showSelectionFailed together with the
            // config.
            ElneTiaUtil.showSelectionFailed(context, store.toggleMediaSelection(media), store.config)
        }
    }
}
