/*
 * Builds the views for each cell of the selected-media thumbnail strip in code and hands them to
 * ThumbnailViewHolder, which fills them on bind. Each cell is a square FrameLayout that stacks,
 * from bottom to top, the picture, a duration label, an edit mark and a selection overlay. A
 * delete layer with a trash icon is added on top only when the host's showDeleteButton is true.
 * The adapter holds items and highlightId but never notifies itself: the host assigns both and
 * then calls notifyDataSetChanged. Sizes come from the dp constants below passed through
 * DimensionUtils.toPixels, plus spacing resources and the theme's smallRadius.
 */
package album.callback

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import io.trtc.tuikit.albumpickercore.R
import io.trtc.tuikit.albumpickercore.api.ElneTiaCoreTheme
import io.trtc.tuikit.albumpickercore.api.DimensionUtils
import io.trtc.tuikit.albumpickercore.api.SelectedMediaItem

/**
 * Adapter for the thumbnail strip shown by [ThumbnailListView].
 */
class ThumbnailAdapter(
    val host: ThumbnailListView,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Replaced as a whole by the host before it calls notifyDataSetChanged. getItemCount reads its
     * size, and onBindViewHolder indexes into it by position.
     */
    var items: List<SelectedMediaItem> = emptyList()
    /**
     * Media id of the item that gets the white border and the delete layer.
     * ThumbnailViewHolder.updateSelection compares it with each item's media id.
     */
    var highlightId: String = ""

    override fun getItemCount(): Int = items.size

    /**
     * The cast holds because onCreateViewHolder returns only ThumbnailViewHolder, whatever the
     * viewType.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ThumbnailViewHolder).bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = host.context
        // Cells are square, with both width and height set to THUMBNAIL_SIZE_DP through toPixels.
        // The spacing margin goes on both sides, so neighbouring cells end up two spacings apart.
        val size = DimensionUtils.toPixels(context, dimension = THUMBNAIL_SIZE_DP).toInt()
        val spacing = context.resources.getDimensionPixelSize(R.dimen.spacing_4)
        val theme = ElneTiaCoreTheme.getInstance(context)
        val cornerRadiusPx = DimensionUtils.toPixels(context, dimension = theme.smallRadius).toInt()

        val container = FrameLayout(context).apply {
            layoutParams = RecyclerView.LayoutParams(size, size).apply {
                marginStart = spacing
                marginEnd = spacing
            }
        }

        val thumbnailView = ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
            scaleType = ImageView.ScaleType.CENTER_CROP
            // Clips the picture to the theme's small radius, so the center-cropped image follows
            // rounded corners.
            outlineProvider = ThumbnailOutlineProvider(cornerRadiusPx.toFloat())
            clipToOutline = true
        }

        val duration = TextView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                gravity = Gravity.START or Gravity.BOTTOM
                val padding = context.resources.getDimensionPixelSize(R.dimen.spacing_2)
                setMargins(padding, 0, 0, padding)
            }
            // The hex literal exceeds the Int range, so Kotlin types it as a Long. toInt keeps the
            // same bits as a color int.
            setTextColor(0xFFFFFFFF.toInt())
            textSize = ElneTiaCoreTheme.getInstance(context).smallFontSize
            // Starts hidden; bind shows it only for videos.
            visibility = View.GONE
        }

        val overlay = View(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
            setBackgroundColor(ContextCompat.getColor(context, R.color.album_picker_overlay_selected))
            // Starts hidden; updateSelection shows it only for items pending removal.
            visibility = View.GONE
        }

        // Edit indicator, rendered bottom-end.
        val editedMarkSizePx = DimensionUtils.toPixels(context, dimension = 14f).toInt()
        val editedMarkMarginPx = DimensionUtils.toPixels(
            context,
            dimension = THUMBNAIL_EDITED_MARK_MARGIN_DP
        ).toInt()
        val editedMark = ImageView(context).apply {
            setImageResource(R.drawable.album_picker_ic_edited_mark)
            layoutParams = FrameLayout.LayoutParams(editedMarkSizePx, editedMarkSizePx).apply {
                gravity = Gravity.END or Gravity.BOTTOM
                setMargins(0, 0, editedMarkMarginPx, editedMarkMarginPx)
            }
            visibility = View.GONE
        }

        // The order of adding sets the drawing order, since later children draw on top. The
        // overlay therefore covers the picture, label and mark, and the delete layer, added last,
        // covers everything.
        container.addView(thumbnailView)
        container.addView(duration)
        container.addView(editedMark)
        container.addView(overlay)

        // Null when deletion is off. ThumbnailViewHolder reaches it only through safe calls, so
        // such cells have no delete layer and no delete click target.
        val deleteContainer: FrameLayout? = if (host.showDeleteButton) {
            val deleteIconSize = DimensionUtils.toPixels(context, dimension = THUMBNAIL_DELETE_ICON_SIZE_DP).toInt()
            FrameLayout(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                )
                setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.album_picker_overlay_selected
                    ),
                )
                // Clipped to the same radius as the picture, so the tinted layer matches its
                // rounded corners.
                outlineProvider = OverlayOutlineProvider(cornerRadiusPx.toFloat())
                clipToOutline = true
                addView(
                    ImageView(context).apply {
                        setImageResource(R.drawable.album_picker_ic_trash)
                        layoutParams = FrameLayout.LayoutParams(
                            deleteIconSize,
                            deleteIconSize,
                        ).apply {
                            gravity = Gravity.CENTER
                        }
                    },
                )
                // Added inside apply so it lands after the overlay. updateSelection later shows it
                // only on the highlighted item.
                container.addView(this)
            }
        } else null

        return ThumbnailViewHolder(this, container, thumbnailView, duration, overlay, editedMark, deleteContainer)
    }

    private companion object {
        /**
         * All three are dp values, converted through DimensionUtils.toPixels where they are used.
         */
        private const val THUMBNAIL_SIZE_DP = 50f
        private const val THUMBNAIL_EDITED_MARK_MARGIN_DP = 2f
        private const val THUMBNAIL_DELETE_ICON_SIZE_DP = 30f
    }
}
