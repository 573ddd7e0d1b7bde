/*
 * Shows album media in a RecyclerView grid, with a fast scroller drawn over it, and keeps both in
 * step with two flows from the store while the view is attached. On attach, startObserving
 * launches two coroutines in the lifecycle owner's scope. One replaces the adapter's item list
 * when the current album emits. The other compares old and new selections and edited bitmaps so
 * that only the affected cells are notified. Taps reach the adapter's event listener, which
 * forwards camera and media taps to Listener and sends select taps to the store. When the camera
 * cell is shown it takes adapter position 0, so every item index is one less than its adapter
 * position.
 */
package io.trtc.tuikit.albumpickercore.api

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import albumgrid.FastScroller
import albumgrid.ImageGridEventListener
import albumgrid.MediaDiffCallback
import albumgrid.MediaGridAdapter
import albumgrid.ScrollDateProvider
import io.trtc.tuikit.albumpickercore.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class ElneTiaMediaGridView(
    context: Context,
    private val store: ElneTiaStore,
    private val config: ElneTiaMediaGridConfig = ElneTiaMediaGridConfig(),
    private val listener: Listener? = null,
) : FrameLayout(context) {

    interface Listener {
        fun onCameraClick()
        fun onMediaClick(mediaModel: AlbumMediaModel)
        fun onSelectionFailed(result: MediaSelectionResult)
    }

    /**
     * Compared with each emitted album's name to tell a switch to a different album from an update
     * of the same one.
     */
    private var currentAlbumName: String = ""

    private val imageGridAdapter: MediaGridAdapter = createImageGridAdapter()
    private val recyclerView: RecyclerView = createRecyclerView()

    init {
        recyclerView.adapter = imageGridAdapter
        addView(recyclerView)
    }

    /**
     * Declared after recyclerView because property initializers and init blocks run in text order
     * and createFastScroller passes recyclerView. Being added second, it draws above the grid.
     */
    private val fastScroller: FastScroller = createFastScroller()

    /**
     * Both jobs are set only by startObserving and cleared by stopObserving.
     */
    private var currentAlbumJob: Job? = null
    private var selectedMediasJob: Job? = null

    init {
        addView(fastScroller)
    }

    private fun createFastScroller(): FastScroller {
        val scrollDateProvider = object : ScrollDateProvider {
            override fun getDateForPosition(position: Int): Long {
                // Converts an adapter position to an item index by removing the camera offset.
                // With the camera shown, position 0 gives -1 and returns 0L, and position 5 reads
                // items[4]. Out-of-range positions also return 0L.
                var adjustedPosition = position
                if (imageGridAdapter.showCamera) {
                    adjustedPosition--
                }
                if (adjustedPosition < 0 || adjustedPosition >= imageGridAdapter.items.size) {
                    return 0L
                }
                return imageGridAdapter.items[adjustedPosition].dateModified
            }
        }
        return FastScroller(context, recyclerView, scrollDateProvider).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
            )
        }
    }

    private fun createImageGridAdapter(): MediaGridAdapter {
        return MediaGridAdapter(
            config.showsCameraItem,
            config.tapToSelect,
            object : ImageGridEventListener {
                override fun onCameraClick() {
                    listener?.onCameraClick()
                }

                override fun onImageClick(mediaModel: AlbumMediaModel) {
                    listener?.onMediaClick(mediaModel)
                }

                // Only the store is changed here; the cell's checked state is redrawn later, when
                // the selectedMedias flow emits.
                override fun onSelectClick(mediaModel: AlbumMediaModel) {
                    val result = store.toggleMediaSelection(mediaModel)
                    if (result != MediaSelectionResult.SUCCESS) {
                        listener?.onSelectionFailed(result)
                    }
                }
            }
        )
    }

    private fun createRecyclerView(): RecyclerView {
        val recyclerView = RecyclerView(context)

        recyclerView.apply {
            val spacing = context.resources.getDimensionPixelSize(R.dimen.spacing_2)

            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
            )

            setBackgroundColor(ElneTiaCoreTheme.getInstance(context).backgroundColor)

            layoutManager = GridLayoutManager(context, config.itemsPerRow)
            clipToPadding = false
            itemAnimator = null
            isVerticalScrollBarEnabled = false

        // Performance optimizations for smooth scrolling
        setHasFixedSize(true)
        // Keeps about four rows of views cached off screen; the pool below holds six rows of view
        // type 1.
        setItemViewCacheSize(config.itemsPerRow * 4)  // Increase cache size
        recycledViewPool.setMaxRecycledViews(1, config.itemsPerRow * 6)

            addItemDecoration(GridSpacingDecoration(config.itemsPerRow, spacing))
        }

        return recyclerView
    }

    class GridSpacingDecoration(
        private val spanCount: Int,
        private val spacing: Int,
    ) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // Calculate spacing for each column
            val position = parent.getChildAdapterPosition(view)
            // The position is the adapter position, so the camera cell counts as the first column.
            val column = position % spanCount

            // Distribute spacing evenly
            outRect.left = column * spacing / spanCount
            outRect.right = spacing - (column + 1) * spacing / spanCount
            // Add bottom spacing for all items
            outRect.bottom = spacing
        }
    }

    companion object {
        /**
         * Albums with fewer items than this leave the fast scroller disabled.
         */
        private const val MIN_MEDIA_COUNT_FOR_FAST_SCROLLER = 30
    }

    private fun startObserving() {
        // Without a lifecycle owner nothing is observed until the next attach.
        val lifecycleOwner = ViewTreeLifecycleOwner.get(this) ?: return
        // Cancels any earlier collectors so that a second attach does not leave two of them
        // updating the adapter.
        stopObserving()
        
        // collectLatest drops an unfinished update when a newer album value arrives.
        currentAlbumJob = lifecycleOwner.lifecycleScope.launch {
            (store.state.currentAlbum)
                .collectLatest { album ->
                    val isSameAlbum = album.name == currentAlbumName
                    // On a switch the list scrolls to the top and is reloaded in full below, with
                    // no diffing against the previous album.
                    if (!isSameAlbum) {
                        currentAlbumName = album.name
                        recyclerView.scrollToPosition(0)
                    }
                    fastScroller.setScrollerEnabled(album.mediaModels.size >= MIN_MEDIA_COUNT_FOR_FAST_SCROLLER)

                    val mediaModels = album.mediaModels

                    if (isSameAlbum) {
                        val oldSize = imageGridAdapter.items.size
                        val newSize = mediaModels.size

                        // If list sizes differ significantly, use notifyDataSetChanged
                        val sizeDiffRatio = if (oldSize == 0 || newSize == 0) 0f else {
                            val diff = if (oldSize > newSize) oldSize - newSize else newSize - oldSize
                            diff.toFloat() / maxOf(oldSize, newSize)
                        }
                        val shouldUseDataSetChanged = oldSize == 0 || newSize == 0 || sizeDiffRatio > 0.5f

                        if (shouldUseDataSetChanged) {
                            // Large changes: use notifyDataSetChanged
                            imageGridAdapter.items = mediaModels
                            imageGridAdapter.notifyDataSetChanged()
                        } else {
                            // Small changes: use DiffUtil
                            val diffResult = DiffUtil.calculateDiff(
                                MediaDiffCallback(
                                    oldList = imageGridAdapter.items,
                                    newList = mediaModels,
                                    cameraOffset = if (imageGridAdapter.showCamera) 1 else 0
                                )
                            )
                            // The new list must be in place before the updates are dispatched, so
                            // that the rebinds it triggers read the new items. The camera offset
                            // given to the callback shifts the diff's positions to match the
                            // adapter.
                            imageGridAdapter.items = mediaModels
                            diffResult.dispatchUpdatesTo(imageGridAdapter)
                        }
                    } else {
                        imageGridAdapter.items = mediaModels
                        imageGridAdapter.notifyDataSetChanged()
                    }
                }
        }

        selectedMediasJob = lifecycleOwner.lifecycleScope.launch {
            (store.state.selectedMedias)
                .collectLatest { selectedMedias ->
                    val oldSelectedIds = imageGridAdapter.selectedItems.map { it.media.id }.toSet()
                    val newSelectedIds = selectedMedias.map { it.media.id }.toSet()

                    val oldBitmaps = imageGridAdapter.selectedItems.associate { it.media.id to it.media.editedBitmap }
                    val newBitmaps = selectedMedias.associate { it.media.id to it.media.editedBitmap }

                    imageGridAdapter.selectedItems = selectedMedias

                    // The symmetric difference gives the items that were just selected or just
                    // unselected.
                    val changedSelectionIds = oldSelectedIds.subtract(newSelectedIds) + newSelectedIds.subtract(oldSelectedIds)

                    // Bitmaps are compared by reference and only for ids in the new selection, so
                    // a replaced edit counts as a change even when the images are equal.
                    val changedEditIds = newBitmaps.keys.filter {
                        oldBitmaps[it] !== newBitmaps[it]
                    }.toSet()

                    if (changedSelectionIds.isNotEmpty() || changedEditIds.isNotEmpty()) {
                        // When anything was unselected, every still-selected item is refreshed as
                        // well, not only the toggled ones.
                        val unselectedIds = oldSelectedIds.subtract(newSelectedIds)
                        val allChangedIds = if (unselectedIds.isNotEmpty()) {
                            changedSelectionIds + newSelectedIds
                        } else {
                            changedSelectionIds
                        }

                        val cameraOffset = if (imageGridAdapter.showCamera) 1 else 0

                        // Scans the whole grid, because the ids must be mapped to indices. Each
                        // payload goes with notifyItemChanged so the adapter can rebind only that
                        // part of the cell.
                        imageGridAdapter.items.forEachIndexed { index, mediaModel ->
                            val shouldUpdateSelection = allChangedIds.contains(mediaModel.id)
                            val shouldUpdateEditedImage = changedEditIds.contains(mediaModel.id)

                            if (shouldUpdateEditedImage) {
                                imageGridAdapter.notifyItemChanged(index + cameraOffset, "edited")
                            }

                            if (shouldUpdateSelection) {
                                imageGridAdapter.notifyItemChanged(index + cameraOffset, "selection")
                            }
                        }
                    }
                }
        }
    }

    private fun stopObserving() {
        // Jobs are cancelled and nulled so that a later startObserving starts from a clean state.
        currentAlbumJob?.cancel()
        currentAlbumJob = null
        
        selectedMediasJob?.cancel()
        selectedMediasJob = null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Observation runs only while the view is in a window; detaching stops both collectors.
        startObserving()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopObserving()
    }
}
