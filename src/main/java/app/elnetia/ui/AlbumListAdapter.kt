/*
 * Feeds the album rows of the popup list and builds each row in code, with no layout file. A row
 * is a horizontal line holding a square rounded cover, a column with name and count that takes the
 * spare width, and a check mark. The adapter holds the album list and the selected name, and the
 * view holder reads both while binding. Changing either one does not notify RecyclerView, so
 * visible rows refresh only when the caller notifies the adapter.
 */
package app.elnetia.ui

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.trtc.tuikit.albumpickercore.R
import io.trtc.tuikit.albumpickercore.api.AlbumModel
import io.trtc.tuikit.albumpickercore.api.ElneTiaCoreTheme
import io.trtc.tuikit.albumpickercore.api.DimensionUtils

class AlbumListAdapter(@JvmField val listener: AlbumClickHandler) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This is a plain var with no change notification, so replacing it does not redraw rows that
     * are already on screen.
     */
    @JvmField var albums: List<AlbumModel> = emptyList()
    /**
     * Each row compares this with its album's name during bind to decide whether to show the check
     * mark.
     */
    @JvmField var selectedAlbumName: String = ""

    override fun getItemCount(): Int = albums.size

    /**
     * The cast holds because onCreateViewHolder only ever returns AlbumItemViewHolder and there is
     * one view type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as AlbumItemViewHolder).bind(albums[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        val theme = ElneTiaCoreTheme.getInstance(context)
        val spacing8 = context.resources.getDimensionPixelSize(R.dimen.spacing_8)
        val spacing4 = context.resources.getDimensionPixelSize(R.dimen.spacing_4)

        val coverSize = DimensionUtils.toPixels(context, dimension = 44).toInt()
        val coverView = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = GradientDrawable().apply {
                setColor(theme.backgroundColorSecondary)
                // The radius goes through Int before Float, so it is rounded down to whole pixels.
                cornerRadius = DimensionUtils.toPixels(context, dimension = theme.normalRadius).toInt().toFloat()
            }
            // Clipping to the outline makes the loaded image follow the rounded corners of the
            // background drawable.
            clipToOutline = true
            layoutParams = LinearLayout.LayoutParams(coverSize, coverSize)
        }

        val nameView = TextView(context).apply {
            setTextColor(theme.textColor)
            textSize = theme.normalFontSize
            typeface = Typeface.DEFAULT_BOLD
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        val countView = TextView(context).apply {
            setTextColor(theme.textColorSecondary)
            textSize = theme.smallFontSize
            maxLines = 1
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = spacing4 }
        }

        val infoLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // A zero width with weight 1 makes this column take all space left between the cover
            // and the check. A long name then ends in an ellipsis instead of pushing the check off
            // the row.
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            ).apply { marginStart = spacing8 }
            addView(nameView)
            addView(countView)
        }

        val checkSize = DimensionUtils.toPixels(context, dimension = 24).toInt()
        val checkView = ImageView(context).apply {
            setImageResource(R.drawable.album_picker_ic_check)
            setColorFilter(theme.currentPrimaryColor)
            // The check starts hidden, and bind makes it visible only on the selected album's row.
            visibility = View.GONE
            layoutParams = LinearLayout.LayoutParams(checkSize, checkSize)
        }

        val root = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            val paddingH = context.resources.getDimensionPixelSize(R.dimen.spacing_16)
            val paddingV = context.resources.getDimensionPixelSize(R.dimen.spacing_8)
            setPadding(paddingH, paddingV, paddingH, paddingV)
            // RecyclerView.LayoutParams are used because the root is added straight into the
            // RecyclerView.
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            addView(coverView)
            addView(infoLayout)
            addView(checkView)
        }

        // The holder keeps direct references to the child views, so bind needs no view lookups.
        return AlbumItemViewHolder(this, root, coverView, nameView, countView, checkView)
    }
}
