/*
 * Shows a grid of square media cells built in code, with an optional camera cell at adapter
 * position 0; when showCamera is true, every media position is shifted by one. Callers replace
 * items and selectedItems directly, and the holders read selectedItems while binding to pick the
 * edited bitmap and the selection number. A partial rebind with the payload "edited" or
 * "selection" refreshes only the thumbnail or only the indicator. One ImageLoader is created when
 * the adapter attaches, its coroutines are cancelled on detach, and each holder's own load job is
 * cancelled when its view is recycled.
 */
package albumgrid

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.PaintDrawable
import android.graphics.drawable.shapes.RectShape
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import elnetia.ImageLoader

import io.trtc.tuikit.albumpickercore.R
import io.trtc.tuikit.albumpickercore.api.AlbumMediaModel
import io.trtc.tuikit.albumpickercore.api.ElneTiaCoreTheme
import io.trtc.tuikit.albumpickercore.api.SelectedMediaItem

import kotlinx.coroutines.cancelChildren

/**
 * showCamera adds the leading camera cell; singleSelect changes both how clicks are routed and
 * whether an unselected indicator is drawn in MediaItemHolder.
 */
class MediaGridAdapter(
    val showCamera: Boolean,
    val singleSelect: Boolean,
    val listener: ImageGridEventListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Source list for media cells; the index is the adapter position minus one when the camera
     * cell is shown. Assigning it does not notify the RecyclerView, so the caller has to follow it
     * with a notify call.
     */
    var items: List<AlbumMediaModel> = emptyList()
    /**
     * Ordered selection: the position of an entry gives the 1-based number on the badge, and its
     * media can carry an edited bitmap that takes precedence over the item's own.
     */
    var selectedItems: List<SelectedMediaItem> = emptyList()
    /**
     * Stays null until the adapter is attached unless it is set beforehand; while it is null, no
     * thumbnails are requested.
     */
    var imageLoader: ImageLoader? = null
    /**
     * Splits the parent width into equal squares after removing the gaps between columns, using
     * integer division. Example: width 1080, spacing 8 px and 4 spans give (1080 - 24) / 4 = 264
     * px.
     */
    private fun computeItemSize(parent: ViewGroup): Int {
        // Falls back to 3 columns when the parent is not a RecyclerView with a GridLayoutManager.
        val spanCount = (parent as? RecyclerView)
            ?.layoutManager
            ?.let { (it as? GridLayoutManager)?.spanCount }
            ?: 3
        val spacingPx =
            parent.context.resources.getDimensionPixelSize(R.dimen.spacing_2)
        return (parent.width - spacingPx * (spanCount - 1)) / spanCount
    }

    override fun getItemCount(): Int {
        // One extra slot for the camera cell.
        return if (showCamera) items.size + 1 else items.size
    }

    override fun getItemViewType(position: Int): Int {
        // View type 0 is the camera cell and 1 is a media cell; onCreateViewHolder branches on
        // these values.
        return if (showCamera && position == 0) 0 else 1
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // The loader is created only once, so a loader supplied before attaching is kept. A
        // reattach reuses the same instance, because detaching does not clear it.
        if (imageLoader == null) {
            imageLoader = ImageLoader(recyclerView.context)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 0) {
            val context = parent.context
            val size = computeItemSize(parent)

            // The camera cell uses the same square size as the media cells, so the grid stays
            // aligned.
            val root = FrameLayout(context).apply {
                layoutParams = RecyclerView.LayoutParams(size, size)
                setBackgroundColor(
                    ElneTiaCoreTheme.getInstance(context).backgroundColorSecondary
                )
            }

            // Converts the 32 dp icon size to pixels for the current density.
            val iconSize =
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    32f,
                    context.resources.displayMetrics
                ).toInt()

            val cameraIcon = ImageView(context).apply {
                setImageResource(R.drawable.album_picker_ic_camera)
                setColorFilter(
                    ElneTiaCoreTheme.getInstance(context).textColor
                )
                layoutParams = FrameLayout.LayoutParams(iconSize, iconSize).apply {
                    gravity = Gravity.CENTER
                }
            }
            root.addView(cameraIcon)
            return CameraViewHolder(this, root)
        } else {
            val context = parent.context
            val size = computeItemSize(parent)
            // Children are added in z-order: image, duration scrim, duration text, edited mark,
            // tint overlay, selection indicator, and finally the touch area on top. Each child
            // gets a tag that MediaItemHolder uses to find it, so the tags here and there must
            // match.
            val root = FrameLayout(context).apply {
                layoutParams = RecyclerView.LayoutParams(size, size)
                setBackgroundColor(ElneTiaCoreTheme.getInstance(context).backgroundColorSecondary)
            }

            val image = ImageView(context).apply {
                tag = "image"
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            root.addView(image)

            // The scrim covers the bottom quarter of the cell, e.g. 66 px for a 264 px cell.
            val durationHeight = (size * 0.25f).toInt()
            val scrimStart = ContextCompat.getColor(context, R.color.album_picker_scrim_start)
            val scrimEnd = ContextCompat.getColor(context, R.color.album_picker_scrim_end)
            val durationScrim = View(context).apply {
                tag = "duration_scrim"
                background = PaintDrawable().apply {
                    shape = RectShape()
                    shaderFactory = ScrimShaderFactory(scrimStart, scrimEnd)
                }
                // Hidden by default; MediaItemHolder.bind shows the scrim and the duration only
                // for videos.
                visibility = View.GONE
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    durationHeight
                ).apply {
                    gravity = Gravity.BOTTOM
                }
            }
            root.addView(durationScrim)

            val duration = TextView(context).apply {
                tag = "duration"
                setTextColor(Color.WHITE)

                textSize = ElneTiaCoreTheme.getInstance(context).smallFontSize
                typeface = Typeface.DEFAULT_BOLD
                visibility = View.GONE
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.START or Gravity.BOTTOM
                    val margin = context.resources.getDimensionPixelSize(R.dimen.spacing_4)
                    setMargins(margin, 0, 0, margin)
                }
            }
            root.addView(duration)

            val editedMarkSizePx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                14f,
                context.resources.displayMetrics
            ).toInt()
            val editedMarkMarginPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                2f,
                context.resources.displayMetrics
            ).toInt()
            val editedMark = ImageView(context).apply {
                tag = "edited_mark"
                setImageResource(R.drawable.album_picker_ic_edited_mark)
                visibility = View.GONE
                layoutParams = FrameLayout.LayoutParams(editedMarkSizePx, editedMarkSizePx).apply {
                    gravity = Gravity.END or Gravity.BOTTOM
                    setMargins(0, 0, editedMarkMarginPx, editedMarkMarginPx)
                }
            }
            root.addView(editedMark)

            // Transparent until the item is selected. Because it sits above the image, scrim,
            // duration and edited mark, its selected color tints all of them but not the
            // indicator.
            val overlay = View(context).apply {
                tag = "overlay"
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            }
            overlay.setBackgroundColor(Color.TRANSPARENT)
            root.addView(overlay)

            val indicatorSizePx =
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    24f,
                    context.resources.displayMetrics
                ).toInt()
            val indicatorMarginPx =
                context.resources.getDimensionPixelSize(R.dimen.spacing_2)

            val selectIndex = TextView(context).apply {
                tag = "select_index"
                setTextColor(Color.WHITE)
                textSize = ElneTiaCoreTheme.getInstance(context).normalFontSize
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            }

            // The indicator is fixed at 24 dp, and MediaItemHolder sizes its oval background with
            // the same value.
            val selectIndicator = FrameLayout(context).apply {
                tag = "select_indicator"
                layoutParams = FrameLayout.LayoutParams(
                    indicatorSizePx,
                    indicatorSizePx
                ).apply {
                    gravity = Gravity.TOP or Gravity.END
                    setMargins(
                        0,
                        indicatorMarginPx,
                        indicatorMarginPx,
                        0
                    )
                }
            }
            selectIndicator.addView(selectIndex)
            root.addView(selectIndicator)

            // Added last, so it lies over the indicator and receives taps in the top-right 40% of
            // the cell. For a 264 px cell that is a 105 px square, a larger target than the 24 dp
            // indicator.
            val selectTouchArea = View(context).apply {
                tag = "select_touch_area"
                val areaSize = (size * 0.4f).toInt()
                layoutParams = FrameLayout.LayoutParams(areaSize, areaSize).apply {
                    gravity = Gravity.TOP or Gravity.END
                }
            }
            root.addView(selectTouchArea)

            return MediaItemHolder(this, root)
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Cancels the running jobs of the loader's scope but not the scope itself, so loads can
        // start again if the adapter is reattached with the same loader.
        imageLoader?.scope?.coroutineContext?.cancelChildren()
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is MediaItemHolder) {
            // Stops an in-flight load so a late result cannot land on this image view after it is
            // reused for another item.
            holder.loadJob?.cancel()
            holder.loadJob = null
            // Resets the image to the placeholder so a reused cell does not briefly show the
            // previous thumbnail.
            holder.image.setImageResource(R.drawable.album_picker_ic_image_placeholder)
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: List<Any>
    ) {
        // Camera cells have no partial updates, so they always get the full bind.
        if (holder !is MediaItemHolder) {
            super.onBindViewHolder(holder, position, payloads)
            return
        }
        // No payload means a full rebind; the base implementation forwards to the two-argument
        // onBindViewHolder.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
            return
        }
        // Skips the camera slot: with showCamera, position 1 maps to items[0].
        val itemIndex = if (showCamera) position - 1 else position
        val model = items[itemIndex]
        // Both payloads can arrive together, so each is checked on its own; any other payload is
        // ignored.
        if (payloads.contains("edited")) {
            holder.loadThumbnail(model)
        }
        if (payloads.contains("selection")) {
            holder.updateSelectionIndicator(model)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is MediaItemHolder -> {
                // Same position shift as in the payload path.
                val itemIndex = if (showCamera) position - 1 else position
                holder.bind(items[itemIndex])
            }

            is CameraViewHolder -> holder.bind()
        }
    }
}
