/*
 * Shows a full-screen media pager with a thumbnail strip laid over its bottom edge, both kept in
 * step with the shared store. Page swipes write the shown media into the store and highlight its
 * thumbnail, thumbnail taps move the pager, and delete taps toggle selection and shrink the
 * preview list. While the view is attached to a window, three coroutine jobs collect the store's
 * preview list, current media and selection and refresh the pager or the strip. Detaching cancels
 * those jobs and stops the adapter's video players, and observing starts only when the view's
 * context is a LifecycleOwner.
 */
package io.trtc.tuikit.albumpickercore.api

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import album.callback.AlbumMediaClickListener
import album.callback.MediaPagerAdapter
import album.callback.ThumbnailListView
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Preview pager view for ElneTia.
 * Integrates ViewPager2 (media display) and ThumbnailListView (thumbnail strip).
 */
class ElneTiaPreviewPagerView(
    context: Context,
    private val store: ElneTiaStore,
    showDeleteButton: Boolean = false
) : FrameLayout(context) {

    /**
     * Re-read from the store on each access rather than cached, so callbacks see whatever state
     * object the store holds at that moment.
     */
    private val state: ElneTiaState
        get() = store.state

    /**
     * Both views are built during property initialization, before init adds them; the pager is
     * added first, so the strip draws on top of it.
     */
    private val mediaViewPager: ViewPager2 = createMediaViewPager()
    private val thumbnailListView: ThumbnailListView = createThumbnailListView(showDeleteButton)

    /**
     * The jobs are kept so a later startObserving or a detach can cancel them, leaving each flow
     * with at most one collector.
     */
    private var previewMediasJob: Job? = null
    private var currentPreviewMediaJob: Job? = null
    private var selectedMediasJob: Job? = null

    /**
     * Replaced only when the preview sequence changes; otherwise it is kept so changed items can
     * be rebound in place.
     */
    internal var pagerAdapter: MediaPagerAdapter? = null

    init {
        addView(mediaViewPager)
        addView(thumbnailListView)
    }

    private fun createMediaViewPager(): ViewPager2 {
        val pager = ViewPager2(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
        }
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // A position outside the list gives null, which clears the current media and
                // passes an empty id to the strip.
                val media = state.previewMedias.value.getOrNull(position)
                store.updateCurrentPreviewMedia(media)
                // Update thumbnail highlight and scroll
                val mediaId = media?.id ?: ""
                thumbnailListView.setHighlight(mediaId)
                thumbnailListView.scrollToMedia(mediaId)
            }
        })
        return pager
    }

    private fun createThumbnailListView(showDeleteButton: Boolean): ThumbnailListView {
        return ThumbnailListView(context, showDeleteButton, object : AlbumMediaClickListener {
            override fun onThumbnailClick(media: AlbumMediaModel) {
                val medias = state.previewMedias.value
                val index = medias.indexOfFirst { it.id == media.id }
                if (index >= 0) {
                    mediaViewPager.setCurrentItem(index, true)
                }
            }

            override fun onDeleteClick(media: AlbumMediaModel) {
                val medias = state.previewMedias.value
                val pos = medias.indexOfFirst { it.id == media.id }
                // Selection is toggled even when the media is missing from the preview list; the
                // list is trimmed only when its id is found.
                store.toggleMediaSelection(media)
                if (pos >= 0) {
                    val updatedList = medias.toMutableList().apply { removeAt(pos) }
                    // The media shown stays when another one is deleted. Otherwise this clamps to
                    // the new last item when the deleted one was last, e.g. deleting index 4 of 5
                    // gives 4.coerceAtMost(3) = 3. An emptied list gives -1, getOrNull returns
                    // null and the current media is cleared.
                    val newIndex = pos.coerceAtMost(updatedList.size - 1)
                    val newMedia = updatedList.firstOrNull { it.id == state.currentPreviewMedia.value?.id }
                        ?: updatedList.getOrNull(newIndex)
                    // The current media is written before the list, so the list's refresh already
                    // finds the new current media when it picks its start page.
                    store.updateCurrentPreviewMedia(newMedia)
                    store.updatePreviewMedias(updatedList)
                }
            }
        }).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                // Pins the strip to the bottom of the full-height pager.
                gravity = Gravity.BOTTOM
            }
        }
    }

    /**
     * Check if two media lists have the same items in the same order by comparing IDs.
     */
    private fun isSameMediaSequence(list1: List<AlbumMediaModel>, list2: List<AlbumMediaModel>): Boolean {
        // Only ids are compared, so a list holding new objects with the same ids in the same order
        // counts as unchanged and is updated in place.
        if (list1.size != list2.size) return false
        for (i in list1.indices) {
            if (list1[i].id != list2[i].id) return false
        }
        return true
    }

    /**
     * Scroll ViewPager to a specific media, without scroll animation.
     */
    internal fun navigateToMedia(media: AlbumMediaModel) {
        val medias = state.previewMedias.value
        if (medias.isEmpty()) return
        val index = medias.indexOfFirst { it.id == media.id }
        // An unknown id leaves the page unchanged, and no jump is made when the pager already
        // shows that item.
        if (index >= 0 && index != mediaViewPager.currentItem) {
            mediaViewPager.setCurrentItem(index, false)
        }
    }

    private fun startObserving() {
        // Without a LifecycleOwner context nothing is collected, and the view never refreshes from
        // the store.
        val owner = context as? LifecycleOwner ?: return

        // Cancels jobs from an earlier attach before launching new ones.
        stopObserving()

        previewMediasJob = owner.lifecycleScope.launch {
            // The emitted value is ignored; updatePreviewPager rereads the state when it runs.
            state.previewMedias.collectLatest {
                updatePreviewPager()
            }
        }

        currentPreviewMediaJob = owner.lifecycleScope.launch {
            state.currentPreviewMedia.collectLatest { media ->
                if (media != null) {
                    navigateToMedia(media)
                } else {
                    // A cleared current media stops every video player the adapter holds.
                    pagerAdapter?.videoViews?.forEach { it.stopPlayer() }
                }
            }
        }

        selectedMediasJob = owner.lifecycleScope.launch {
            state.selectedMedias.collectLatest {
                updateThumbnailList()
            }
        }
    }

    private fun stopObserving() {
        previewMediasJob?.cancel()
        currentPreviewMediaJob?.cancel()
        selectedMediasJob?.cancel()
        previewMediasJob = null
        currentPreviewMediaJob = null
        selectedMediasJob = null
        // Playback is stopped here too, so leaving the window also halts video.
        pagerAdapter?.videoViews?.forEach { it.stopPlayer() }
    }

    /**
     * Update the preview pager with current media list.
     */
    internal fun updatePreviewPager() {
        val medias = state.previewMedias.value
        // An empty list returns early and leaves the previous adapter and pages in place.
        if (medias.isEmpty()) return

        val current = state.currentPreviewMedia.value
        // Example: a current media at index 2 gives start page 2, while a null or absent current
        // media gives 0.
        val startIndex = if (current != null) {
            val idx = medias.indexOfFirst { it.id == current.id }
            if (idx >= 0) idx else 0
        } else {
            0
        }

        val adapter = pagerAdapter
        // A missing adapter or a changed id sequence builds a new adapter and jumps to the start
        // page without animation.
        if (adapter == null || !isSameMediaSequence(adapter.items.toList(), medias)) {
            val newAdapter = MediaPagerAdapter(medias)
            pagerAdapter = newAdapter
            mediaViewPager.adapter = newAdapter
            mediaViewPager.setCurrentItem(startIndex, false)
        } else {
            val oldList = adapter.items
            adapter.items = medias
            if (oldList.size != medias.size) {
                adapter.notifyDataSetChanged()
            } else {
                // Only pages whose object or editedBitmap reference changed are rebound; for
                // example, an edited photo replaced at index 1 rebinds only page 1.
                for (i in medias.indices) {
                    if (oldList[i] !== medias[i] || oldList[i].editedBitmap !== medias[i].editedBitmap) {
                        adapter.notifyItemChanged(i)
                    }
                }
            }
        }
    }

    /**
     * Update thumbnail list from selected media.
     */
    internal fun updateThumbnailList() {
        val selected = state.selectedMedias.value
        // An empty id is passed when nothing is current.
        val currentMediaId = state.currentPreviewMedia.value?.id ?: ""
        thumbnailListView.setItems(selected, currentMediaId)
    }

    /**
     * Set the alpha and translation of the thumbnail list.
     */
    fun animateThumbnailListVisibility(alpha: Float, translationY: Float) {
        // Applies the values at once, with no animator of its own.
        thumbnailListView.alpha = alpha
        thumbnailListView.translationY = translationY
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startObserving()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopObserving()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // This also runs for visibility changes of ancestors, and any state other than VISIBLE
        // stops the video players.
        if (visibility != View.VISIBLE) {
            pagerAdapter?.videoViews?.forEach { it.stopPlayer() }
        }
    }

    fun setThumbnailListBottomMargin(bottomMarginDp: Int) {
        thumbnailListView.setBottomMargin(bottomMarginDp)
    }
}
