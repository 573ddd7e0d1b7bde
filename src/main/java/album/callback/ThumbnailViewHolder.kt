/*
 * Fills one thumbnail cell from a SelectedMediaItem and sends its clicks to the strip's listener.
 * bind picks the picture source and toggles the duration label and edit mark, then calls
 * updateSelection. updateSelection can also run on its own to refresh the highlight border, the
 * delete layer and the pending-removal overlay. The highlight is read from adapter.highlightId and
 * the listener from adapter.host, so both must be set before binding. Click handlers are replaced
 * on every bind because recycled holders show different items.
 */
package album.callback

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.layout.StatusBarHelper
import com.bumptech.glide.Glide
import io.trtc.tuikit.albumpickercore.api.ElneTiaCoreTheme
import io.trtc.tuikit.albumpickercore.api.ElneTiaMediaType
import io.trtc.tuikit.albumpickercore.api.DimensionUtils
import io.trtc.tuikit.albumpickercore.api.SelectedMediaItem
import kotlin.math.ceil

/**
 * Thumbnail ViewHolder for the "selected media" strip.
 *
 * Edited media show their edited bitmap, and a small edit indicator is drawn
 * in the corner to signal this to the user.
 */
class ThumbnailViewHolder(
    val adapter: ThumbnailAdapter,
    itemView: FrameLayout,
    val thumbnailView: ImageView,
    val durationLabel: TextView,
    val overlay: View,
    val editedMark: ImageView,
    val deleteContainer: FrameLayout?,
) : RecyclerView.ViewHolder(itemView) {

    fun bind(item: SelectedMediaItem) {
        val host = adapter.host
        val ctx = host.context

        // Edited media show the edited bitmap; everything else is loaded from its uri.
        val editedBitmap = item.media.editedBitmap
        if (editedBitmap != null) {
            // Cancels any Glide load still pending for this recycled ImageView. Without this, that
            // load could finish later and replace the edited bitmap.
            Glide.with(ctx).clear(thumbnailView)
            thumbnailView.setImageBitmap(editedBitmap)
        } else {
            // Decoded at 200 by 200 and center-cropped for the small cell.
            Glide.with(ctx)
                .load(item.media.uri)
                .override(200, 200)
                .centerCrop()
                .into(thumbnailView)
        }

        // Duration label for videos.
        if (item.media.type == ElneTiaMediaType.VIDEO) {
            durationLabel.visibility = View.VISIBLE
            durationLabel.text = StatusBarHelper.formatDuration(item.media.duration)
        } else {
            durationLabel.visibility = View.GONE
        }

        // Edit indicator. Hidden when the item has no edit.
        editedMark.visibility = if (item.media.editedBitmap != null) View.VISIBLE else View.GONE

        updateSelection(item)

        itemView.setOnClickListener { dispatchThumbnailClick(host, item, it) }
        deleteContainer?.setOnClickListener { dispatchDeleteClick(host, item, it) }
    }

    fun updateSelection(item: SelectedMediaItem) {
        val context = adapter.host.context
        // Only the item whose media id equals highlightId gets the border and the delete layer.
        val isOpened = item.media.id == adapter.highlightId
        // toInt followed by toFloat drops the fraction, so 6.6 px becomes 6.0.
        val cornerRadiusPx = DimensionUtils.toPixels(
            context,
            dimension = ElneTiaCoreTheme.getInstance(context).smallRadius,
        ).toInt().toFloat()
        // Rounded up to whole pixels: 1.5 dp at density 3 is 4.5 px and becomes 5, and at density
        // 2 it is exactly 3.
        val strokeWidthPx = ceil(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, SELECTED_STROKE_WIDTH_DP,
                context.resources.displayMetrics,
            ).toDouble(),
        ).toInt()

        if (isOpened) {
            // Padding equal to the stroke width keeps the children inside the border, so the
            // picture does not draw over it.
            itemView.setPadding(
                strokeWidthPx,
                strokeWidthPx,
                strokeWidthPx,
                strokeWidthPx
            )
            val drawable = GradientDrawable().apply {
                setStroke(strokeWidthPx, Color.WHITE)
                cornerRadius = cornerRadiusPx
            }
            itemView.background = drawable
            // Both branches reset the margins and request a layout, so the layer always fills the
            // cell's padded area.
            deleteContainer?.run {
                (layoutParams as? FrameLayout.LayoutParams)?.let { params ->
                    params.setMargins(0, 0, 0, 0)
                }
                requestLayout()
                visibility = View.VISIBLE
            }
        } else {
            // Clears the padding and background left by a previous highlighted item when a
            // recycled holder binds an unhighlighted one.
            itemView.setPadding(0, 0, 0, 0)
            itemView.background = null
            deleteContainer?.run {
                (layoutParams as? FrameLayout.LayoutParams)?.let { params ->
                    params.setMargins(0, 0, 0, 0)
                }
                requestLayout()
                visibility = View.GONE
            }
        }
        // Overlay marks items that are pending removal.
        overlay.visibility = if (item.isPendingRemoval) View.VISIBLE else View.GONE
    }

    private fun dispatchThumbnailClick(
        host: ThumbnailListView,
        item: SelectedMediaItem,
        view: View,
    ) {
        // Does nothing when the host has no listener; the delete dispatch below behaves the same
        // way.
        host.listener?.onThumbnailClick(item.media)
    }

    private fun dispatchDeleteClick(
        host: ThumbnailListView,
        item: SelectedMediaItem,
        view: View,
    ) {
        host.listener?.onDeleteClick(item.media)
    }

    companion object {
        private const val SELECTED_STROKE_WIDTH_DP = 1.5f
    }
}
