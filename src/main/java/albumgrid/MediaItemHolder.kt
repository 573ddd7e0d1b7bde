/*
 * Binds one media cell created by MediaGridAdapter. It finds the child views by tag, shows or
 * loads the thumbnail, shows the duration for videos, and draws the selection badge from the
 * adapter's current selectedItems. Click listeners are set again on each bind, so they report the
 * model that was bound last. For partial updates the adapter calls loadThumbnail and
 * updateSelectionIndicator directly, and it cancels loadJob when the view is recycled.
 */
package albumgrid

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import app.layout.StatusBarHelper

import io.trtc.tuikit.albumpickercore.R
import io.trtc.tuikit.albumpickercore.api.AlbumMediaModel
import io.trtc.tuikit.albumpickercore.api.ElneTiaCoreTheme
import io.trtc.tuikit.albumpickercore.api.ElneTiaMediaType

import kotlinx.coroutines.Job

class MediaItemHolder(private val adapter: MediaGridAdapter, itemView: FrameLayout) :
    RecyclerView.ViewHolder(itemView) {
    val image = itemView.findViewWithTag<ImageView>("image")
    private val overlay = itemView.findViewWithTag<View>("overlay")
    private val selectIndicator = itemView.findViewWithTag<FrameLayout>("select_indicator")
    private val selectIndex = itemView.findViewWithTag<TextView>("select_index")
    private val selectTouchArea = itemView.findViewWithTag<View>("select_touch_area")
    private val duration = itemView.findViewWithTag<TextView>("duration")
    private val durationScrim = itemView.findViewWithTag<View>("duration_scrim")
    private val editedMark = itemView.findViewWithTag<ImageView>("edited_mark")
    /**
     * Job of the pending thumbnail load. It is replaced on each load and cancelled by the adapter
     * on recycle, and it is null when an edited bitmap was shown or no loader exists.
     */
    var loadJob: Job? = null

    fun bind(mediaModel: AlbumMediaModel) {
        // 加载缩略图
        loadThumbnail(mediaModel)

        if (mediaModel.type == ElneTiaMediaType.VIDEO) {
            duration.visibility = View.VISIBLE
            duration.text = StatusBarHelper.formatDuration(mediaModel.duration)
            durationScrim.visibility = View.VISIBLE
        } else {
            duration.visibility = View.GONE
            durationScrim.visibility = View.GONE
        }

        updateSelectionIndicator(mediaModel)

        // In single-select mode a tap anywhere on the cell selects the item. Otherwise a tap on
        // the cell opens the item, and only the top-right touch area selects it.
        if (adapter.singleSelect) {
            itemView.setOnClickListener {
                adapter.listener.onSelectClick(mediaModel)
            }
            selectTouchArea.setOnClickListener {
                adapter.listener.onSelectClick(mediaModel)
            }
        } else {
            itemView.setOnClickListener {
                adapter.listener.onImageClick(mediaModel)
            }
            selectTouchArea.setOnClickListener {
                adapter.listener.onSelectClick(mediaModel)
            }
        }
    }

    fun loadThumbnail(model: AlbumMediaModel) {
        // Cancels the previous load first, so an older request for a different item cannot
        // overwrite this one.
        loadJob?.cancel()
        loadJob = null

        // An edited bitmap from the matching selection entry, matched by id, takes precedence over
        // the model's own.
        val sel = adapter.selectedItems.firstOrNull { it.media.id == model.id }
        val editedBitmap = sel?.media?.editedBitmap ?: model.editedBitmap

        if (editedBitmap != null) {
            image.setImageBitmap(editedBitmap)
            editedMark.visibility = View.VISIBLE
        } else {
            editedMark.visibility = View.GONE
            // While the loader is null, no load starts and the image keeps its current drawable.
            loadJob = adapter.imageLoader?.bindThumbnail(
                imageView = image,
                key = model.id,
                uri = model.uri,
                type = model.type,
                placeholderRes = R.drawable.album_picker_ic_image_placeholder
            )
        }
    }

    fun updateSelectionIndicator(mediaModel: AlbumMediaModel) {
        // Position in the selection list, or -1 when the item is not selected. Example: the third
        // selected item has index 2 and shows 3.
        val selectedIndex = adapter.selectedItems.indexOfFirst { it.media.id == mediaModel.id }
        val isSelected = selectedIndex >= 0
        val number = selectedIndex + 1  // 转换为1基数
        val context = itemView.context
        val indicatorSizePx =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                24f, context.resources.displayMetrics
            ).toInt()
        if (isSelected) {
            overlay.setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.album_picker_overlay_selected
                )
            )
            selectIndex.text = number.toString()
            // A new oval filled with the theme's current primary color is built on each call.
            val bg = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(ElneTiaCoreTheme.getInstance(context).currentPrimaryColor)
                setSize(indicatorSizePx, indicatorSizePx)
            }
            selectIndicator.background = bg
            selectIndicator.visibility = View.VISIBLE
        } else {
            overlay.setBackgroundColor(Color.TRANSPARENT)
            selectIndex.text = ""
            // In single-select mode unselected cells show no indicator; in multi-select mode they
            // show an empty circle with a white outline.
            if (adapter.singleSelect) {
                selectIndicator.visibility = View.GONE
            } else {
                val bg = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(
                        ContextCompat.getColor(
                            context,
                            R.color.album_picker_indicator_unselected_fill
                        )
                    )
                    // The 1.5 dp border is truncated to whole pixels, e.g. 3 px at density 2.0.
                    setStroke(
                        TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            1.5f, context.resources.displayMetrics
                        ).toInt(),
                        Color.WHITE
                    )
                    setSize(indicatorSizePx, indicatorSizePx)
                }
                selectIndicator.background = bg
                selectIndicator.visibility = View.VISIBLE
            }
        }
    }
}
