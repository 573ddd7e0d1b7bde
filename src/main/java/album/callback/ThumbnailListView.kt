package album.callback

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.trtc.tuikit.albumpickercore.R
import io.trtc.tuikit.albumpickercore.api.DimensionUtils
import io.trtc.tuikit.albumpickercore.api.SelectedMediaItem

/**
 * A horizontal RecyclerView that shows the currently selected media as a row of
 * thumbnails. Clicking a thumbnail dispatches a "thumbnail click" event; when
 * [showDeleteButton] is true an overlay with a trash icon is also rendered and
 * surfaces a "delete" event.
 */
public class ThumbnailListView(
    context: Context,
    val showDeleteButton: Boolean,
    val listener: AlbumMediaClickListener?,
) : RecyclerView(context) {

    /**
     * The adapter holds a reference to this view for its context, listener and showDeleteButton,
     * so it must be created with this instance.
     */
    private val adapter: ThumbnailAdapter = ThumbnailAdapter(this)

    init {
        val verticalPadding = context.resources.getDimensionPixelSize(R.dimen.spacing_16)
        val horizontalPadding = context.resources.getDimensionPixelSize(R.dimen.spacing_8)
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        // With clipToPadding and clipChildren turned off, items can scroll into the padding area
        // instead of being cut off at its edge.
        clipToPadding = false
        clipChildren = false
        setAdapter(adapter)
        visibility = View.GONE
    }

    public fun setItems(items: List<SelectedMediaItem>, highlightId: String) {
        // An empty list only hides the view. The adapter keeps its previous items and highlightId.
        if (items.isEmpty()) {
            visibility = View.GONE
            return
        }
        visibility = View.VISIBLE
        adapter.items = items
        adapter.highlightId = highlightId
        adapter.notifyDataSetChanged()
        // The scroll is posted so it runs after the layout pass that notifyDataSetChanged
        // triggers. Before that pass, the visible positions are stale.
        post {
            scrollToMedia(highlightId)
        }
    }

    /**
     * Moves the highlight that setItems sets to the item with this media id.
     */
    public fun setHighlight(mediaId: String) {
        adapter.highlightId = mediaId
        adapter.notifyDataSetChanged()
    }

    public fun setBottomMargin(marginDp: Int) {
        // The margin is applied only when the parent uses FrameLayout params. In any other case it
        // is silently ignored.
        val params = layoutParams as? FrameLayout.LayoutParams ?: return
        params.bottomMargin = DimensionUtils.toPixels(context, dimension = marginDp).toInt()
        layoutParams = params
    }

    public fun scrollToMedia(mediaId: String) {
        val index = adapter.items.indexOfFirst { it.media.id == mediaId }
        if (index < 0) return
        val layoutManager = layoutManager as? LinearLayoutManager ?: return
        // Only fully visible items count as shown, so a partly cut-off highlighted item still
        // scrolls into view. Both positions are NO_POSITION (-1) when nothing is fully visible.
        val first = layoutManager.findFirstCompletelyVisibleItemPosition()
        val last = layoutManager.findLastCompletelyVisibleItemPosition()
        when {
            index < first -> smoothScrollToPosition(index)
            index > last -> smoothScrollToPosition(index)
            else -> {
                // already visible, no scroll needed
            }
        }
    }
}
